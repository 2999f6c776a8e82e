/*
 * Reads an ip sized by a getInt(2) field, then a port whose read size comes from a getInt(1)
 * field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class P2P extends CMD {
	public String ip;
	public Integer port;
	
	@Override
	public void parseCommand() throws IOException {
		ip = getString(getInt(2));
		port = getInt(getInt(1));
	}
}
