package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Message CCC
CMD Data
 AdlerID 6 bytesHEX
 */
public class CCC  extends CMD {

    public Long adler;

    @Override
    public void parseCommand() throws IOException {
        adler = getHex(6);
    }
}
