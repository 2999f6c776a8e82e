/*
 * Timed variant of RGR whose age field comes first, before groupId and pmid, and sets date to the
 * current time minus it.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;
import java.util.Date;

public class RGT extends RGR{
	@Override
	public void parseCommand() throws IOException {
		this.date = new Date((new Date()).getTime() - getHex(8));
		this.groupId = getHex(8);
		this.pmid = getHex(8);
	}
}
