/*
 * Tests the email and password log-in screen against the test server, using one set of known
 * credentials. The right password must lead to ProfileChange, and a wrong one must show the
 * invalid-credentials toast.
 */
package com.alvovik.peeem.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.PeeeMClient;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {

    /**
     * Each test starts the server and registers the known credentials with SIG before filling the
     * fields, so both the right and wrong passwords are checked against the same account.
     */
    private Credentials logIn(String email, String password) throws Exception {
        AppHarness.server();
        PeeeMClient.gateway("SIG", "known@mail.example", "right-pw");
        Credentials screen = Robolectric.buildActivity(Credentials.class).setup().get();
        ((TextView) screen.findViewById(R.id.email)).setText(email);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.cred_login).performClick();
        return screen;
    }

    @Test
    public void logInReachesProfileSetup() throws Exception {
        Credentials screen = logIn("known@mail.example", "right-pw");
        // The long limit of 20000 allows for the full round trip through the server before the
        // next screen starts.
        Intent next = AppHarness.nextStarted(screen, 20000);
        assertNotNull("no screen after log-in", next);
        assertEquals(ProfileChange.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordGetsInvalidCredentials() throws Exception {
        Credentials screen = logIn("known@mail.example", "wrong-pw");
        // The waitFor result is ignored; if no toast came, the assertEquals below fails instead,
        // because the toast text would still be null.
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }, 20000);
        assertEquals(screen.getString(R.string.pm_invalid_credentials), ShadowToast.getTextOfLatestToast());
    }
}
