/*
 * Reads a pmid, an ip sized by a getInt(2) field, then a port whose read size comes from a
 * preceding getInt(1) field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class P2R extends CMD {
	public Long pmid;
	public String ip;
	public Integer port;
	
	@Override
	public void parseCommand() throws IOException {
		pmid = getHex(8);
		ip = getString(getInt(2));
		port = getInt(getInt(1));
	}
}
