/*
 * Reads one PMID written as 8 hex digits.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
PMID 8
 */
public class BWR extends CMD {

    public Long pmid;

    @Override
    public void parseCommand() throws IOException {
        pmid = getHex(8);

    }
}
