package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Message FBG
CMD Data
PMID 8
 */
public class FBG  extends CMD{

    public Long pmid;

    @Override
    public void parseCommand() throws IOException {
        pmid = getHex(8);
    }
}
