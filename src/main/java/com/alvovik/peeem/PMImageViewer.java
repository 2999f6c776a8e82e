/*
 * Shows one received picture. onCreate takes the file name and owner id from the intent, then
 * either shows a file already on external storage or first runs downloadImage. That task writes
 * the file on a worker thread while a progress wheel turns. Back on the UI thread it deletes the
 * server copy and calls setImage, which decodes the file, turns it upright from its EXIF
 * orientation and registers it with the gallery. A failed download deletes its partial file, so
 * the next opening starts again.
 */
package com.alvovik.peeem;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovik.peeem.custom_views.customProgressWheel;
import com.alvovik.peeem.service.protocol.PMConstants;
import com.alvovik.peeem.tools.PMActivity;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PMImageViewer extends PMActivity {

	ImageView imgV;
	/**
	 * md5 is the file name without extension; path is set by setImage to the local .jpg.
	 */
	String path, md5, rootPath;
	/**
	 * Boxed id from the "PMiD" extra; getLong gives 0 when the extra is absent, and its hex form
	 * names the folder the file sits in.
	 */
	Long pmid;
	Matrix matrix;
	customProgressWheel pw;
	TextView txtDownloading;

	final String TAG = "PMImageViewer";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_pmimage_viewer);

		imgV = (ImageView) findViewById(R.id.image);
		pw = (customProgressWheel) findViewById(R.id.downloadProgressWheel);
		txtDownloading = (TextView) findViewById(R.id.txtDownloading);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			md5 = b.getString("Image");
			pmid = b.getLong("PMiD");
		}

		// Names with a directory part, such as "a/b" or "../x" (getName gives "x"), are refused so
		// the built path stays in the id's folder; a null name passes.
		if (!isSingleNameSegment(md5)) {
			PMTools.Alert(this,
					"Your image has been deleted or corrupted");
			return;
		}

		final File file = Util.getImgFile(PMTools.toHexString(pmid),md5);


		// The file's presence is the only cache test; a failed download removes its file, so the
		// next opening downloads again.
		if(!file.exists()) {
			new downloadImage().execute();
		} else {
			try {
				setImage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static boolean isSingleNameSegment(String name) {
		return name == null || new File(name).getName().equals(name);
	}

	private Matrix setImage() {
		matrix = new Matrix();
		try {
			// Built by hand as external storage, then PeeeM, the hex id, and md5 with .jpg.
			path = Environment.getExternalStorageDirectory() + "/PeeeM/"+ PMTools.toHexString(pmid)+"/" + md5 + ".jpg";
			if (new File(path).exists()) {
				// Decoded against the x and y of PMTools.bounds() before any rotation.
				Bitmap imageFile = PMTools.decodeFile(new File(path), PMTools.bounds().x,PMTools.bounds().y);
				ExifInterface exif = new ExifInterface(path);
				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, 1);
				int rotate = 0;
				// The cases fall through so each step adds 90: ROTATE_270 passes all three and
				// gives 270, ROTATE_180 gives 180, ROTATE_90 gives 90, and any other value,
				// including the default 1, leaves 0.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate += 90;
					PMLog.d(TAG, "Orientation rotate 270");
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate += 90;
					PMLog.d(TAG, "Orientation rotate 180");
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate += 90;
					PMLog.d(TAG, "Orientation rotate 90");
				default:
					break;
				}
				PMLog.d(TAG, "Full rotation: " + rotate);
				matrix.postRotate(rotate);
				// A new filtered bitmap is drawn through the rotation matrix; with rotate 0 the
				// matrix is the identity.
				imageFile = Bitmap.createBitmap(imageFile, 0, 0,
						imageFile.getWidth(), imageFile.getHeight(), matrix,
						true);
				imgV.setImageBitmap(imageFile);
				PMTools.updateGallery(path);
			} else {
				PMTools.Alert(this,
						"Your image has been deleted or corrupted");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return matrix;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	// //////////*DOWNLOAD IMAGE FROM SERVER*///////////
	private class downloadImage extends AsyncTask<Object, Object, Object> {
		/**
		 * Runs off the UI thread and returns the Boolean onPostExecute reads: true once the whole
		 * stream is written, false after any exception, when the partial file is deleted so the
		 * exists check in onCreate fails next time.
		 */
		public Object doInBackground(Object... args) {
			Boolean b;
			String imageUrl = "http://upload.media-host.example/images/" + md5 + ".jpg";
			try {
				URL url = new URL(imageUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);

				// connect & define input stream
				urlConnection.connect();

				// set the path where we want to save the file
				File file = Util.getImgFile(PMTools.toHexString(pmid),md5);
				if(!file.exists()){
					file.createNewFile();
				}

				// Opened without append, so any bytes already in the file are overwritten.
				FileOutputStream fileOutput = new FileOutputStream(file,false);

				// Stream used for reading the data from the internet
				InputStream inputStream = (InputStream) urlConnection.getContent();

				// create a buffer...
				byte[] data = new byte[1024];
				int bufferLength = 0;
				// The length from the response header is the denominator of the progress.
				long size=0, imageFileSize = urlConnection.getContentLength();

				while ((bufferLength = inputStream.read(data)) != -1) {
					size += bufferLength;
					// Progress is scaled to 360 for the wheel: 300 KB read of 1200 KB gives
					// 300*360/1200 = 90.
					long more = (size * 360) / imageFileSize;
					publishProgress((int) more);
					fileOutput.write(data, 0, bufferLength);
				}
				fileOutput.close();


				b = true;
			} catch (final Exception e) {
				PMLog.e(TAG,"Download media exception: " + e.getLocalizedMessage());
				Util.getImgFile(PMTools.toHexString(pmid), md5).delete();
				b = false;
			}
			return b;
		}

		/**
		 * Runs on the UI thread before the download: shows the wheel and label, stops any spin,
		 * zeroes the count, and holds the screen in portrait until onPostExecute releases it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pw.setVisibility(View.VISIBLE);
			txtDownloading.setVisibility(View.VISIBLE);
			if (pw.isSpinning) {
				pw.stopSpinning();
			}
			pw.resetCount();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		@Override
		protected void onPostExecute(Object b) {
			//postexecute is done on ui thread
			super.onPostExecute(b);
			// Only after a complete download is the server copy deleted and the image shown; on
			// failure the wheel and label stay visible behind the alert.
			if (true == (Boolean) b) {
				PMTools.deleteMediaFromServer(PMConstants.PM_IMG_IN, md5);
				setImage();
				pw.stopSpinning();
				pw.setVisibility(View.GONE);
				txtDownloading.setVisibility(View.GONE);
			} else {
				PMTools.Alert(PMImageViewer.this,"Image download interrupted");
			}
			// Reached on success and failure alike, so the portrait lock is always released.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		/**
		 * Runs on the UI thread with each scaled value from publishProgress.
		 */
		protected void onProgressUpdate(Object...values) {
			pw.setProgress((Integer) values[0]);
			super.onProgressUpdate(values);
		}

	}// //////////*END DOWNLOAD IMAGE FROM SERVER*///////////

}
