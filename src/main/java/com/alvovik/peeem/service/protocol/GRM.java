/*
 * Parses a group message: group id, then sender pmid, then text sized by a getInt(4) field; date
 * is stamped with the local receipt time.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;
import java.util.Date;

public class GRM extends CMD {	
	public Long gid;
	public Long pmid;
	/**
	 * parseCommand here never assigns type, so it stays at int's default 0.
	 */
	public int type;
	public String message;
	public Date date;
	
	@Override
	public void parseCommand() throws IOException {
		this.gid = getHex(8);
		this.pmid = getHex(8);
		this.message = getString(getInt(4));
		this.date = new Date();
	}
}
