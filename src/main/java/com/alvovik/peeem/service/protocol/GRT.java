/*
 * Variant of GRM that reads an age before the group id, then sets date to the current time minus
 * that age and type to PM_GROUP_MESSAGE_IN.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;
import java.util.Date;

public class GRT extends GRM {
	
	@Override
	public void parseCommand() throws IOException {
		// For example, an age of 3000 yields a date three seconds before parsing.
		this.date = new Date((new Date()).getTime() - getHex(8));
		this.gid = getHex(8);
		this.pmid = getHex(8);
		this.message = getString(getInt(4));
		this.type = PMConstants.PM_GROUP_MESSAGE_IN;
	}
}
