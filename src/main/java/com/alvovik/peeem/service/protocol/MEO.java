/*
 * Parses an incoming message of type PM_MEO_IN: sender pmid, adler, then text sized by a getInt(3)
 * field. Date is the local receipt time, and status is preset to sent.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;
import java.util.Date;

public class MEO extends CMD {
	public Long adler;
	public String message;
	public Date date;
	public Integer type;
	public Integer status;
	public Long pmid;
	
	@Override
	public void parseCommand() throws IOException {
		this.pmid = getHex(8);
		this.adler = getHex(8);
		// The length field here is getInt(3), whereas MGA uses getInt(4).
		this.message = getString(getInt(3));
		this.date = new Date();
		this.status = PMConstants.PM_MSG_STATUS_SENT;
		this.type = PMConstants.PM_MEO_IN;
	}
}
