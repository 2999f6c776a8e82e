/*
 * Reads a pmid, then a name whose length comes from a getInt(2) field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class STP extends CMD {
	public Long pmid;
	public String name;
	
	@Override
	public void parseCommand() throws IOException {
		pmid = getHex(8);
		name = getString(getInt(2));
	}
}
