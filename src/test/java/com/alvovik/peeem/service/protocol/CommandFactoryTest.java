/*
 * Checks CommandFactory's lookup from a three-letter code to a command class, and the parsing each
 * command does from a byte stream. parse instantiates the looked-up class, sets the UTF-8 body as
 * its stream, then calls parseCommand, the order needed before any field is read.
 */
package com.alvovik.peeem.service.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class CommandFactoryTest {

    private static CMD parse(String code, String body) throws Exception {
        CMD cmd = (CMD) CommandFactory.getCommand(code).newInstance();
        cmd.setStream(new ByteArrayInputStream(body.getBytes("UTF-8")));
        cmd.parseCommand();
        return cmd;
    }

    @Test
    public void logReplyGivesHostSessionAndKey() throws Exception {
        // Each field is a two-digit decimal length followed by that many characters: 22 for the
        // host, 08 for the session, 16 for the key.
        CMD cmd = parse("LOG", "22chat.messaging.example" + "08a1b2c3d4" + "16k3y0123456789abc");
        assertSame(LOG.class, cmd.getClass());
        LOG log = (LOG) cmd;
        assertEquals("chat.messaging.example", log.url);
        assertEquals("a1b2c3d4", log.session);
        assertEquals("k3y0123456789abc", log.key);
    }

    @Test
    public void ackReadsTwoHexIds() throws Exception {
        // Two fixed eight-digit hex fields: 0000001a reads as 26 into pmid, and 000000ff as 255
        // into adler.
        ACK ack = (ACK) parse("ACK", "0000001a" + "000000ff");
        assertEquals(Long.valueOf(26), ack.pmid);
        assertEquals(Long.valueOf(255), ack.adler);
    }

    @Test(expected = ClassNotFoundException.class)
    public void unknownCodeIsRefused() throws Exception {
        CommandFactory.getCommand("XYZ");
    }
}
