package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Category length 2
Category
PMID 8
STATUS  1
Name length 2
Name
SS length 3
SS
 */
public class ADO extends CMD {


    public String category;
    public Long pmid;
    public Integer status;
    public String name;
    public String ss;
    @Override
    public void parseCommand() throws IOException {
        category = getString(getInt(2));
        pmid = getHex(8);
        status = getInt(1);
        name = getString(getInt(2));
        ss = getString(getInt(3));
    }
}
