/*
 * Reads url, session and key in that order, each preceded by its own getInt(2) length field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class LOG extends CMD {
	public String url;
	public String session;
	public String key;
	
	@Override
	public void parseCommand() throws IOException {
		this.url = getString(getInt(2));
		this.session = getString(getInt(2));
		this.key = getString(getInt(2));
	}
}
