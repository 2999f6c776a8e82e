/*
 * Checks push registration and push wake-up by counting, by code, the frames in the account's
 * received list. After the first log-in, the account's push token must match what
 * GoogleCloudMessaging register returns. A server-side session close and a status change then show
 * that a second log-in sends no second SDT. Finally a RECEIVE broadcast is followed to the started
 * GCMIntentService, which is built and started by hand, and a rise in the LGT count shows the
 * service tested its connection.
 */
package com.alvovik.peeem.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.GCMIntentService;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Account;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Holds the account's lock while walking received, which the server may add to meanwhile, and
     * counts the frames whose code equals the given one.
     */
    private static int count(Account a, String code) {
        synchronized (a) {
            int n = 0;
            for (Frame f : a.received) {
                n += f.code().equals(code) ? 1 : 0;
            }
            return n;
        }
    }

    @Test
    public void registersOnceThenPushTestsTheConnection() throws Exception {
        final PeeeMServer server = AppHarness.server();
        AppHarness.account("push@mail.example", "push-pw", "Push");
        final Account account = server.account("push@mail.example");
        MainActivity main = AppHarness.logIn("push@mail.example", "push-pw");
        assertTrue("no SDT", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return account.pushToken != null;
            }
        }, 20000));
        // The server's token must equal the registration id the GCM client returns here, so the
        // value came from the app's SDT.
        assertEquals(GoogleCloudMessaging.getInstance(PeeeM.getAppContext()).register(), account.pushToken);

        // The next LGD, registration stored for this version: no second SDT.
        server.closeSession("push@mail.example");
        EditText status = (EditText) main.findViewById(R.id.statsuMessage);
        status.setText("after LGD");
        status.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(AppHarness.sent("push@mail.example", "STM", "", 20000));
        // A one-second pause lets a late second SDT arrive before the count is taken.
        Thread.sleep(1000);
        assertEquals(1, count(account, "SDT"));

        // A push: GCM's RECEIVE broadcast wakes the service, which tests its connection.
        int lgt = count(account, "LGT");
        Application app = (Application) PeeeM.getAppContext();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent wake;
        // Skips other started services until GCMIntentService's start turns up, or the queue runs
        // out and wake is null.
        do {
            wake = shadowOf(app).getNextStartedService();
        } while (wake != null && !GCMIntentService.class.getName().equals(wake.getComponent().getClassName()));
        assertNotNull("the receiver did not start GCMIntentService", wake);
        // Robolectric only records the start, so the service is built from the recorded intent and
        // run with flags 0 and start id 1.
        Robolectric.buildService(GCMIntentService.class, wake).create().startCommand(0, 1);
        final int before = lgt;
        assertTrue("no LGT after the push", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(account, "LGT") > before;
            }
        }, 10000));
    }
}
