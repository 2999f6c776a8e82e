package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Message CHK
CMD Data
 Status 1 byte (valid = 1)
 */
public class CHK extends CMD {

    public Boolean isValid;

    @Override
    public void parseCommand() throws IOException {
        isValid = getInt(1) == 1;
    }

}
