/*
 * Timed variant of IMG: an age field sits between adler and the block length, and date becomes the
 * current time minus that age instead of the receipt time.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;
import java.util.Date;

public class IMT extends IMG {
	@Override
	public void parseCommand() throws IOException {
		this.pmid = getHex(8);
		this.adler = getHex(8);
		this.date = new Date((new Date()).getTime() - getHex(8));
		int length = getInt(5);
		// Same split as IMG: at least 32 characters of text, with the rest of the length going to
		// the thumbnail.
		if (length < 32) {
			throw new IOException("Invalid image length: " + length);
		}
		this.message = getString(32);
		this.thumbnail = get(length-32);
		this.status = PMConstants.PM_MSG_STATUS_SENT;
		this.type = PMConstants.PM_IMG_IN;
	}
}
