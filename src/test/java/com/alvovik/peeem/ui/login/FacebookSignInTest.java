/*
 * Checks that a Facebook sign-up keeps the profile's name and reaches the main screen. The token
 * is vouched for on the test server before the faked Facebook session signs in with it, so the
 * server can tie that token to the email.
 */
package com.alvovik.peeem.ui.login;

import static org.junit.Assert.assertNotNull;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.SocialHarness;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.server.Social;
import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    @Test
    public void facebookSignUpKeepsTheNameAndReachesMain() throws Exception {
        PeeeMServer server = AppHarness.server();
        Social.of(server).vouch("fb-token-frank", "frank@mail.example");
        Session.signIn("4711", "Frank Book", "frank@mail.example", "fb-token-frank");

        ProfileChange profile = SocialHarness.signUp(R.id.login_button, "Frank Book");
        // Waits up to 10 s for that FBS frame from the user's connection, so a missing frame fails
        // here and not later in continueToMain.
        assertNotNull("FBS never came", server.waitFrame("frank@mail.example", "FBS", "044711", 10000));
        SocialHarness.continueToMain(server, profile, "frank@mail.example", "Frank Book");
    }
}
