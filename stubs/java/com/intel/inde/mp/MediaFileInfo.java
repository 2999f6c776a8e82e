/*
 * Replacement for the Intel INDE Media Pack's MediaFileInfo (not served): reads a video file's real
 * duration and frame size with the platform's MediaMetadataRetriever.
 */
package com.intel.inde.mp;

import android.media.MediaMetadataRetriever;

import com.intel.inde.mp.android.AndroidMediaObjectFactory;

import java.io.File;
import java.io.IOException;

public class MediaFileInfo {

	private long durationInMicroSec;
	private VideoFormat videoFormat;

	/**
	 * The factory is not used.
	 */
	public MediaFileInfo(AndroidMediaObjectFactory factory) {
	}

	public void setFileName(String fileName) throws IOException {
		if (!new File(fileName).canRead())
			throw new IOException("Cannot read " + fileName);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fileName);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			if (duration == null || width == null || height == null)
				throw new IOException("No video track in " + fileName);
			durationInMicroSec = Long.parseLong(duration) * 1000;
			String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
			// This is the container's mime type, such as video/mp4, not the track's codec type,
			// such as video/avc, that the Media Pack reports.
			videoFormat = new VideoFormat(mime, Integer.parseInt(width), Integer.parseInt(height));
		} catch (RuntimeException e) {
			throw new IOException("Cannot read the video " + fileName, e);
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	public long getDurationInMicroSec() {
		return durationInMicroSec;
	}

	public VideoFormat getVideoFormat() {
		return videoFormat;
	}
}
