/*
 * Adds contacts by id from PMAddActivity and checks each outcome through toasts and through the
 * frames the server saw or relayed. The cases are a malformed id refused in the app, an unknown id
 * answered with ERR 004, a request to an online contact, and a request to an offline contact
 * delivered at her next log-in. The test then cancels one outgoing request from the request list
 * and has the other contact send AOK. After that, both accounts must hold each other in the
 * default group. An observer on PMNotification's ERR name captures the error code.
 */
package com.alvovik.peeem.ui.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;


import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Account;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Adding a contact by its id, and the request lists of PMViewRequests. */
@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

    @Test
    public void addByIdCancelOneAndTheOtherAccepts() throws Exception {
        PeeeMServer server = AppHarness.server();
        AppHarness.account("add-bob@mail.example", "bob-pw", "Bob");
        AppHarness.account("add-eve@mail.example", "eve-pw", "Eve");
        AppHarness.account("add-amy@mail.example", "amy-pw", "Amy");
        // Bob connects before the requests so the first ADD reaches him live; Eve stays offline
        // until after her request is sent.
        PeeeMClient bob = PeeeMClient.connect("add-bob@mail.example", "bob-pw");
        final MainActivity main = AppHarness.logIn("add-amy@mail.example", "amy-pw");
        // A one-slot array so the observer can hand the latest error code to the poll below.
        final String[] err = new String[1];
        PMNotification.getInstance().addObserver("ERR", new PMNotificationObserver() {
            public void notification(Object o) {
                err[0] = ((com.alvovik.peeem.service.protocol.ERR) o).errorCode;
            }
        });

        main.findViewById(R.id.btnAddContact).performClick();
        Activity add = Robolectric.buildActivity(PMAddActivity.class, AppHarness.nextStarted(main, 5000)).setup().get();
        TextView id = (TextView) add.findViewById(R.id.add_pmid);
        // Too short and not hex, so the app answers with its own toast, read at once without
        // waiting.
        id.setText("12zz");
        add.findViewById(R.id.add_pmid_send).performClick();
        assertEquals("A PMiD is 8 hex digits", ShadowToast.getTextOfLatestToast());
        // Well formed but held by no account, so the observer must record ERR code 004.
        id.setText("00fff000");
        add.findViewById(R.id.add_pmid_send).performClick();
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "004".equals(err[0]);
            }
        }, 10000));
        id.setText(AppHarness.hex("add-bob@mail.example"));
        add.findViewById(R.id.add_pmid_send).performClick();
        assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
        // The relayed ADD must carry Amy's details as AppHarness.nfo gives them.
        assertEquals("ADD" + AppHarness.nfo("add-amy@mail.example"), AppHarness.next(bob, "ADD").toString());
        id.setText(AppHarness.hex("add-eve@mail.example"));
        add.findViewById(R.id.add_pmid_send).performClick();
        // Eve is offline, so the check is on the server's record of Amy's ADD, whose body starts
        // with Eve's id in upper-case hex.
        assertNotNull(AppHarness.sent("add-amy@mail.example", "ADD", AppHarness.hex("add-eve@mail.example").toUpperCase(), 10000));
        // Eve was offline: the request waits for her next log-in.
        PeeeMClient eve = PeeeMClient.connect("add-eve@mail.example", "eve-pw");
        assertNotNull(AppHarness.next(eve, "ADD"));

        // The outgoing list: the user cancels the request to Eve.
        ListView outgoing = AppHarness.requests(main, R.id.add_request_outgoing);
        // Tapping Bob's name, not his delete control, leaves his request in place for the accept
        // below.
        AppHarness.clickRow(outgoing, "Bob", R.id.add_request_row_name);
        AppHarness.clickRow(outgoing, "Eve", R.id.add_request_row_delete);
        // The cancel goes out as RMF with a 0 before Eve's id; after it, Eve's IFR answer is an
        // empty list.
        assertNotNull(AppHarness.sent("add-amy@mail.example", "RMF", "0" + AppHarness.hex("add-eve@mail.example"), 10000));
        assertEquals("IFR" + Frame.s(6, "[]"), AppHarness.ask(eve, "IFR"));

        // Bob accepts: Bob lands in "default" on both sides and shows in the contact list.
        bob.send(Frame.NO_ACK, "AOK" + AppHarness.hex("add-amy@mail.example") + "\n");
        assertTrue("Bob is not in the contact list", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.shows(main.getWindow().getDecorView(), "Bob");
            }
        }, 10000));
        Account amy = server.account("add-amy@mail.example");
        // contacts maps a pmid to its group name, so each side must hold the other under default.
        assertEquals("default", amy.contacts.get(server.account("add-bob@mail.example").pmid));
        assertEquals("default", server.account("add-bob@mail.example").contacts.get(amy.pmid));
        bob.close();
        eve.close();
    }
}
