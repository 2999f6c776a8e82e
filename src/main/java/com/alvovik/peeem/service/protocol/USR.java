/*
 * Reads a pmid, then a name and an ss string sized by getInt(2) and getInt(3) fields respectively.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class USR extends CMD {
	public Long pmid;
	public String name;
	public String ss;
	
	@Override
	public void parseCommand() throws IOException {
		pmid = getHex(8);
		name = getString(getInt(2));
		ss = getString(getInt(3));
	}
}
