package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Message FBL
CMD Data
FBID8
Password length2
Password String
 */
public class FBL extends CMD {

    public Long pmid;
    public String password;

    @Override
    public void parseCommand() throws IOException {
        pmid = getHex(8);
        password = getString(getInt(2));
    }
}
