/*
 * doInBackground runs on a worker thread, reads the whole body into memory and keeps any failure
 * text in the error field. onPostExecute then calls downloadFinished or downloadFailed, depending
 * on whether the result is null. Only the first URL passed to execute is used.
 */
package com.alvovik.peeem.tools.download;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the URL given to execute and hands the bytes to downloadFinished, or the error to
 * downloadFailed; downloadUpdate gets the percentage when the length is known. All three run on
 * the UI thread. A cancelled download calls none of them.
 */
public abstract class PMDownload extends AsyncTask<String, Integer, byte[]> {

	protected final Context context;
	private String error;

	public PMDownload(Context context) {
		this.context = context;
	}

	public abstract void downloadFinished(byte[] data);

	public abstract void downloadFailed(String error);

	public abstract void downloadUpdate(int percent);

	@Override
	protected byte[] doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			int code = connection.getResponseCode();
			// Any code other than 200 counts as a failure, reported as "HTTP" followed by the
			// code.
			if (code != HttpURLConnection.HTTP_OK) {
				error = "HTTP " + code;
				return null;
			}
			int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			// read runs before isCancelled is checked, so a cancel stops the loop after at most
			// one more 8192-byte chunk.
			while ((read = in.read(buffer)) != -1 && !isCancelled()) {
				out.write(buffer, 0, read);
				if (length > 0)
					publishProgress((int) (out.size() * 100L / length));
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			// error is written here on the worker thread and read in onPostExecute on the UI
			// thread.
			error = e.toString();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		downloadUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(byte[] data) {
		if (data != null)
			downloadFinished(data);
		else
			downloadFailed(error);
	}
}
