/*
 * Carries no payload: parseCommand consumes nothing from the input.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class LST extends CMD {
	@Override
	public void parseCommand() throws IOException {}
}
