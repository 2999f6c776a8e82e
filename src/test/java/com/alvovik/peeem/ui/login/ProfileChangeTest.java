/*
 * Walks a login through the profile screen to the main screen, with a contact already present. Two
 * accounts are created over raw clients, each sending STP with its name, and the server links them
 * as contacts. The app then logs in through Credentials, and the harness runs the requested
 * service. ProfileChange must fill in the name from the server. The edited name must be stored on
 * the server after Continue opens MainActivity, which must list the contact.
 */
package com.alvovik.peeem.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.service.PeeeMService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileChangeTest {

    @Test
    public void nameFromServerThenContinueOpensMainWithContacts() throws Exception {
        final PeeeMServer server = AppHarness.server();
        PeeeMClient.gateway("SIG", "bob@mail.example", "bob-pw");
        PeeeMClient bob = PeeeMClient.connect("bob@mail.example", "bob-pw");
        bob.send("STP" + Frame.s(2, "Bob"));
        PeeeMClient.gateway("SIG", "alice@mail.example", "alice-pw");
        PeeeMClient alice = PeeeMClient.connect("alice@mail.example", "alice-pw");
        alice.send("STP" + Frame.s(2, "Alice"));
        // Each client waits up to 5 s for a CCC frame before going on; the first account's client
        // is closed so that the app's later login is that account's only connection.
        alice.next("CCC", 5000);
        alice.close();
        bob.next("CCC", 5000);
        // Places the other account in this user's contact list under Friends, directly on the
        // server and without any client frame.
        server.addContact("alice@mail.example", "bob@mail.example", "Friends");

        // Log in as the user does; the app asks for its service, which the harness then runs.
        Credentials login = Robolectric.buildActivity(Credentials.class).setup().get();
        ((TextView) login.findViewById(R.id.email)).setText("alice@mail.example");
        ((TextView) login.findViewById(R.id.password)).setText("alice-pw");
        login.findViewById(R.id.cred_login).performClick();
        Intent toProfile = AppHarness.nextStarted(login, 20000);
        assertNotNull(toProfile);
        // The result of this wait is not asserted; the next line fails if no service request
        // arrived within 5 s.
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf((android.app.Application) PeeeM.getAppContext()).peekNextStartedService() != null;
            }
        }, 5000);
        assertEquals(PeeeMService.class.getName(), shadowOf((android.app.Application) PeeeM.getAppContext())
                .getNextStartedService().getComponent().getClassName());
        // Without this step the requested service never runs, and no session would answer the
        // profile screen.
        AppHarness.startService();

        // The profile screen is built from the exact intent Credentials started, so it receives
        // whatever extras the login put there.
        final ProfileChange profile = Robolectric.buildActivity(ProfileChange.class, toProfile).setup().get();
        final EditText name = (EditText) profile.findViewById(R.id.status_name);
        assertTrue("USR never filled the name", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Alice".equals(name.getText().toString());
            }
        }, 20000));

        name.setText("Alice Liddell");
        profile.findViewById(R.id.login).performClick();
        Intent toMain = AppHarness.nextStarted(profile, 20000);
        assertNotNull("Continue did not open the main screen", toMain);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // The rename is confirmed by polling the server's stored account name, not the screen, for
        // up to 10 s.
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Alice Liddell".equals(server.account("alice@mail.example").name);
            }
        }, 10000));

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertTrue("Bob is not in the contact list", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.shows(main.getWindow().getDecorView(), "Bob");
            }
        }, 10000));
    }
}
