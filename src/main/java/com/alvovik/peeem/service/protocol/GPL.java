/*
 * Reads a pmid with getHex(8), then a password whose length comes from a getInt(2) field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class GPL extends CMD {
	public Long pmid;
	public String password;
	
	@Override
	public void parseCommand() throws IOException {
		this.pmid = getHex(8);
		this.password = getString(getInt(2));
	}
}
