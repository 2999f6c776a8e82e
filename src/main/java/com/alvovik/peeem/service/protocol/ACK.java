package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Message ACK
PMID 8 bytes (hex)
ADLER 8 bytes (hex)
 */
public class ACK extends CMD {

    public Long pmid;
    public Long adler;

    /**
     * Both ids are 8 hex characters, e.g. "0000001a" gives 26.
     */
    @Override
    public void parseCommand() throws IOException {
        pmid = getHex(8);
        adler = getHex(8);
    }

}
