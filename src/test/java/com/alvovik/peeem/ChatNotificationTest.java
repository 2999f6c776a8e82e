/*
 * Checks how an incoming message reaches a user who has left the app. While no activity is in
 * front, Bob's message posts one notification titled with his name and showing the text; a later
 * contact request from Carol adds a second. Tapping the first goes through MainActivity, which
 * clears all notifications, opens Bob's chat and makes the app send RED for the message. Once an
 * activity is in front again, a message posts nothing and only vibrates for 300 ms, as the vibrate
 * preference asks.
 */
package com.alvovik.peeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.ui.secondary.ChatView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ChatNotificationTest {

    @Test
    public void messageInBackgroundPostsNotificationWhoseTapOpensTheChat() throws Exception {
        MainActivity main = AppHarness.logInAliceWith("Bob");
        // The user leaves the app: no activity of it is in front.
        new android.app.Instrumentation().callActivityOnPause(main);
        // The shadow lets the test read every notification the app has posted.
        final ShadowNotificationManager notifications = shadowOf((NotificationManager)
                PeeeM.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE));

        PeeeMClient b = AppHarness.connect("Bob");
        // The id given here is what the later RED frame must end with.
        AppHarness.writeToAlice(b, "00000b01", "are you there?");
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Bob", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals("are you there?", shadowOf(posted.get(0)).getContentText().toString());

        // A contact request from Carol comes after it; the message's own notification still leads to the chat.
        AppHarness.account(AppHarness.login("Carol"), AppHarness.login("Carol") + "-pw", "Carol");
        PeeeMClient c = AppHarness.connect("Carol");
        c.send(Frame.NO_ACK, "ADD" + AppHarness.hex(AppHarness.login("Alice")) + "\n");
        // The request arrives on another thread, so the test polls until the second notification
        // appears.
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notifications.getAllNotifications().size() == 2;
            }
        }, 10000));

        // The tap opens MainActivity, which clears the notifications and opens Bob's chat.
        Intent[] tap = shadowOf(posted.get(0).contentIntent).getSavedIntents();
        // The pending intent can hold several saved intents; the last one is built into
        // MainActivity as the activity the tap opens.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap[tap.length - 1]).setup().get();
        assertEquals(0, notifications.getAllNotifications().size());
        Intent toChat = shadowOf(opened).getNextStartedActivity();
        assertEquals(ChatView.class.getName(), toChat.getComponent().getClassName());
        // The chat is chosen by Bob's pmid passed in the "_id" extra; 0 is the default when the
        // extra is missing.
        assertEquals(AppHarness.pmid("Bob"), toChat.getLongExtra("_id", 0));
        ChatView chat = Robolectric.buildActivity(ChatView.class, toChat).setup().get();
        assertTrue(AppHarness.waitShows(chat, "are you there?"));
        // Showing the message in the chat makes the app send RED naming that message's id.
        assertTrue(AppHarness.got(b, "RED").toString().endsWith("00000b01"));

        // With an activity in front there is no notification, only the vibration the preferences ask for.
        PMMyself.getInstance().setVibrate(true);
        AppHarness.writeToAlice(b, "00000b02", "ok");
        assertEquals(0, notifications.getAllNotifications().size());
        // The vibrator shadow records the duration of the last vibration.
        assertEquals(300, shadowOf((Vibrator) PeeeM.getAppContext().getSystemService(Context.VIBRATOR_SERVICE))
                .getMilliseconds());
        b.close();
        c.close();
    }
}
