package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Message CAT
Parameters
Data length 12 bytes
Data
 */
public class CAT extends CMD {

    public String json;

    @Override
    public void parseCommand() throws IOException {
        json = getString(getInt(12));
    }


}
