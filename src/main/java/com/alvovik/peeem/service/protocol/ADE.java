/*
 * Reads a decimal length from 5 bytes, then that many bytes as the JSON text.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
ADE
JSON length 5 bytes
JSON
 */
public class ADE extends CMD {

    public String json;

    @Override
    public void parseCommand() throws IOException {
        json = getString(getInt(5));
    }
}
