/*
 * Reads a pmid, a getInt(1) value into st, then name and status strings sized by getInt(2) and
 * getInt(3) fields.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class NFO extends ADD {
	public Long pmid;
	public Integer st;
	public String name;
	public String status;
	
	@Override
	public void parseCommand() throws IOException {
		this.pmid = getHex(8);
		this.st = getInt(1);
		this.name = getString(getInt(2));
		this.status = getString(getInt(3));
	}
}
