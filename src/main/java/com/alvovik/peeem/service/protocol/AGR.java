/*
 * Reads two 8-digit hex ids, group then PMID, and sets date to the local time of parsing.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;
import java.util.Date;

/*
GroupID8 bytesHEX
PMID8 bytesHEX
 */
public class AGR extends CMD {

    public Long pmid;
    public Long gid;
    public Date date;

    @Override
    public void parseCommand() throws IOException {
        gid = getHex(8);
        pmid = getHex(8);
        date = new Date();
    }
}
