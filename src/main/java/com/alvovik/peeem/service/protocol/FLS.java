package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Message  FLS
Same as MGA, only difference: type is set to 12.
 */

public class FLS extends MGA {
    @Override
    public void parseCommand() throws IOException {
        super.parseCommand();
        // Set after super.parseCommand so the value MGA assigns is overwritten with 12.
        this.type=PMConstants.PM_FLS_IN;
    }
}
