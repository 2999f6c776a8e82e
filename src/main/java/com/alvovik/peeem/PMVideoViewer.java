/*
 * Plays one received video. onCreate takes the file name and owner id from the intent and plays a
 * local .mp4 at once when present; otherwise it runs downloadVideo first. That task streams the
 * server file to local storage on a worker thread while a wheel shows progress, then on the UI
 * thread deletes the server copy and starts playback. On failure it deletes the partial file and
 * shows an alert.
 */
package com.alvovik.peeem;

import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.alvovik.peeem.custom_views.customProgressWheel;
import com.alvovik.peeem.service.protocol.PMConstants;
import com.alvovik.peeem.tools.PMActivity;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PMVideoViewer extends PMActivity {
	
	VideoView videoView;
	String path, md5;
	Long pmid;
	Matrix matrix;
	customProgressWheel pw;
	TextView txtDownloading;
	
	final String TAG = "PMVideoViewer";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Hides the status bar for playback.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_pmvideo_viewer);

		videoView = (VideoView)findViewById(R.id.videoViewer);
		pw = (customProgressWheel)findViewById(R.id.downloadProgressWheel);
		txtDownloading = (TextView)findViewById(R.id.txtDownloading);
	
		Bundle b = getIntent().getExtras();
		if (b != null) {
			md5 = b.getString("Video");
			pmid = b.getLong("PMiD");
		}

		// Refuses names with a directory part ("../x" has getName "x"), keeping the file inside
		// the id's folder; null passes the check.
		if (!isSingleNameSegment(md5)) {
			PMTools.Alert(this, "Error Loading video file");
			return;
		}
		
		final File file = Util.getVdoFile(PMTools.toHexString(pmid), md5);
		
		setTitle("Video");
		// The file's presence decides between download and playback; a failed download deletes its
		// file, so the next opening tries again.
		if(!file.exists()) {
			new downloadVideo().execute();
		}else {
			setVideo();
		}
		
		
		
	}//END ONCREATE
	
	
	private static boolean isSingleNameSegment(String name) {
		return name == null || new File(name).getName().equals(name);
	}

	private void setVideo() {
		// External storage, then PeeeM, the hex id, and md5 with .mp4, built by hand.
		path = Environment.getExternalStorageDirectory() + "/PeeeM/"+ PMTools.toHexString(pmid)+"/" + md5 + ".mp4";
		if (new File(path).exists()) {
			videoView.setVideoPath(path);
			// A new MediaController gives play, pause and seek controls attached to the VideoView.
			MediaController mediaController = new MediaController(this);
			videoView.setMediaController(mediaController);
			videoView.requestFocus();
			videoView.start();
		}else{
			PMTools.Alert(this, "Error Loading video file");
		}
	}

	 @Override
	    public void onBackPressed() {
	        super.onBackPressed();
	        finish();
	    }
	 
	// //////////*DOWNLOAD VIDEO FROM SERVER*///////////
		private class downloadVideo extends AsyncTask<Object, Object, Object> {
			/**
			 * Returns true only when the whole body is written; any exception deletes the partial
			 * file and returns false.
			 */
			public Object doInBackground(Object... args) {
				Boolean b;
				String videoUrl = "http://upload.media-host.example/videos/" + md5 + ".mov";
				try {
					URL url = new URL(videoUrl);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(false);

					// connect & define input stream
					urlConnection.connect();

					// set the path where we want to save the file
					File file = Util.getVdoFile(PMTools.toHexString(pmid),md5);
					if(!file.exists()){
						file.createNewFile();
					}

					// Opened without append, so old contents are overwritten.
					FileOutputStream fileOutput = new FileOutputStream(file,false);

					// Stream used for reading the data from the internet
					InputStream inputStream = (InputStream) urlConnection.getContent();

					// create a buffer...
					byte[] data = new byte[1024];
					int bufferLength = 0;
					long size=0, videoFileSize = urlConnection.getContentLength();

					while ((bufferLength = inputStream.read(data)) != -1) {
						size += bufferLength;
						// Progress on the wheel's 360 scale: 5 MB read of 20 MB gives 90.
						long more = (size * 360) / videoFileSize;
						publishProgress((int) more);
						fileOutput.write(data, 0, bufferLength);
					}
					fileOutput.close();


					b = true;
				} catch (final Exception e) {
					PMLog.e(TAG,"Download media exception: " + e.getLocalizedMessage());
					Util.getVdoFile(PMTools.toHexString(pmid), md5).delete();
					b = false;
				}
				return b;
			}

			/**
			 * Shows and resets the wheel and label, and holds portrait until onPostExecute
			 * releases it.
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
				// On success the server copy is deleted before playback starts; on failure the
				// wheel stays visible under the alert.
				if (true == (Boolean) b) {
					PMTools.deleteMediaFromServer(PMConstants.PM_VDO_IN, md5);
					setVideo();
					pw.stopSpinning();
					pw.setVisibility(View.GONE);
					txtDownloading.setVisibility(View.GONE);
				} else {
					PMTools.Alert(PMVideoViewer.this,"Video download interrupted");
				}
				// Reached on both branches, so orientation is unlocked either way.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}

			protected void onProgressUpdate(Object...values) {
				pw.setProgress((Integer) values[0]);
				super.onProgressUpdate(values);
			}

		}// //////////*END DOWNLOAD VIDEO FROM SERVER*///////////

}//END MAIN ACTIVITY
