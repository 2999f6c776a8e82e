/*
 * Variant of INV that reads an age between pmid and the name, and sets date to the current time
 * minus it.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;
import java.util.Date;

public class INT extends INV {
	@Override
	public void parseCommand() throws IOException {
		this.gid = getHex(8);
		this.pmid = getHex(8);
		this.date = new Date((new Date()).getTime() - getHex(8));
		this.groupName = getString(getInt(3));
	}
}
