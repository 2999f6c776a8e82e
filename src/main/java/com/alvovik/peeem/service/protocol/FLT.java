/*
 * Parses a message exactly as MGT does, then overrides its type to PM_FLS_IN.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class FLT extends MGT {
	@Override
	public void parseCommand() throws IOException {
		super.parseCommand();
		type = PMConstants.PM_FLS_IN;
	}
}
