/*
 * Reads a group id and a pmid into groupId and pmid, and stamps date with the local receipt time.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;
import java.util.Date;

public class RGR extends CMD{
	public Long groupId;
	public Long pmid;
	public Date date;
	
	@Override
	public void parseCommand() throws IOException {
		this.groupId = getHex(8);
		this.pmid = getHex(8);
		this.date = new Date();
	}
}
