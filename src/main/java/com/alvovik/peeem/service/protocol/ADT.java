package com.alvovik.peeem.service.protocol;

import java.io.IOException;
import java.util.Date;

/*
GroupID 8 bytes HEX
Ignored 8 bytes HEX
Time elapsed 8 bytes HEX
PMID 8 bytes HEX
Name length 2 bytes
Name
 */
public class ADT extends CMD {

    public Long gid;
    public Date date;
    public Long pmid;
    public String name;

    @Override
    public void parseCommand() throws IOException {

        gid = getHex(8);
        // The second 8-hex field is read only to move past it. Removing this read shifts every
        // later field.
        getHex(8);//ignore
        // The elapsed value is taken as milliseconds before now. For example, hex 3e8 (1000) means
        // one second before parsing.
        date = new Date(new Date().getTime() - getHex(8));
        pmid = getHex(8);
        name = getString(getInt(2));

    }
}
