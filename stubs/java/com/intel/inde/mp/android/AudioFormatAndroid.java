/* Replacement for the Intel INDE Media Pack's AudioFormatAndroid: target audio settings, held as data (see MediaComposer). */
package com.intel.inde.mp.android;

public class AudioFormatAndroid {

	private final String mimeType;
	private final int sampleRate, channelCount;
	private int bitRate, aacProfile;

	public AudioFormatAndroid(String mimeType, int sampleRate, int channelCount) {
		this.mimeType = mimeType;
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
	}

	public void setAudioBitrate(int bitRate) {
		this.bitRate = bitRate;
	}

	public void setAudioAacProfile(int profile) {
		aacProfile = profile;
	}
}
