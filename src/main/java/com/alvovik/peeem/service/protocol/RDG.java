/*
 * Reads a group id and a pmid, and stamps date with the local receipt time.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;
import java.util.Date;

public class RDG extends CMD{
	public Long gid;
	public Long pmid;
	public Date date;
	
	@Override
	public void parseCommand() throws IOException {
		this.gid = getHex(8);
		this.pmid = getHex(8);
		this.date = new Date();
	}
}
