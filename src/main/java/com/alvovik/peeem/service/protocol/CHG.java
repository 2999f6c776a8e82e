package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
 Message CHG
 CMD Data
 EmailLength 3 bytes
 EmailToChangeTo
 */
public class CHG extends CMD {

    public String email;

    @Override
    public void parseCommand() throws IOException {
        email = getString(getInt(3));
    }
}
