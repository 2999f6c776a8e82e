/*
 * Reads one JSON string whose length comes from the preceding getInt(5) field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class PDL extends CMD {
	public String json;
	
	@Override
	public void parseCommand() throws IOException {
		json = getString(getInt(5));
	}
}
