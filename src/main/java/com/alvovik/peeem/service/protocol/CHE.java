package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Message CHE
CMD Data
 Status 1 byte Int
 Email length 3 bytes Int
 Email
 */
public class CHE extends CMD {

    public Integer status;
    public String email;

    @Override
    public void parseCommand() throws IOException {
        status = getInt(1);
        email = getString(getInt(3));
    }
}
