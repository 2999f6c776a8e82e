/*
 * Parses a group invitation: group id, pmid, then a name sized by a getInt(3) field. Only INT sets
 * date; here it stays null.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;
import java.util.Date;

public class INV extends CMD{	
	public Date date;
	public long gid;
	public long pmid;
	public String groupName;
	
	@Override
	public void parseCommand() throws IOException {
		this.gid = getHex(8);
		this.pmid = getHex(8);
		this.groupName = getString(getInt(3));
	}
}
