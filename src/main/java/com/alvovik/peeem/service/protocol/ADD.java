package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
CMDData

ID 8 bytes
Status 1 byte
Name length 2 bytes
Name
SS length 3 bytes
SS
 */
public class ADD extends CMD {
    public Long pmid;
    public Integer status;
    public String name;
    public String ss;

    @Override
    public void parseCommand() throws IOException {
        pmid = getHex(8);
        status = getInt(1);
        name = getString(getInt(2));
        ss = getString(getInt(3));
    }
}
