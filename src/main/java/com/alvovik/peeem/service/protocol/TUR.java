/*
 * Reads a pmid, then a port whose read size comes from a preceding getInt(1) field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class TUR extends CMD {
	public Long pmid;
	public Integer port;
	
	@Override
	public void parseCommand() throws IOException {
		pmid = getHex(8);
		port = getInt(getInt(1));
	}
}
