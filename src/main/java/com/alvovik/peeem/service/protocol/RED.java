/*
 * Reads only the pmid and adler fields inherited from ACK, in that order.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class RED extends ACK {
	@Override
	public void parseCommand() throws IOException {
		pmid = getHex(8);
		adler = getHex(8);
	}
}
