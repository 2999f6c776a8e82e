/*
 * Reads one JSON string whose length comes from the preceding getInt(6) field.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class IFR extends CMD {
	public String json;
	
	@Override
	public void parseCommand() throws IOException {
		this.json = getString(getInt(6));
	}
}
