/*
 * Covers a forced logout caused by the same account connecting from another device, then a second
 * login in the same process. The test logs in and waits until the server sees the user online. It
 * then connects a second client with the same credentials and expects the app to clear the stored
 * password, stop its service and open the login screen with the logged-in-elsewhere dialog.
 * Logging in again there must reach ProfileChange, and once the harness runs the service, a new
 * online session.
 */
package com.alvovik.peeem.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.service.WakeUpBroadcastReceiver;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ForcedLogoutTest {

    @Test
    public void loginElsewhereLogsOutThenLoggingInAgainReconnects() throws Exception {
        final PeeeMServer server = AppHarness.server();
        AppHarness.account("twice@mail.example", "twice-pw", "Twice");
        AppHarness.logIn("twice@mail.example", "twice-pw");
        // The same check is polled before the forced logout and again after the second login, so
        // it proves both sessions.
        Callable<Boolean> online = new Callable<Boolean>() {
            public Boolean call() {
                return server.online("twice@mail.example");
            }
        };
        assertTrue(AppHarness.waitFor(online, 20000));

        // The same account on another device: the app gets EXT.
        PeeeMClient other = PeeeMClient.connect("twice@mail.example", "twice-pw");
        // Waits up to 20 s for the app to start Credentials from outside an activity; null means
        // the forced logout never reached the app.
        Intent toLogin = AppHarness.started(Credentials.class, 20000);
        assertNotNull("no login screen", toLogin);
        assertEquals("", PMMyself.getInstance().getPassword());
        assertTrue("the service was not stopped", AppHarness.serviceStopped());
        // Its wake-up alarm still fires on the main thread and must return.
        new WakeUpBroadcastReceiver().onReceive(PeeeM.getAppContext(), new Intent("com.alvovik.peeem.service.wake_up"));
        Credentials login = Robolectric.buildActivity(Credentials.class, toLogin).setup().get();
        AlertDialog dialog = null;
        // Keeps only an alert dialog whose message equals the logged-in-elsewhere text; other
        // shown dialogs are ignored, and the last match wins.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && login.getString(R.string.pm_loged_in_by_another_device_msg)
                    .equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                dialog = (AlertDialog) d;
            }
        }
        assertNotNull("no logged-in-elsewhere dialog", dialog);
        other.close();

        // Logging in again there reaches ProfileChange and connects in the same process.
        dialog.dismiss();
        ((TextView) login.findViewById(R.id.email)).setText("twice@mail.example");
        ((TextView) login.findViewById(R.id.password)).setText("twice-pw");
        login.findViewById(R.id.cred_login).performClick();
        assertNotNull("no ProfileChange", AppHarness.started(ProfileChange.class, 20000));
        // The second login only asks for the service; the harness must run it before a session can
        // come online.
        AppHarness.startService();
        assertTrue("no new session", AppHarness.waitFor(online, 20000));
    }
}
