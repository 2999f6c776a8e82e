package com.alvovik.peeem.service.protocol;

import java.io.IOException;
import java.util.Date;

/*
Time elapsed 8 bytes HEX
GroupID 8 bytes HEX
PMID 8 bytes HEX
 */
public class AGT extends AGR {


    @Override
    public void parseCommand() throws IOException {
        date = new Date(new Date().getTime() - getHex(8));
        gid = getHex(8);
        pmid = getHex(8);

    }
}
