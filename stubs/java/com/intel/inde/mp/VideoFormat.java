/* Replacement for the Intel INDE Media Pack's VideoFormat: a video's mime type and frame size. */
package com.intel.inde.mp;

public class VideoFormat {

	public static final class Resolution {

		private final int width, height;

		Resolution(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int width() {
			return width;
		}

		public int height() {
			return height;
		}
	}

	private final String mimeType;
	private final Resolution frameSize;

	protected VideoFormat(String mimeType, int width, int height) {
		this.mimeType = mimeType;
		this.frameSize = new Resolution(width, height);
	}

	public Resolution getVideoFrameSize() {
		return frameSize;
	}
}
