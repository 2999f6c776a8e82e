/*
 * Reads a 3-digit decimal length, then that many bytes as the JSON text.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
JSON length 3 bytes
JSON
 */
public class ADM extends CMD {
    public String json;

    @Override
    public void parseCommand() throws IOException {
        json = getString(getInt(3));
    }
}
