/*
 * Reads a single status value from a getInt(1) field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class VRE extends CMD {
	public Integer status;
	
	@Override
	public void parseCommand() throws IOException {
		status = getInt(1);
	}
}
