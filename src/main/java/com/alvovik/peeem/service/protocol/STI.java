/*
 * Reads a pmid, then raw thumbnail bytes whose count comes from a getInt(5) field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class STI extends CMD {
	public Long pmid;
	public byte[] thumbnail;
	
	@Override
	public void parseCommand() throws IOException {
		pmid = getHex(8);
		int size = getInt(5);
		thumbnail = get(size);
	}
}
