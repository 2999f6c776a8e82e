/*
 * Static helpers that the social tests call in sequence on Robolectric-built screens. They cover
 * sign-up from the first screen through ProfileChange to MainActivity, binding another account to
 * a social id, opening a network's friend lists and confirming a row, and preparing Twitter. Each
 * helper drives a screen, then waits on AppHarness.nextStarted or waitFor for the next intent or
 * view state. It builds the next activity from that intent itself, because Robolectric only
 * records the start. listViews returns lists in layout order, which the tab index of tapAndConfirm
 * relies on.
 */
package com.alvovik.peeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.server.Social;
import com.alvovik.peeem.ui.add.PMAddActivity;
import com.alvovik.peeem.ui.login.NewAppInstallation;
import com.alvovik.peeem.ui.login.ProfileChange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper for the social jobs (sign-in, adding friends, sharing); builds on AppHarness. */
public final class SocialHarness {

    /**
     * Sign-up through a social button of the first screen: the service is asked for once, after
     * the password is stored (S9), and run; ProfileChange comes and shows the provider's name.
     */
    public static ProfileChange signUp(int button, final String name) throws Exception {
        // Builds and shows a fresh first screen, then runs the same steps as the overload below.
        return signUp(Robolectric.buildActivity(NewAppInstallation.class).setup().get(), button, name);
    }

    /** The same, on a first screen that is already showing. */
    public static ProfileChange signUp(NewAppInstallation first, int button, final String name) throws Exception {
        first.findViewById(button).performClick();
        // Allows up to 20000 ms for the sign-in to start its next screen; a null result fails the
        // assertion below.
        Intent toProfile = AppHarness.nextStarted(first, 20000);
        assertNotNull("no screen after the sign-in", toProfile);
        assertEquals(ProfileChange.class.getName(), toProfile.getComponent().getClassName());
        Application app = (Application) PeeeM.getAppContext();
        // Two reads of the next started service: the first must exist and the second must be null,
        // so the sign-in queued exactly one start.
        assertNotNull("the service was not asked for", shadowOf(app).getNextStartedService());
        assertNull("the service was asked for twice", shadowOf(app).getNextStartedService());
        // Robolectric only records the service request, so the service is started here, after the
        // single-start check.
        AppHarness.startService();
        // Built from the intent the first screen started, so ProfileChange gets the same extras.
        ProfileChange profile = Robolectric.buildActivity(ProfileChange.class, toProfile).setup().get();
        final EditText field = (EditText) profile.findViewById(R.id.status_name);
        // The field may still be empty when setup returns, so it is polled for up to 20000 ms.
        assertTrue("ProfileChange lost the provider's name", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return name.equals(field.getText().toString());
            }
        }, 20000));
        return profile;
    }

    /** ProfileChange's Continue opens the main screen, and the server has the provider's name. */
    public static void continueToMain(PeeeMServer server, ProfileChange profile, String login, String name)
            throws Exception {
        // The login view is the Continue button; the server's name is checked once MainActivity's
        // intent has been seen.
        profile.findViewById(R.id.login).performClick();
        Intent toMain = AppHarness.nextStarted(profile, 20000);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals(name, server.account(login).name);
    }

    /**
     * Bob's account, bound to a social id from his own phone (an FBS, SGP or STW body), then
     * Alice's first log-in; returns her main screen.
     */
    public static MainActivity bobBoundThenAliceIn(String bind) throws Exception {
        AppHarness.account("bob@mail.example", "bob-pw", "Bob");
        PeeeMClient bob = PeeeMClient.connect("bob@mail.example", "bob-pw");
        // Waiting for CCC within 5000 ms before closing makes the server handle the bind before
        // Alice logs in.
        bob.send("00b0b1", bind + "\n"); // an ack id his STP did not use
        assertNotNull(bob.next("CCC", 5000));
        bob.close();
        AppHarness.account("alice@mail.example", "alice-pw", "Alice");
        return AppHarness.logIn("alice@mail.example", "alice-pw");
    }

    /**
     * Main screen's add button, then a network's button on PMAddActivity: the list screen it opens,
     * once its two lists (app users, others) show one person each, Bob and the other.
     */
    public static Activity friendLists(MainActivity main, int button, Class<?> screen, String bob, String other)
            throws Exception {
        main.findViewById(R.id.btnAddContact).performClick();
        // The add button's started intent is built into a PMAddActivity here, since nothing else
        // would run it.
        Activity add = Robolectric.buildActivity(PMAddActivity.class, AppHarness.nextStarted(main, 5000)).setup().get();
        add.findViewById(button).performClick();
        // The network look-up may take up to 10000 ms; a null intent means no answer came.
        Intent next = AppHarness.nextStarted(add, 10000);
        assertNotNull("the look-up got no answer", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        final Activity lists = Robolectric.buildActivity((Class<Activity>) screen, next).setup().get();
        // Polls until exactly two ListViews exist and both have adapters, so the counts below are
        // read only after both lists are filled.
        assertTrue("no lists", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<ListView> l = listViews(lists.getWindow().getDecorView());
                return l.size() == 2 && l.get(0).getAdapter() != null && l.get(1).getAdapter() != null;
            }
        }, 5000));
        List<ListView> l = listViews(lists.getWindow().getDecorView());
        // Only the first list is pinned to one row; the second list is checked for the other
        // person's name in its first row, without fixing its size.
        assertEquals(1, l.get(0).getAdapter().getCount());
        assertTrue(AppHarness.shows(l.get(0).getAdapter().getView(0, null, l.get(0)), bob));
        assertTrue(AppHarness.shows(l.get(1).getAdapter().getView(0, null, l.get(1)), other));
        return lists;
    }

    /** Taps the one row of a list screen's tab (0 app users, 1 others) and says yes. */
    public static void tapAndConfirm(Activity lists, int tab) {
        // Tab 0 is the first ListView found in layout order and tab 1 the second.
        ListView list = listViews(lists.getWindow().getDecorView()).get(tab);
        // A fresh row view for position 0 is passed with position 0 and id 0, which goes through
        // the list's item click listener.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The first idle lets the confirmation dialog appear before it is looked up; the second
        // runs whatever the yes button posted.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bob's pmid, as the app sends it in ADD. */
    public static String bobInAdd(PeeeMServer server) {
        return Frame.hex(server.account("bob@mail.example").pmid).toUpperCase();
    }

    /**
     * Depth-first, with children in index order, so lists come out in layout order; a ListView's
     * own children are not searched.
     */
    private static List<ListView> listViews(View view) {
        List<ListView> found = new ArrayList<ListView>();
        if (view instanceof ListView) {
            found.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(listViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** Like server.waitFrame, idling the main looper meanwhile (where replies reach the app). */
    public static Frame sent(final PeeeMServer server, final String login, final String code, final String prefix)
            throws Exception {
        // A one-slot array lets the anonymous Callable hand the frame out, since it can only
        // capture final locals.
        final Frame[] found = new Frame[1];
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each try passes 1 to waitFrame so control returns quickly to waitFor, which
                // idles the main looper between tries.
                found[0] = server.waitFrame(login, code, prefix, 1);
                return found[0] != null;
            }
        }, 10000);
        // If nothing matched within 10000 ms, waitFor's result is ignored and null is returned for
        // the caller to assert on.
        return found[0];
    }

    /**
     * Signs Alice's Twitter account (9001, following Bob 9002 and Carol 9003) in to the stand-in,
     * through twitter4j's own settings; call before PMAddActivity is first used.
     */
    public static void twitterSignIn(PeeeMServer server) {
        // twitter4j reads its REST base URL and OAuth keys from these system properties.
        System.setProperty("twitter4j.restBaseURL", Social.TWITTER_BASE);
        System.setProperty("twitter4j.oauth.consumerKey", "peeem-app");
        System.setProperty("twitter4j.oauth.consumerSecret", "peeem-app-secret");
        System.setProperty("twitter4j.oauth.accessToken", "tw-alice");
        System.setProperty("twitter4j.oauth.accessTokenSecret", "tw-alice-secret");
        Social social = Social.of(server);
        // Users 9002 and 9003 are made first; the last two arguments of 9001 list them as the
        // users it follows.
        social.twitterUser(9002, "bobbird", "Bob Bird", null);
        social.twitterUser(9003, "carolbird", "Carol Bird", null);
        social.twitterUser(9001, "alicebird", "Alice Bird", "tw-alice", 9002, 9003);
    }
}
