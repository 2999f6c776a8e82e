/*
 * Reads a single value from a getInt(1) field into value.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

public class LGD extends CMD {
	public Integer value;
	
	@Override
	public void parseCommand() throws IOException {
		this.value = getInt(1);
	}
}
