package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Message COU
CMD Data
 Status 1 byte Int
 nbOfDays 5 bytes
 */
public class COU extends CMD {

    public Boolean isValid;
    public Integer nbOfDays;

    @Override
    public void parseCommand() throws IOException {
        // Only the digit 1 means valid. nbOfDays is 5 decimal digits, from 0 to 99999.
        isValid = getInt(1) == 1;
        nbOfDays = getInt(5);
    }
}
