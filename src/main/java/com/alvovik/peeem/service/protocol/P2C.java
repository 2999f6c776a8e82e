/*
 * Parses a peer file offer: sender pmid, a direct address, a rendezvous address, then the file
 * name, size and adler.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class P2C extends CMD {
	public Long pmid;
	public String ip;
	public Integer port;
	public String rdvIp;
	public Integer rdvPort;
	public String filename;
	public Integer fileSize;
	public Long adler;
	
	@Override
	public void parseCommand() throws IOException {
		pmid = getHex(8);
		ip = getString(getInt(2));
		// The port's read size is not fixed; it is the value of the getInt(1) field just before
		// it, and rdvPort is read the same way.
		port = getInt(getInt(1));
		rdvIp = getString(getInt(2));
		rdvPort = getInt(getInt(1));
		filename = getString(getInt(3));
		// fileSize is read from a fixed getInt(12) field.
		fileSize = getInt(12);
		adler = getHex(8);
	}
}
