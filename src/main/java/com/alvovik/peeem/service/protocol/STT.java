/*
 * Reads a pmid, then a status value from a getInt(1) field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class STT extends CMD {
	public Long pmid;
	public Integer status;
	
	@Override
	public void parseCommand() throws IOException {
		pmid = getHex(8);
		status = getInt(1);
	}
}
