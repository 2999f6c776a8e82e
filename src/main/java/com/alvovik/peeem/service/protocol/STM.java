/*
 * Reads a pmid, then the ss string, whose length comes from a getInt(3) field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class STM extends CMD {
	public Long pmid;
	public String ss;
	
	@Override
	public void parseCommand() throws IOException {
		pmid = getHex(8);
		ss = getString(getInt(3));
	}
}
