package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Message ELS
CMD Data
No data is parsed
 */
public class ELS extends CMD {

    /**
     * This message has no fields, so nothing is read.
     */
    @Override
    public void parseCommand() throws IOException {

    }
}
