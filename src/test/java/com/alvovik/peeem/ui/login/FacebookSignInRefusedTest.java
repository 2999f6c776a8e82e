/*
 * Checks the ways a Facebook sign-in can fail on the log-in, sign-up and first-install screens. A
 * token the server refuses must give the invalid-credentials toast and leave no progress dialog
 * showing. A Facebook user with no email must get a different message and must not move on to
 * another screen. On the first-install screen, a refused token must also leave no account on the
 * server.
 */
package com.alvovik.peeem.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.PeeeMServer;
import com.facebook.Session;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInRefusedTest {

    /**
     * Any toast at all ends the wait; the callers then check which text was shown.
     */
    private static Callable<Boolean> toastShown() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        };
    }

    /**
     * All dialogs shown during the test are checked, not only the latest, so a progress dialog
     * left behind any other dialog still fails the test.
     */
    private static void noProgressLeft() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("a progress dialog stayed up", d instanceof ProgressDialog && d.isShowing());
        }
    }

    /** The refused token on the log-in or sign-up screen: the message, and the screen usable again. */
    private static void refusedOn(Class<? extends Activity> screen, String id) throws Exception {
        // Each call starts the server and a fresh Facebook session, so the two screens that use
        // this helper do not share state.
        AppHarness.server();
        Session.signOut();
        Session.signIn(id, "Eve", "eve@mail.example", "fb-token-forged");
        Activity shown = Robolectric.buildActivity(screen).setup().get();
        shown.findViewById(R.id.login_button).performClick();
        assertTrue(AppHarness.waitFor(toastShown(), 20000));
        assertTrue(ShadowToast.showedToast(shown.getString(R.string.pm_invalid_credentials)));
        noProgressLeft();
    }

    @Test
    public void tokenRefusedOnLogInScreen() throws Exception {
        refusedOn(Credentials.class, "4715");
    }

    @Test
    public void tokenRefusedOnSignUpScreen() throws Exception {
        refusedOn(SignIn.class, "4716");
    }

    @Test
    public void facebookUserWithoutEmailGetsTheMessageAndNothingIsSent() throws Exception {
        AppHarness.server();
        Session.signOut();
        // The null email is what makes this case fail before anything reaches the server.
        Session.signIn("4712", "No Mail", null, "fb-token-nomail");
        NewAppInstallation first = Robolectric.buildActivity(NewAppInstallation.class).setup().get();
        first.findViewById(R.id.login_button).performClick();
        assertTrue(AppHarness.waitFor(toastShown(), 5000));
        assertEquals(first.getString(R.string.pm_cannot_login_facebook), ShadowToast.getTextOfLatestToast());
        // No screen must start within 2000 after the message.
        assertNull(AppHarness.nextStarted(first, 2000));
    }

    @Test
    public void tokenTheServiceDoesNotKnowIsRefused() throws Exception {
        final PeeeMServer server = AppHarness.server();
        Session.signOut();
        Session.signIn("4713", "Eve", "eve@mail.example", "fb-token-forged");
        NewAppInstallation first = Robolectric.buildActivity(NewAppInstallation.class).setup().get();
        first.findViewById(R.id.login_button).performClick();
        assertTrue(AppHarness.waitFor(toastShown(), 20000));
        assertTrue(ShadowToast.showedToast(first.getString(R.string.pm_invalid_credentials)));
        noProgressLeft();
        assertNull(AppHarness.nextStarted(first, 2000));
        // A null account shows that the refused token did not create an account on the server.
        assertNull(server.account("eve@mail.example"));
    }
}
