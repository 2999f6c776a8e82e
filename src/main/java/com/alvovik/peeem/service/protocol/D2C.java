package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Message D2C
CMD Data
 PMID 8 bytesHEX
 AdlerID 8 bytesHEX
 Status ACK 1 byteInt
 */
public class D2C extends CMD {


    public Long pmid;
    public Long adler;
    public Integer status;

    @Override
    public void parseCommand() throws IOException {
        pmid = getHex(8);
        adler = getHex(8);
        status = getInt(1);
    }
}
