package com.alvovik.peeem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.server.Account;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.service.PeeeMService;
import com.alvovik.peeem.ui.add.PMViewRequests;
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

    /** Idles the main looper until the user's app has sent that frame to the server; null if none came. */
    public static Frame sent(final String login, final String code, final String prefix, long timeoutMs)
            throws Exception {
        final Frame[] found = new Frame[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                found[0] = server.waitFrame(login, code, prefix, 0);
                return found[0] != null;
            }
        }, timeoutMs);
        return found[0];
    }

    /** Idles the main looper until the other user gets a frame with that code; null after 10 s. */
    public static Frame next(final PeeeMClient other, final String code) throws Exception {
        final Frame[] f = new Frame[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (f[0] = other.next(code, 0)) != null;
            }
        }, 10000);
        return f[0];
    }

    public static String hex(String login) throws Exception {
        return Frame.hex(server().account(login).pmid);
    }

    /** pmid, mode, name and status text as ADD and AOK carry them. */
    public static String nfo(String login) throws Exception {
        Account a = server().account(login);
        return Frame.hex(a.pmid) + a.mode + Frame.s(2, a.name) + Frame.s(3, a.ss);
    }

    /** Opens the "Friend requests" row of the contact list, then the given tab. */
    public static ListView requests(MainActivity main, int tab) throws Exception {
        main.findViewById(R.id.row_request_text).performClick();
        Intent open = nextStarted(main, 5000);
        Activity requests = Robolectric.buildActivity(PMViewRequests.class, open).setup().get();
        requests.findViewById(tab).performClick();
        return (ListView) requests.findViewById(R.id.ifrListView);
    }

    /** Waits for the list row that shows the name (laying the list out) and returns it. */
    public static View row(final ListView list, final String name) throws Exception {
        final View[] row = new View[1];
        boolean listed = waitFor(new Callable<Boolean>() {
            public Boolean call() {
                list.measure(0, 0);
                list.layout(0, 0, 480, 800);
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (shows(list.getChildAt(i), name)) {
                        row[0] = list.getChildAt(i);
                    }
                }
                return row[0] != null;
            }
        }, 10000);
        if (!listed) {
            throw new AssertionError(name + " is not listed");
        }
        return row[0];
    }

    /** Clicks the view with that id in the list row that shows the name. */
    public static void clickRow(ListView list, String name, int id) throws Exception {
        row(list, name).findViewById(id).performClick();
    }

    /** The other user sends a request without an ack id (a reconnected client restarts its ids) and takes the reply. */
    public static String ask(PeeeMClient c, String code) throws Exception {
        c.send(Frame.NO_ACK, code + "\n");
        return c.next(code, 5000).toString();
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
