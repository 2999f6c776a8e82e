/*
 * Reads only a pmid with getHex(8); nothing else follows it.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class RUI extends CMD {
	public Long pmid;
	
	@Override
	public void parseCommand() throws IOException {
		pmid = getHex(8);
	}
}
