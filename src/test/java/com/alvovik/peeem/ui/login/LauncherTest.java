/*
 * Checks the path from stored credentials to the main screen. With login, password and the
 * contacts-loaded flag already stored, the launcher must finish, start MainActivity and request
 * PeeeMService. The harness then runs the service. Once the session has given the user a non-zero
 * pmid, the main screen must show that id.
 */
package com.alvovik.peeem.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.service.PeeeMService;
import com.alvovik.peeem.tools.PMTools;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start. Also the README's way to run the launcher against a server started on its own.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void storedCredentialsOpenMainScreen() throws Exception {
        AppHarness.server();
        // Sends SIG through the gateway for these credentials before the app uses them, so the
        // stored login has an account behind it.
        PeeeMClient.gateway("SIG", "launcher@mail.example", "launch-pw");
        PMMyself.getInstance().setLogin("launcher@mail.example");
        PMMyself.getInstance().setPassword("launch-pw");
        PMMyself.getInstance().setContatctsLoadedStatus(true);

        // The launcher is only created, not started or resumed; the assertions below expect it to
        // finish and to forward during that step alone.
        NewAppInstallation launcher = Robolectric.buildActivity(NewAppInstallation.class).create().get();
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Intent service = shadowOf((Application) PeeeM.getAppContext()).getNextStartedService();
        assertEquals(PeeeMService.class.getName(), service.getComponent().getClassName());

        AppHarness.startService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        assertTrue("no session", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PMMyself.getInstance().getPmid() != 0;
            }
        }, 20000));
        // The pmid becomes non-zero only after setup, so pausing and resuming lets the screen show
        // the current value before it is read.
        main.pause().resume();
        TextView ownId = (TextView) main.get().findViewById(R.id.peeem_id);
        assertNotNull(ownId);
        // Upper-casing with the English locale keeps the expected text independent of the device
        // locale.
        assertEquals("#" + PMTools.toHexString(PMMyself.getInstance().getPmid()).toUpperCase(Locale.ENGLISH),
                ownId.getText().toString());
    }
}
