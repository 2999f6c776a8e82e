/*
 * Reads, in wire order, a group id, a name sized by a getInt(3) field, and a pmid array passed a
 * size from a second getInt(3) field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class GRC extends CMD{
	public Long gid;
	public String groupName;
	public Long pmids[];
	
	@Override
	public void parseCommand() throws IOException {
		gid = getHex(8);
		groupName = getString(getInt(3));
		pmids = getLongArray(getInt(3));
	}
}
