package com.alvovik.peeem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.service.PeeeMService;
import com.alvovik.peeem.ui.login.Credentials;
import com.alvovik.peeem.ui.login.ProfileChange;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * Test helper: the replacement server in-process, the app's service started as Robolectric
 * allows it (PeeeM.startService() only records the intent there), and a wait that idles the main
 * looper, where Communication2 and AsyncTasks post their results.
 */
public final class AppHarness {
    private static PeeeMServer server;

    /** The in-process server; null when one started on its own already holds the ports. */
    public static synchronized PeeeMServer server() throws Exception {
        if (server == null) {
            try {
                server = PeeeMServer.start();
            } catch (java.net.BindException e) {
                return null;
            }
        }
        return server;
    }

    /** Starts PeeeMService and tells Communication2 that the network is up. */
    public static void startService() {
        Robolectric.buildService(PeeeMService.class).create().startCommand(0, 1);
        ConnectivityManager cm = (ConnectivityManager) PeeeM.getAppContext().getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE);
        Intent up = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        up.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo());
        PeeeM.getAppContext().sendStickyBroadcast(up);
    }

    /** Makes an account on the server, with a display name, as another device of that user would. */
    public static void account(String login, String password, String name) throws Exception {
        server();
        PeeeMClient.gateway("SIG", login, password);
        PeeeMClient c = PeeeMClient.connect(login, password);
        c.send("STP" + Frame.s(2, name) + "\n");
        c.next("CCC", 5000);
        c.close();
    }

    /**
     * The user's first log-in, as the user does it: Credentials, ProfileChange (whose Continue
     * loads the contact list), then MainActivity, returned once it shows; the service runs.
     */
    public static MainActivity logIn(String login, String password) throws Exception {
        Activity credentials = Robolectric.buildActivity(Credentials.class).setup().get();
        ((TextView) credentials.findViewById(R.id.email)).setText(login);
        ((TextView) credentials.findViewById(R.id.password)).setText(password);
        credentials.findViewById(R.id.cred_login).performClick();
        Intent toProfile = nextStarted(credentials, 20000);
        startService();
        Activity profile = Robolectric.buildActivity(ProfileChange.class, toProfile).setup().get();
        if (!waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PMMyself.getInstance().getPmid() != 0;
            }
        }, 20000)) {
            throw new AssertionError("no session");
        }
        profile.findViewById(R.id.login).performClick();
        Intent toMain = nextStarted(profile, 20000);
        if (toMain == null) {
            throw new AssertionError("ProfileChange did not open the main screen");
        }
        return Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
    }

    /** Idles the main looper until the condition holds; false after timeoutMs. */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Whether a TextView under the view shows the text. */
    public static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView) {
            return text.equals(((android.widget.TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The list views under the view, depth first (a pager's tabs in order). */
    public static java.util.List<android.widget.ListView> listViews(android.view.View view) {
        java.util.List<android.widget.ListView> found = new java.util.ArrayList<android.widget.ListView>();
        if (view instanceof android.widget.ListView) {
            found.add((android.widget.ListView) view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(listViews(group.getChildAt(i)));
            }
        }
        return found;
    }

    /** Like server.waitFrame, idling the main looper meanwhile (where replies reach the app). */
    public static Frame sent(final PeeeMServer server, final String login, final String code, final String prefix)
            throws Exception {
        final Frame[] found = new Frame[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                found[0] = server.waitFrame(login, code, prefix, 1);
                return found[0] != null;
            }
        }, 10000);
        return found[0];
    }

    /**
     * Signs Alice's Twitter account (9001, following Bob 9002 and Carol 9003) in to the stand-in,
     * through twitter4j's own settings; call before PMAddActivity is first used.
     */
    public static void twitterSignIn(PeeeMServer server) {
        System.setProperty("twitter4j.restBaseURL", com.alvovik.peeem.server.Social.TWITTER_BASE);
        System.setProperty("twitter4j.oauth.consumerKey", "peeem-app");
        System.setProperty("twitter4j.oauth.consumerSecret", "peeem-app-secret");
        System.setProperty("twitter4j.oauth.accessToken", "tw-alice");
        System.setProperty("twitter4j.oauth.accessTokenSecret", "tw-alice-secret");
        com.alvovik.peeem.server.Social social = com.alvovik.peeem.server.Social.of(server);
        social.twitterUser(9002, "bobbird", "Bob Bird", null);
        social.twitterUser(9003, "carolbird", "Carol Bird", null);
        social.twitterUser(9001, "alicebird", "Alice Bird", "tw-alice", 9002, 9003);
    }

    /** Taps the row of a list, then the positive button of the dialog it opens. */
    public static void tapAndConfirm(android.widget.ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and returns that intent, or null. */
    public static Intent nextStarted(final Activity activity, long timeoutMs) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = shadowOf(activity).getNextStartedActivity();
                return found[0] != null;
            }
        }, timeoutMs);
        return found[0];
    }
}
