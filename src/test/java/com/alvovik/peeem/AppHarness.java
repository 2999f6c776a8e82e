/*
 * Drives the app end to end in Robolectric tests against an in-process server. Tests start the
 * server once through server(), make accounts and friendships on it directly or through
 * PeeeMClient connections, then log the app in through its real screens and open chats or request
 * lists by clicking, as a user would. Every wait goes through waitFor, which idles the main looper
 * and sleeps 50 ms in turn, so the app's callbacks run on the test thread between checks. The
 * static server and service fields are shared by all tests in a process. Helpers that read the
 * server field directly, such as endSession, sent and pmid, need server() to have run first.
 */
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
import com.alvovik.peeem.service.Communication2;
import com.alvovik.peeem.service.PeeeMService;
import com.alvovik.peeem.ui.add.PMViewRequests;
import com.alvovik.peeem.ui.login.Credentials;
import com.alvovik.peeem.ui.login.ProfileChange;
import com.alvovik.peeem.ui.secondary.ChatView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Test helper: the replacement server in-process, the app's service started as Robolectric
 * allows it (PeeeM.startService() only records the intent there), and a wait that idles the main
 * looper, where Communication2 and AsyncTasks post their results.
 */
public final class AppHarness {
    /**
     * Created by the first successful server() call and kept for the rest of the process.
     */
    private static PeeeMServer server;
    /**
     * Set by startService; serviceStopped destroys it.
     */
    private static ServiceController<PeeeMService> service;

    /** The in-process server; null when one started on its own already holds the ports. */
    public static synchronized PeeeMServer server() throws Exception {
        if (server == null) {
            // A BindException means the ports are already taken; the field stays null, so each
            // later call tries to start the server again.
            try {
                server = PeeeMServer.start();
            } catch (java.net.BindException e) {
                return null;
            }
        }
        return server;
    }

    /** Starts PeeeMService and tells Communication2 that the network is up. */
    @SuppressWarnings("unchecked")
    public static void startService() throws Exception {
        // The extra is the network info the connectivity service reports, so the broadcast
        // describes the current state.
        ConnectivityManager cm = (ConnectivityManager) PeeeM.getAppContext().getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE);
        Intent up = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        up.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo());
        // As on a device whose network was up before the app started: the intent is only sticky,
        // for Communication2's registrations, and no receiver hears of a change (the manifest's
        // InternetChangeReceiver would test the connection before LGD, forcing a reconnect 5 s later).
        java.lang.reflect.Field sticky = ShadowInstrumentation.class.getDeclaredField("stickyIntents");
        sticky.setAccessible(true);
        ((java.util.Map<String, Intent>) sticky.get(Shadow.extract(ShadowInstrumentation.getInstrumentation())))
                .put(up.getAction(), up);
        // Must come after the sticky intent is in place so the service's registrations find it;
        // startCommand passes flags 0 and start id 1.
        service = Robolectric.buildService(PeeeMService.class).create().startCommand(0, 1);
    }

    /** Makes an account on the server, with a display name, as another device of that user would. */
    public static void account(String login, String password, String name) throws Exception {
        // Makes sure the server runs before any client talks to it; the returned value is not
        // needed here.
        server();
        // Signs the account up through the gateway; a session then sends the STP frame with the
        // name and waits up to 5 s for CCC before closing.
        PeeeMClient.gateway("SIG", login, password);
        PeeeMClient c = PeeeMClient.connect(login, password);
        c.send("STP" + Frame.s(2, name) + "\n");
        c.next("CCC", 5000);
        c.close();
    }

    /**
     * Signs another user up, names him and makes him and the user friends both ways; returns his
     * client, connected (one connection, so its ack ids stay fresh on the server).
     */
    public static PeeeMClient friend(String login, String name, String userLogin) throws Exception {
        // The password is always the login plus "-pw"; unlike account, this leaves the connection
        // open and returns it.
        PeeeMClient.gateway("SIG", login, login + "-pw");
        PeeeMClient c = PeeeMClient.connect(login, login + "-pw");
        c.send("STP" + Frame.s(2, name) + "\n");
        c.next("CCC", 5000);
        // Both directions are written on the server directly, with no request or acceptance frames
        // exchanged.
        server().addContact(userLogin, login, "Friends");
        server().addContact(login, userLogin, "Friends");
        return c;
    }

    /**
     * The user's first log-in, as the user does it: Credentials, ProfileChange (whose Continue
     * loads the contact list), then MainActivity, returned once it shows; the service runs.
     */
    public static MainActivity logIn(String login, String password) throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        Activity credentials = Robolectric.buildActivity(Credentials.class).setup().get();
        ((TextView) credentials.findViewById(R.id.email)).setText(login);
        ((TextView) credentials.findViewById(R.id.password)).setText(password);
        credentials.findViewById(R.id.cred_login).performClick();
        // ProfileChange is then built with the intent Credentials started, so its extras arrive as
        // they would on a device.
        Intent toProfile = nextStarted(credentials, 20000);
        // Started between the two screens; the check below then waits until PMMyself holds a
        // non-zero pmid.
        startService();
        Activity profile = Robolectric.buildActivity(ProfileChange.class, toProfile).setup().get();
        // A pmid of 0 counts as no session; after 20 s the test fails.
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

    /**
     * Ends the app's session as a logout elsewhere does (password cleared, then disconnect) and
     * waits until the server has let it go. Communication2 is one per process, so a test class
     * whose tests log in ends each with this: the next test gets no EXT from a session of the last.
     */
    public static void endSession() throws Exception {
        // Read first because the wait below asks the server about this login.
        final String login = PMMyself.getInstance().getLogin();
        PMMyself.getInstance().setPassword("");
        Communication2.getInstance().disconnect();
        if (!waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !server.online(login);
            }
        }, 10000)) {
            throw new AssertionError("the app's session is still open");
        }
    }

    /** Destroys the service if the app asked to stop it (Robolectric only records the request). */
    public static boolean serviceStopped() {
        // getNextStoppedService consumes the recorded stop request, so a second call returns false
        // unless the app asks to stop again.
        if (shadowOf((android.app.Application) PeeeM.getAppContext()).getNextStoppedService() == null) {
            return false;
        }
        service.destroy();
        return true;
    }

    /** Idles the main looper until the condition holds; false after timeoutMs. */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // Each round idles, checks, then sleeps 50 ms, so a 10000 ms timeout allows roughly 200
        // checks; a timeout of zero or less returns false without checking.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs every message already posted to the main looper, so the app's callbacks land
            // before the condition is read.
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
        // A one-element array lets the anonymous Callable hand its result out, since captured
        // locals must be final.
        final Frame[] found = new Frame[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // waitFor supplies the real timeout and the looper idling; the server is asked
                // with 0 on each round.
                found[0] = server.waitFrame(login, code, prefix, 0);
                return found[0] != null;
            }
        }, timeoutMs);
        return found[0];
    }

    /** Whether a TextView under the view shows the text. */
    public static boolean shows(android.view.View view, String text) {
        // Depth-first search: a TextView, a Button included, matches only on exactly equal text,
        // and a group matches as soon as any child does.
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

    /** Waits until the app starts an activity of that class, passing over others; its intent, or null. */
    public static Intent started(final Class<?> cls, long timeoutMs) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent i;
                // Drains the recorded starts in order; starts of other classes are consumed here
                // and lost to later calls.
                while ((i = shadowOf((android.app.Application) PeeeM.getAppContext()).getNextStartedActivity()) != null) {
                    if (cls.getName().equals(i.getComponent().getClassName())) {
                        found[0] = i;
                        return true;
                    }
                }
                return false;
            }
        }, timeoutMs);
        return found[0];
    }

    /** Waits for the activity to start another one and returns that intent, or null. */
    public static Intent nextStarted(final Activity activity, long timeoutMs) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Takes the first recorded start, whatever its class, whereas started skips starts
                // of other classes.
                found[0] = shadowOf(activity).getNextStartedActivity();
                return found[0] != null;
            }
        }, timeoutMs);
        return found[0];
    }

    /** The next frame of that code the client gets, idling the main looper meanwhile; null after timeoutMs. */
    public static Frame next(final PeeeMClient client, final String code, long timeoutMs) throws Exception {
        final Frame[] found = new Frame[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls the client with 0 and leaves the waiting to waitFor, so the main looper
                // keeps running in between.
                found[0] = client.next(code, 0);
                return found[0] != null;
            }
        }, timeoutMs);
        return found[0];
    }

    /** Runs the work on its own thread (a peer's UDP side), idling the main looper till it ends; null after timeoutMs. */
    public static <T> T meanwhile(Callable<T> work, long timeoutMs) throws Exception {
        // The peer runs off the main thread, so the app, which advances only while the looper is
        // idled, can answer it meanwhile.
        final java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<T>(work);
        new Thread(task, "peeem-test-peer").start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return task.isDone();
            }
        }, timeoutMs);
        // A task still running after the timeout yields null and is left running; an exception
        // thrown by the work comes out of get() as an ExecutionException.
        return task.isDone() ? task.get() : null;
    }

    /** Makes the account name@mail.example (password name-pw, shown as Name); returns its pmid. */
    public static long user(String name) throws Exception {
        account(name + "@mail.example", name + "-pw", Character.toUpperCase(name.charAt(0)) + name.substring(1));
        return server().account(name + "@mail.example").pmid;
    }

    /** The other side of a user(name), connected. */
    public static PeeeMClient client(String name) throws Exception {
        // Pairs with user(name): same login and the bare name plus "-pw" as password, unlike
        // connect(name).
        return PeeeMClient.connect(name + "@mail.example", name + "-pw");
    }

    /** The client makes a group with the members (GRC); returns the id that the server gave it. */
    public static long group(PeeeMClient creator, String name, long... members) throws Exception {
        // The name length and the member count each go through Frame.pad(…, 3) and are each
        // followed by their data, with every member as a Frame.hex pmid.
        StringBuilder grc = new StringBuilder("GRC").append(Frame.pad(name.length(), 3)).append(name)
                .append(Frame.pad(members.length, 3));
        for (long m : members) {
            grc.append(Frame.hex(m));
        }
        creator.send(grc.append('\n').toString());
        // Waits up to 5 s for the GRC reply and reads the new id from it with hex().
        return creator.next("GRC", 5000).hex();
    }

    /** Makes two user(name)s friends both ways, before the app logs in. */
    public static void friends(String name, String other) throws Exception {
        // Like friend, this writes both contacts on the server directly, but it opens no
        // connection.
        server().addContact(name + "@mail.example", other + "@mail.example", "Friends");
        server().addContact(other + "@mail.example", name + "@mail.example", "Friends");
    }

    /** Answers the dialog shown last: fills its text field (if it has one), clicks the button. */
    public static void answer(String text, int button) {
        // Only the most recent dialog is answered; a TextView custom view, an EditText included,
        // gets the text, and any other view is left alone.
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.view.View input = shadowOf(d).getView();
        if (input instanceof TextView) {
            ((TextView) input).setText(text);
        }
        d.getButton(button).performClick();
        // Idling runs whatever the button's handler posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A condition: the view of that id in the activity shows the text. */
    public static Callable<Boolean> showing(final Activity activity, final int id, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return shows(activity.findViewById(id), text);
            }
        };
    }

    /** Clicks the list row that shows the text, as a tap does; false if no row shows it. */
    public static boolean clickRow(android.widget.AbsListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                // Child indices count from the first visible row, e.g. child 2 with first visible
                // position 3 is adapter position 5; only children that are laid out are searched.
                int pos = list.getFirstVisiblePosition() + i;
                return list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
            }
        }
        return false;
    }

    /**
     * Logs in as Alice, with the named users (login: lower-case name + "@mail.example", password:
     * login + "-pw") as her contacts and she as theirs, as after ADD/AOK.
     */
    public static MainActivity logInAliceWith(String... names) throws Exception {
        account(login("Alice"), login("Alice") + "-pw", "Alice");
        for (String name : names) {
            account(login(name), login(name) + "-pw", name);
            server.addContact(login("Alice"), login(name), "Friends");
            server.addContact(login(name), login("Alice"), "Friends");
        }
        return logIn(login("Alice"), login("Alice") + "-pw");
    }

    public static String login(String name) {
        return name.toLowerCase() + "@mail.example";
    }

    /** The pmid of a user made by logInAliceWith. */
    public static long pmid(String name) {
        // Reads the static field directly, so the server must already be running.
        return server.account(login(name)).pmid;
    }

    /** Alice's chat with a contact, opened as the contact list's chat button opens it. */
    public static com.alvovik.peeem.ui.secondary.ChatView openChat(String name) {
        // Builds ChatView straight from an intent that carries the contact's pmid as _id; unlike
        // openChat(MainActivity, String), nothing on the contact list is clicked.
        return Robolectric.buildActivity(com.alvovik.peeem.ui.secondary.ChatView.class,
                new Intent(PeeeM.getAppContext(), com.alvovik.peeem.ui.secondary.ChatView.class)
                        .putExtra("_id", pmid(name))).setup().get();
    }

    /** A contact's own connection, the other side of Alice's chats. */
    public static PeeeMClient connect(String name) throws Exception {
        return PeeeMClient.connect(login(name), login(name) + "-pw");
    }

    /** The client writes a text to Alice (an MGA with that adler, 8 hex digits) and waits for her app's ACK. */
    public static void writeToAlice(PeeeMClient from, String adler, String text) throws Exception {
        // got fails the test unless an ACK reaches this client within 10 s.
        from.send("MGA001" + Frame.hex(pmid("Alice")) + adler + Frame.s(4, text) + "\n");
        got(from, "ACK");
    }

    /** Idles the main looper until the app of login has sent that frame (body after the code starts with prefix). */
    public static Frame sent(final String login, final String code, final String prefix) throws Exception {
        // Returns null, without failing the test, if nothing came within 10 s.
        return sent(login, code, prefix, 10000);
    }

    /** Idles the main looper until the client has received a frame with that code, taken and returned. */
    public static Frame got(final PeeeMClient client, final String code) throws Exception {
        final Frame[] f = new Frame[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                f[0] = client.next(code, 0);
                return f[0] != null;
            }
        }, 10000);
        // Unlike next, a missing frame fails the test instead of returning null.
        if (f[0] == null) {
            throw new AssertionError("no " + code + " came");
        }
        return f[0];
    }

    /** Waits until a view under the activity shows the text. */
    public static boolean waitShows(final Activity activity, final String text) throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Searches from the decor view, which covers the activity's whole window.
                return shows(activity.getWindow().getDecorView(), text);
            }
        }, 10000);
    }

    /**
     * The row (an item of a list, else the parent) of the view with that id showing the text, or
     * null.
     */
    public static android.view.View row(android.view.View view, int id, String text) {
        // Matches a TextView by id and exact text, then climbs to the view directly under an
        // AdapterView, e.g. a bubble inside a ListView row returns that row.
        if (view.getId() == id && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            android.view.View row = view;
            while (row.getParent() instanceof android.view.View && !(row.getParent() instanceof android.widget.AdapterView)) {
                row = (android.view.View) row.getParent();
            }
            // With no AdapterView above, the climb ended at the root, so the text view's parent is
            // returned instead.
            return row.getParent() instanceof android.widget.AdapterView ? row : (android.view.View) view.getParent();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View r = row(group.getChildAt(i), id, text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Waits until the bubble (R.id.msg) showing the text has the tick (R.id.ack); fails after 10 s. */
    public static void waitAck(final Activity activity, final String text, final String tick) throws Exception {
        final String[] seen = new String[1];
        if (!waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Looks the row up again each round because list rows are rebuilt; seen keeps the
                // last tick for the failure message.
                android.view.View r = row(activity.getWindow().getDecorView(), R.id.msg, text);
                seen[0] = r == null ? null : ((TextView) r.findViewById(R.id.ack)).getText().toString();
                return tick.equals(seen[0]);
            }
        }, 10000)) {
            throw new AssertionError("tick of \"" + text + "\": " + seen[0] + ", not " + tick);
        }
    }

    /** Opens the chat with a contact as the user does, with the chat button of its row in the main screen. */
    public static ActivityController<ChatView> openChat(final MainActivity main, final String name) throws Exception {
        final android.view.View[] row = new android.view.View[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Walks every view; a chat button matches when its grandparent shows the name, and
                // the last match wins.
                for (android.view.View v : views(main.getWindow().getDecorView(), android.view.View.class)) {
                    if (v.getId() == R.id.chat && shows((android.view.View) v.getParent().getParent(), name)) {
                        row[0] = v;
                    }
                }
                return row[0] != null;
            }
        }, 10000);
        row[0].performClick();
        Intent chat = nextStarted(main, 5000);
        if (chat == null) {
            throw new AssertionError("no chat with " + name);
        }
        ActivityController<ChatView> controller = Robolectric.buildActivity(ChatView.class, chat).setup();
        // The chat window is marked visible at once, so views that check window visibility behave
        // as they would on screen.
        showWindow(controller.get(), true);
        return controller;
    }

    /**
     * Tells the activity's window that it is shown or hidden, as the window manager does (Robolectric's
     * window session never reports the app visible, so views get no window visibility VISIBLE).
     */
    public static void showWindow(Activity activity, boolean shown) throws Exception {
        // dispatchAppVisibility is looked up by reflection on the root's runtime class; idling
        // afterwards runs anything it posted.
        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        root.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(root, shown);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every view of the type under the view, itself included, in tree order. */
    public static <T extends android.view.View> java.util.List<T> views(android.view.View view, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** One request to the sticker API for a user, as the user's other device makes it; returns the body. */
    public static String stickerApi(String method, String login, String path, String json) throws Exception {
        // The account's pmid, through Frame.hex, forms the user segment of the URL, and path is
        // appended exactly as given.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "https://stickersapi.example/api/www.chatapp.example/users/"
                + Frame.hex(server().account(login).pmid) + path).openConnection();
        c.setRequestMethod(method);
        // A null json sends no body; with a body, setDoOutput must be set before the output stream
        // is opened.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(Frame.UTF8));
        }
        // The "\A" delimiter makes Scanner return the whole stream as one token, and an empty body
        // yields "" instead of failing on next(); an HTTP error status throws from getInputStream.
        java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return in.hasNext() ? in.next() : "";
    }

    /** Idles the main looper until the other user gets a frame with that code; null after 10 s. */
    public static Frame next(final PeeeMClient other, final String code) throws Exception {
        return next(other, code, 10000);
    }

    public static String hex(String login) throws Exception {
        // The pmid in the hex form that frames carry.
        return Frame.hex(server().account(login).pmid);
    }

    /** pmid, mode, name and status text as ADD and AOK carry them. */
    public static String nfo(String login) throws Exception {
        Account a = server().account(login);
        return Frame.hex(a.pmid) + a.mode + Frame.s(2, a.name) + Frame.s(3, a.ss);
    }

    /** Opens the "Friend requests" row of the contact list, then the given tab. */
    public static ListView requests(MainActivity main, int tab) throws Exception {
        // Each call builds a new PMViewRequests from the intent MainActivity started; tab is the
        // id of the view clicked as the tab.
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
                // Measuring and laying the list out in a fixed 480 by 800 box each round makes the
                // ListView create child rows for its current data.
                list.measure(0, 0);
                list.layout(0, 0, 480, 800);
                for (int i = 0; i < list.getChildCount(); i++) {
                    // When several rows show the name, the last one wins.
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
        // row already fails the test if no row shows the name.
        row(list, name).findViewById(id).performClick();
    }

    /** The other user sends a request without an ack id (a reconnected client restarts its ids) and takes the reply. */
    public static String ask(PeeeMClient c, String code) throws Exception {
        // Frame.NO_ACK sends the request outside the ack-id sequence; the reply with the same code
        // is awaited for up to 5 s and returned as text.
        c.send(Frame.NO_ACK, code + "\n");
        return c.next(code, 5000).toString();
    }
}
