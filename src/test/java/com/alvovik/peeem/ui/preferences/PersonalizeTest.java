package com.alvovik.peeem.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.ui.secondary.ChatView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Chat bubble colour, and font and size, chosen in PMPersonalize and used by the chat's bubbles. */
@RunWith(RobolectricTestRunner.class)
public class PersonalizeTest {

    private long rob;

    /** Logs in with a contact and opens PMPreferences, then PMPersonalize's row with that id. */
    private Activity openFromPersonalize(int row, Class<? extends Activity> screen) throws Exception {
        PeeeMServer server = AppHarness.server();
        AppHarness.account("rob@mail.example", "rob-pw", "Rob");
        AppHarness.account("look@mail.example", "look-pw", "Look");
        server.addContact("look@mail.example", "rob@mail.example", "default");
        server.addContact("rob@mail.example", "look@mail.example", "default");
        rob = server.account("rob@mail.example").pmid;
        MainActivity main = AppHarness.logIn("look@mail.example", "look-pw");
        main.findViewById(R.id.btnPreferences).performClick();
        Activity prefs = Robolectric.buildActivity(PMPreferences.class, AppHarness.started(PMPreferences.class, 5000))
                .setup().get();
        prefs.findViewById(R.id.text_user_personalize).performClick();
        Activity personalize = Robolectric.buildActivity(PMPersonalize.class,
                AppHarness.started(PMPersonalize.class, 5000)).setup().get();
        personalize.findViewById(row).performClick();
        return Robolectric.buildActivity(screen, AppHarness.started(screen, 5000)).setup().get();
    }

    /** Opens the chat with Rob as the contact list does, sends a text and returns its bubble. */
    private View sentBubble(String text) throws Exception {
        Intent intent = new Intent().putExtra("_id", rob).putExtra("nickname", "Rob");
        final ChatView chat = Robolectric.buildActivity(ChatView.class, intent).setup().get();
        ((TextView) chat.findViewById(R.id.chatview_message_text)).setText(text);
        chat.findViewById(R.id.chatview_send).performClick();
        final ListView list = (ListView) chat.findViewById(R.id.chatview_message_list);
        assertTrue("no bubble", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                list.measure(0, 0);
                list.layout(0, 0, 480, 4000);
                return list.getChildCount() > 0;
            }
        }, 10000));
        return list.getChildAt(list.getChildCount() - 1);
    }

    @Test
    public void chosenBubbleColourMarksTheChatsBubbles() throws Exception {
        Activity bubbles = openFromPersonalize(R.id.txt_change_bubble, PMCustomizeChatBubble.class);
        ListView list = (ListView) bubbles.findViewById(R.id.customize_chat_bubble_list);
        list.performItemClick(list.getChildAt(1), 1, 1); // Blue
        View bubble = sentBubble("in blue");
        assertEquals(R.drawable.badge_blue,
                shadowOf(bubble.findViewById(R.id.ack).getBackground()).getCreatedFromResId());
    }

    @Test
    public void chosenFontAndSizeShowInTheChatsBubbles() throws Exception {
        Activity font = openFromPersonalize(R.id.txt_change_font, PMCustomizeFont.class);
        ((Spinner) font.findViewById(R.id.spinner1)).setSelection(3); // monospace
        ((Spinner) font.findViewById(R.id.spinner2)).setSelection(5); // 16
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, 300);
        TextView msg = (TextView) sentBubble("in mono").findViewById(R.id.msg);
        assertEquals(16 * msg.getResources().getDisplayMetrics().scaledDensity, msg.getTextSize(), 0.01);
        assertEquals(Typeface.create("monospace", Typeface.NORMAL), msg.getTypeface());
    }
}
