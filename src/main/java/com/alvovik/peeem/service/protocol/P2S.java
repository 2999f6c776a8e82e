/*
 * Carries no payload, so parseCommand consumes nothing from the input.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class P2S extends CMD {
	@Override
	public void parseCommand() throws IOException {
		//There is no data.
	}
}
