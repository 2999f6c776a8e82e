package com.alvovik.peeem.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.server.Social;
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
        final PeeeMServer server = AppHarness.server();
        Social.of(server).vouch("g-token-grace", "grace@mail.example");
        GoogleApiClient.signIn("grace@mail.example", "g-108", "Grace Plus", "g-token-grace");

        NewAppInstallation first = Robolectric.buildActivity(NewAppInstallation.class).setup().get();
        first.findViewById(R.id.google_login).performClick();
        Intent toProfile = AppHarness.nextStarted(first, 20000);
        assertNotNull("no screen after the Google+ sign-in", toProfile);
        assertEquals(ProfileChange.class.getName(), toProfile.getComponent().getClassName());
        // The first service request comes once the password is stored (S9): run it as Android would.
        Application app = (Application) PeeeM.getAppContext();
        assertNotNull("the service was not asked for", shadowOf(app).getNextStartedService());
        assertNull("the service was asked for twice", shadowOf(app).getNextStartedService());
        AppHarness.startService();

        ProfileChange profile = Robolectric.buildActivity(ProfileChange.class, toProfile).setup().get();
        final EditText name = (EditText) profile.findViewById(R.id.status_name);
        assertTrue("ProfileChange lost the Google+ name", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Grace Plus".equals(name.getText().toString());
            }
        }, 20000));
        assertNotNull("SGP never came", server.waitFrame("grace@mail.example", "SGP", Frame.s(2, "g-108"), 10000));
        profile.findViewById(R.id.login).performClick();
        Intent toMain = AppHarness.nextStarted(profile, 20000);
        assertNotNull("Continue did not open the main screen", toMain);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("Grace Plus", server.account("grace@mail.example").name);
    }
}
