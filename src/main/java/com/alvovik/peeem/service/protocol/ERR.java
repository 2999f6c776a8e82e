package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Message ERR
CMD Data
ErrorCode 3 bytes
 */
public class ERR extends CMD {
    public String errorCode;

    @Override
    public void parseCommand() throws IOException {
        errorCode = getString(3);
    }
}
