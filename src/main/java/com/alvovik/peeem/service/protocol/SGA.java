/*
 * Reads one JSON string whose length comes from a wide getInt(12) field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class SGA extends CMD {
	public String json;
	
	@Override
	public void parseCommand() throws IOException {
		json = getString(getInt(12));
	}
}
