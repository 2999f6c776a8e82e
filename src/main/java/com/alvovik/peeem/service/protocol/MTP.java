/*
 * Reads a pmid, then an email string whose length comes from a getInt(3) field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class MTP extends CMD {
	public Long pmid;
	public String email;
	
	@Override
	public void parseCommand() throws IOException {
		this.pmid = getHex(8);
		this.email = getString(getInt(3));
	}
}
