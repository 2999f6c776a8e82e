/*
 * Covers incoming contact requests for Amy, who uses the app, from Carol and Dan, who talk raw
 * protocol through PeeeMClient. A request that arrives while the main screen is paused must raise
 * one notification titled with the sender's name. A request that arrives while the screen is
 * resumed must raise a toast and set the request badge. Accepting and ignoring are then done from
 * the incoming list. The test checks the frames sent, the server's contact record and that the
 * badge is hidden once no request is left.
 */
package com.alvovik.peeem.ui.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Requests from other users: notification, toast and badge, then accept and ignore on PMViewRequests. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestsTest {

    @Test
    public void incomingRequestsAcceptedAndIgnored() throws Exception {
        PeeeMServer server = AppHarness.server();
        // Three server accounts are needed: two raw clients that send requests and the one account
        // the app logs into.
        AppHarness.account("req-cat@mail.example", "cat-pw", "Carol");
        AppHarness.account("req-dan@mail.example", "dan-pw", "Dan");
        AppHarness.account("req-amy@mail.example", "amy-pw", "Amy");
        PeeeMClient carol = PeeeMClient.connect("req-cat@mail.example", "cat-pw");
        PeeeMClient dan = PeeeMClient.connect("req-dan@mail.example", "dan-pw");
        final MainActivity main = AppHarness.logIn("req-amy@mail.example", "amy-pw");
        // Amy's hex form is the address placed after ADD in the requests both clients send.
        final String amy = AppHarness.hex("req-amy@mail.example");

        // Carol asks while the app is in the background: a notification.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The ADD frame is sent without waiting for an acknowledgement and must end with a
        // newline.
        carol.send(Frame.NO_ACK, "ADD" + amy + "\n");
        final NotificationManager nm = (NotificationManager) PeeeM.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).getAllNotifications().size() == 1;
            }
        }, 10000));
        // The notification title must be the sender's display name, not the hex id used in the
        // frame.
        assertEquals("Carol", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
        // Resuming before Dan's request moves the app onto its in-foreground path, where a toast
        // is shown instead of a notification.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        // Dan asks while the main screen shows: a toast and the badge.
        dan.send(Frame.NO_ACK, "ADD" + amy + "\n");
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Dan: wants to add you as a contact".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000));
        final TextView badge = (TextView) main.findViewById(R.id.row_request_badge);
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The badge reads "2" because both Carol's and Dan's requests are still pending.
                return "2".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE;
            }
        }, 5000));

        ListView incoming = AppHarness.requests(main, R.id.add_request_incoming);
        AppHarness.clickRow(incoming, "Carol", R.id.add_request_row_accept);
        // Accepting Carol makes three things happen: Carol receives an AOK carrying Amy's NFO
        // data, the app asks for Carol's NFO, and the server files Carol under the "default" group
        // in Amy's contacts.
        assertEquals("AOK" + AppHarness.nfo("req-amy@mail.example"), AppHarness.next(carol, "AOK").toString());
        assertNotNull(AppHarness.sent("req-amy@mail.example", "NFO", AppHarness.hex("req-cat@mail.example"), 10000));
        assertEquals("default", server.account("req-amy@mail.example").contacts.get(
                server.account("req-cat@mail.example").pmid));
        AppHarness.clickRow(incoming, "Dan", R.id.add_request_row_ignore);
        // Ignoring Dan goes out as RMF with "1" before Dan's hex id; afterwards Dan's OFR query
        // returns an empty list, and with no request left the badge is GONE.
        assertNotNull(AppHarness.sent("req-amy@mail.example", "RMF", "1" + AppHarness.hex("req-dan@mail.example"), 10000));
        assertEquals("OFR" + Frame.s(6, "[]"), AppHarness.ask(dan, "OFR"));
        assertEquals(View.GONE, badge.getVisibility());
        carol.close();
        dan.close();
    }
}
