/* Replacement for the Intel INDE Media Pack's VideoFormatAndroid: target video settings, held as data (see MediaComposer). */
package com.intel.inde.mp.android;

import com.intel.inde.mp.VideoFormat;

public class VideoFormatAndroid extends VideoFormat {

	private int bitRateInKBytes, frameRate, iFrameInterval;

	public VideoFormatAndroid(String mimeType, int width, int height) {
		super(mimeType, width, height);
	}

	public void setVideoBitRateInKBytes(int bitRate) {
		bitRateInKBytes = bitRate;
	}

	public void setVideoFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public void setVideoIFrameInterval(int interval) {
		iFrameInterval = interval;
	}
}
