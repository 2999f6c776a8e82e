/*
 * Timed variant of MGA: an age field follows adler, and date becomes the current time minus that
 * age. FLT reuses this parse.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;
import java.util.Date;

public class MGT extends MGA {
	@Override
	public void parseCommand() throws IOException {
		this.pmid = getHex(8);
		this.adler = getHex(8);
		this.date = new Date((new Date()).getTime() - getHex(8));
		this.message = getString(getInt(4));
		this.status = PMConstants.PM_MSG_STATUS_SENT;
		this.type = PMConstants.PM_MSG_IN;
	}
}
