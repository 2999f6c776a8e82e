/*
 * Parses a voice call request: caller pmid, a direct ip and port, then a rendezvous ip and port,
 * and logs all five under the P2P debug tag.
 */
package com.alvovik.peeem.service.protocol;

import com.alvovik.peeem.tools.PMLog;

import java.io.IOException;

public class VOI extends CMD {
	public Long pmid;
	public String ip;
	public Integer port;
	public String rdvIp;
	public Integer rdvPort;
	
	@Override
	public void parseCommand() throws IOException {
		pmid = getHex(8);
		ip = getString(getInt(2));
		// Each port's read size comes from the getInt(1) field just before it.
		port = getInt(getInt(1));
		rdvIp = getString(getInt(2));
		rdvPort = getInt(getInt(1));
		PMLog.d("P2P", "Got VOIP From: " + pmid + " / ip: " + ip + " / port: "+ port + " / rdvip :" + rdvIp + " / rdvPort: "+rdvPort);
	}
}
