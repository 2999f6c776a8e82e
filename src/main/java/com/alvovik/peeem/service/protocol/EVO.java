package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Message EVO
CMD Data
 PMID 8 bytesHEX
 */
public class EVO  extends CMD {

    public Long pmid;

    @Override
    public void parseCommand() throws IOException {
        pmid = getHex(8);
    }
}
