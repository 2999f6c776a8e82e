/*
 * Checks the sign-up screen through its email field, its two password fields and its register
 * button. fill builds a fresh SignIn, types the three values and clicks register. A valid sign-up
 * must reach ProfileChange, create the server account and store the login. The same trailing space
 * in both passwords must still sign up, and a malformed email must show the bad-email toast and
 * start nothing.
 */
package com.alvovik.peeem.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.server.PeeeMServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Returns the screen right after the click; the outcome arrives later, so callers wait for it
     * through AppHarness or a toast.
     */
    private SignIn fill(String email, String password, String again) {
        SignIn screen = Robolectric.buildActivity(SignIn.class).setup().get();
        ((EditText) screen.findViewById(R.id.register_email)).setText(email);
        ((EditText) screen.findViewById(R.id.register_password)).setText(password);
        ((EditText) screen.findViewById(R.id.register_password2)).setText(again);
        screen.findViewById(R.id.register).performClick();
        return screen;
    }

    @Test
    public void signUpReachesProfileSetup() throws Exception {
        PeeeMServer server = AppHarness.server();
        SignIn screen = fill("new.user@mail.example", "secret1", "secret1");
        Intent next = AppHarness.nextStarted(screen, 20000);
        assertNotNull("no screen after sign-up", next);
        assertEquals(ProfileChange.class.getName(), next.getComponent().getClassName());
        assertNotNull(server.account("new.user@mail.example"));
        assertEquals("new.user@mail.example", PMMyself.getInstance().getLogin());
    }

    @Test
    public void sameTrailingSpaceInBothPasswordsSignsUp() throws Exception {
        PeeeMServer server = AppHarness.server();
        // Both entries end in the same space; the screen must not treat them as different or
        // refuse them.
        SignIn screen = fill("spaced.user@mail.example", "secret1 ", "secret1 ");
        assertNotNull("no screen after sign-up", AppHarness.nextStarted(screen, 20000));
        assertNotNull(server.account("spaced.user@mail.example"));
    }

    @Test
    public void malformedEmailIsRefused() throws Exception {
        SignIn screen = fill("not-an-email", "secret1", "secret1");
        // The wait's result is ignored; the next assertion fails if no toast appeared within 2 s.
        AppHarness.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }, 2000);
        assertEquals(screen.getString(R.string.pm_bad_email), ShadowToast.getTextOfLatestToast());
        // A short 100 ms wait is enough here, because the refusal has already been reported by the
        // toast.
        assertNull(com.alvovik.peeem.AppHarness.nextStarted(screen, 100));
    }
}
