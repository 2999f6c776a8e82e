/*
 * Reads one ip string whose length comes from a getInt(3) field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class MOV extends CMD {
	public String ip;
	
	@Override
	public void parseCommand() throws IOException {
		this.ip = getString(getInt(3));
	}
}
