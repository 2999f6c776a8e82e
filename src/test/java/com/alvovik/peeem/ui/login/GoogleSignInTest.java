/*
 * Checks a Google sign-up that follows a refused Facebook attempt on the same first-run screen.
 * The Facebook token is never vouched for on the server, so that attempt ends in a toast. The test
 * then signs up through Google on the same activity. The Google id must reach the server in an SGP
 * frame before the flow continues to the main screen with the name kept.
 */
package com.alvovik.peeem.ui.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.SocialHarness;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.server.Social;
import com.facebook.Session;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    @Test
    public void googleSignUpKeepsTheNameAndReachesMain() throws Exception {
        PeeeMServer server = AppHarness.server();
        Social.of(server).vouch("g-token-grace", "grace@mail.example");
        GoogleApiClient.signIn("grace@mail.example", "g-108", "Grace Plus", "g-token-grace");

        // A Facebook sign-in refused first, on the same screen, leaves Google's token a GPL.
        Session.signIn("4714", "Eve", "eve@mail.example", "fb-token-forged");
        NewAppInstallation first = Robolectric.buildActivity(NewAppInstallation.class).setup().get();
        first.findViewById(R.id.login_button).performClick();
        // The toast is the only sign that the refused attempt has finished, so the Google sign-up
        // waits for it, up to 20 s.
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }, 20000));

        // Reuses the same NewAppInstallation instead of a fresh one, so the Google sign-up runs on
        // whatever the failed Facebook attempt left behind.
        ProfileChange profile = SocialHarness.signUp(first, R.id.google_login, "Grace Plus");
        // The Google id is queued at sign-in and reaches the server once the session is up.
        assertNotNull("SGP never came", server.waitFrame("grace@mail.example", "SGP", Frame.s(2, "g-108"), 10000));
        SocialHarness.continueToMain(server, profile, "grace@mail.example", "Grace Plus");
    }
}
