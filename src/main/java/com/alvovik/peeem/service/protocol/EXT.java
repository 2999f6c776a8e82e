package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Message EXT
CMD Data
No data is parsed
 */
public class EXT  extends CMD{

    /**
     * This message has no fields, so nothing is read.
     */
    @Override
    public void parseCommand() throws IOException {
    }
}
