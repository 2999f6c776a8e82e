/*
 * Replacement for the Intel INDE Media Pack's MediaComposer (not served). It cannot re-encode: a
 * codec engine is out of its scope, so the target formats are kept as data only and the target file
 * is a byte copy of the source. The copy runs on a background thread and reports start, progress
 * (share of bytes written), done, errors and stop to the listeners; stop() cancels it and deletes
 * the partial target.
 */
package com.intel.inde.mp;

import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.android.AudioFormatAndroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaComposer {

	public interface IProgressListener {
		void onMediaStart();

		void onMediaProgress(float progress);

		/**
		 * Never called here, because this stub has no pause().
		 */
		void onMediaPause();

		void onMediaStop();

		void onError(Exception exception);

		void onMediaDone();
	}

	private final List<IProgressListener> listeners = new CopyOnWriteArrayList<IProgressListener>();
	private File source, target;
	private VideoFormat videoFormat;
	private AudioFormatAndroid audioFormat;
	private volatile boolean cancelled;

	/**
	 * The factory is not kept.
	 */
	public MediaComposer(AndroidMediaObjectFactory factory) {
	}

	public void addProgressListener(IProgressListener listener) {
		listeners.add(listener);
	}

	public void addSourceFile(String fileName) throws IOException {
		File file = new File(fileName);
		if (!file.canRead())
			throw new IOException("Cannot read " + fileName);
		// A second call replaces the source, whereas the Media Pack adds each file as a further
		// segment to join.
		source = file;
	}

	public void setTargetFile(String fileName) {
		target = new File(fileName);
	}

	public void setTargetVideoFormat(VideoFormat format) {
		videoFormat = format;
	}

	public void setTargetAudioFormat(AudioFormatAndroid format) {
		audioFormat = format;
	}

	public void start() {
		cancelled = false;
		new Thread(new Runnable() {
			public void run() {
				compose();
			}
		}, "MediaComposer").start();
	}

	public void stop() {
		cancelled = true;
	}

	private void compose() {
		for (IProgressListener l : listeners)
			l.onMediaStart();
		try {
			long total = Math.max(1, source.length()), done = 0;
			InputStream in = new FileInputStream(source);
			try {
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[64 * 1024];
					for (int n; !cancelled && (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
						done += n;
						for (IProgressListener l : listeners)
							l.onMediaProgress(Math.min(1f, (float) done / total));
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			target.delete();
			for (IProgressListener l : listeners)
				l.onError(e);
			return;
		}
		if (cancelled) {
			target.delete();
			for (IProgressListener l : listeners)
				l.onMediaStop();
		} else {
			for (IProgressListener l : listeners)
				l.onMediaDone();
		}
	}
}
