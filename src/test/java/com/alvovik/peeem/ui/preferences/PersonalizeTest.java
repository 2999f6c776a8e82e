/*
 * Checks that choices made in PMPersonalize reach the bubbles of both the chat and the group chat.
 * openFromPersonalize sets up the users, the group, a group message left while the user is away,
 * and a direct message after login. It then walks from the main screen through PMPreferences and
 * PMPersonalize to the chosen screen. It also fills the rob and gid fields that chatWithRob and
 * groupChat read, so it must run first in each test. bubble lays the message list out by hand so
 * its rows exist, and background reads the resource a view's background was made from.
 */
package com.alvovik.peeem.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.ui.group.PMGroupChatView;
import com.alvovik.peeem.ui.secondary.ChatView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Chat bubble colour, and font and size, chosen in PMPersonalize and used by the bubbles of the
 * chat and of the group chat.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalizeTest {

    /**
     * Rob's id, set by openFromPersonalize and used as the chat's _id.
     */
    private long rob;
    /**
     * The group's id, set by openFromPersonalize and used by groupChat.
     */
    private long gid;

    /**
     * Rob writes in the user's group "Look" while the user is away; the user logs in, Rob writes to
     * the user, who opens PMPreferences, then PMPersonalize's row with that id.
     */
    private Activity openFromPersonalize(int row, Class<? extends Activity> screen) throws Exception {
        rob = AppHarness.user("rob");
        long look = AppHarness.user("look");
        AppHarness.friends("look", "rob");
        PeeeMClient robApp = AppHarness.client("rob");
        gid = AppHarness.group(robApp, "Look", look);
        // The group message is sent before the user logs in, so it is waiting in the group chat
        // when that opens.
        robApp.send("GRM" + Frame.hex(gid) + Frame.s(4, "group hi") + "\n");
        // Waits up to 5 s for the server's CCC frame to Rob after the group message.
        robApp.next("CCC", 5000);
        MainActivity main = AppHarness.logIn("look@mail.example", "look-pw");
        robApp.send("MGA001" + Frame.hex(look) + "0000b001" + Frame.s(4, "hi look") + "\n");
        // Waits for the app's ACK of Rob's direct message, so the message is stored before any
        // chat opens.
        AppHarness.sent("look@mail.example", "ACK", Frame.hex(rob) + "0000b001", 10000);
        main.findViewById(R.id.btnPreferences).performClick();
        Activity prefs = Robolectric.buildActivity(PMPreferences.class, AppHarness.started(PMPreferences.class, 5000))
                .setup().get();
        prefs.findViewById(R.id.text_user_personalize).performClick();
        Activity personalize = Robolectric.buildActivity(PMPersonalize.class,
                AppHarness.started(PMPersonalize.class, 5000)).setup().get();
        personalize.findViewById(row).performClick();
        return Robolectric.buildActivity(screen, AppHarness.started(screen, 5000)).setup().get();
    }

    /** The bubble (R.id.msg) of the activity's message list that shows the text, once it shows. */
    private static TextView bubble(final Activity chat, final String text) throws Exception {
        final ListView list = (ListView) chat.findViewById(R.id.chatview_message_list);
        final View[] row = new View[1];
        assertTrue("no bubble " + text, AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The list only creates children when it is measured and laid out; the tall 480 x
                // 4000 layout leaves room for every message.
                list.measure(0, 0);
                list.layout(0, 0, 480, 4000);
                row[0] = AppHarness.row(list, R.id.msg, text);
                return row[0] != null;
            }
        }, 10000));
        return (TextView) row[0].findViewById(R.id.msg);
    }

    /** Opens the chat with Rob as the contact list does and sends a text. */
    private ChatView chatWithRob(String text) {
        Intent intent = new Intent().putExtra("_id", rob).putExtra("nickname", "Rob");
        ChatView chat = Robolectric.buildActivity(ChatView.class, intent).setup().get();
        ((TextView) chat.findViewById(R.id.chatview_message_text)).setText(text);
        chat.findViewById(R.id.chatview_send).performClick();
        return chat;
    }

    private PMGroupChatView groupChat() {
        Intent open = new Intent().putExtra("groupid", gid).putExtra("groupname", "Look");
        return Robolectric.buildActivity(PMGroupChatView.class, open).setup().get();
    }

    private static int background(View v) {
        // Compared against R.drawable ids, so this checks which drawable was chosen, not its
        // pixels.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @After
    public void endSession() throws Exception {
        // Ends the harness session after each test, because each test logs in again.
        AppHarness.endSession();
    }

    @Test
    public void chosenBubbleColourMarksTheChatsBubbles() throws Exception {
        Activity bubbles = openFromPersonalize(R.id.txt_change_bubble, PMCustomizeChatBubble.class);
        ListView list = (ListView) bubbles.findViewById(R.id.customize_chat_bubble_list);
        // Position 1 with id 1 is the Blue entry.
        list.performItemClick(list.getChildAt(1), 1, 1); // Blue
        ChatView chat = chatWithRob("in blue");
        // The chosen colour is checked on three things: Rob's message, the ack badge of the sent
        // message, and the group chat's message.
        assertEquals(R.drawable.outgoing_blue, background(bubble(chat, "hi look")));
        // The ack badge sits next to the bubble, so it is found through the bubble's parent.
        View sent = (View) bubble(chat, "in blue").getParent();
        assertEquals(R.drawable.badge_blue, background(sent.findViewById(R.id.ack)));
        assertEquals(R.drawable.outgoing_blue, background(bubble(groupChat(), "group hi")));
    }

    @Test
    public void chosenFontAndSizeShowInTheChatsBubbles() throws Exception {
        Activity font = openFromPersonalize(R.id.txt_change_font, PMCustomizeFont.class);
        ((Spinner) font.findViewById(R.id.spinner1)).setSelection(3); // monospace
        ((Spinner) font.findViewById(R.id.spinner2)).setSelection(5); // 16
        // A condition that is never true turns this into a 300 ms pause, so the spinner selections
        // are handled before any chat opens.
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, 300);
        // The expected size is 16 sp in pixels; for example, at a scaledDensity of 1.5 it is 24
        // px.
        float px = 16 * font.getResources().getDisplayMetrics().scaledDensity;
        Typeface mono = Typeface.create("monospace", Typeface.NORMAL);
        for (TextView msg : new TextView[] { bubble(chatWithRob("in mono"), "in mono"), bubble(groupChat(), "group hi") }) {
            assertEquals(px, msg.getTextSize(), 0.01);
            assertEquals(mono, msg.getTypeface());
        }
    }
}
