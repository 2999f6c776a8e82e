/*
 * Checks that an ADM message pushed by the server's social side makes Alice's app send one ADD
 * frame for each id under "found". The ids arrive in mixed case and the "none" entry must get no
 * ADD.
 */
package com.alvovik.peeem;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.server.Social;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BulkAddTest {

    @Test
    public void serverAdmMakesTheAppAskEachIdToBeAContact() throws Exception {
        PeeeMServer server = AppHarness.server();
        AppHarness.account("bob@mail.example", "bob-pw", "Bob");
        AppHarness.account("carol@mail.example", "carol-pw", "Carol");
        AppHarness.account("alice@mail.example", "alice-pw", "Alice");
        AppHarness.logIn("alice@mail.example", "alice-pw");
        String bob = Frame.hex(server.account("bob@mail.example").pmid).toUpperCase();
        String carol = Frame.hex(server.account("carol@mail.example").pmid).toUpperCase();

        // Bob's id goes in upper case and Carol's in lower case, yet both ADD checks look for the
        // upper-case form, so the app's output does not depend on the case it was given.
        Social.of(server).adm("alice@mail.example",
                "{\"found\":[\"" + bob + "\",\"" + carol.toLowerCase() + "\"],\"none\":\"00000000\"}");
        assertNotNull("no ADD for Bob", SocialHarness.sent(server, "alice@mail.example", "ADD", bob));
        assertNotNull("no ADD for Carol", SocialHarness.sent(server, "alice@mail.example", "ADD", carol));
        // A null after 500 ms shows no ADD was sent for the "none" value within that window.
        assertNull(server.waitFrame("alice@mail.example", "ADD", "00000000", 500));
    }
}
