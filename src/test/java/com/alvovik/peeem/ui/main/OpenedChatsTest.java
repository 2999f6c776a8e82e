package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.ui.secondary.ChatView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenedChatsTest {
    private static final String ALICE = "alice@mail.example";

    @Test
    public void oneRowPerContactWithLastMessageAndUnreadBadge_tabCountsThem() throws Exception {
        PeeeMServer server = AppHarness.friends(ALICE, "Alice", "bob@mail.example", "Bob");
        AppHarness.friends(ALICE, "Alice", "carol@mail.example", "Carol");
        final MainActivity main = AppHarness.logIn(ALICE, ALICE + "-pw");
        String alice = Frame.hex(server.account(ALICE).pmid);
        long bob = server.account("bob@mail.example").pmid;
        PeeeMClient b = PeeeMClient.connect("bob@mail.example", "bob@mail.example-pw");
        PeeeMClient c = PeeeMClient.connect("carol@mail.example", "carol@mail.example-pw");
        b.send("MGA001" + alice + "00000b01" + Frame.s(4, "b one") + "\n");
        AppHarness.got(b, "ACK");
        b.send("MGA001" + alice + "00000b02" + Frame.s(4, "b two") + "\n");
        AppHarness.got(b, "ACK");
        c.send("MGA001" + alice + "00000c01" + Frame.s(4, "c one") + "\n");
        AppHarness.got(c, "ACK");

        // The second tab, as the user taps it after logging in (S19: chats, not groups).
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        final ListView list = (ListView) main.findViewById(R.id.openchats_list);
        assertTrue("no row for Bob", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.row(list, R.id.contact_row_name, "Bob") != null
                        && AppHarness.row(list, R.id.contact_row_name, "Carol") != null;
            }
        }, 10000));
        assertEquals("b two 2", detail(list, "Bob"));
        assertEquals("c one 1", detail(list, "Carol"));
        assertEquals("Opened Chats (3)", MainActivity.pager.getAdapter().getPageTitle(1).toString());
        tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(R.drawable.opened_chats_red,
                shadowOf(((ImageView) tabs.getChildAt(1)).getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.btn_groups).performClick();
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.row(list, R.id.contact_row_name, "Bob") == null;
            }
        }, 5000);
        assertNull("groups list shows chats", AppHarness.row(list, R.id.contact_row_name, "Bob"));
        main.findViewById(R.id.btn_users).performClick();
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.row(list, R.id.contact_row_name, "Bob") != null;
            }
        }, 5000));

        View row = AppHarness.row(list, R.id.contact_row_name, "Bob");
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Intent toChat = shadowOf(main).getNextStartedActivity();
        assertNotNull(toChat);
        assertEquals(ChatView.class.getName(), toChat.getComponent().getClassName());
        assertEquals(bob, toChat.getLongExtra("_id", 0));
        b.close();
        c.close();
    }

    /** The last message and the unread badge of a contact's row. */
    private static String detail(ListView list, String name) {
        View row = AppHarness.row(list, R.id.contact_row_name, name);
        return ((TextView) row.findViewById(R.id.contact_row_detail)).getText() + " "
                + ((TextView) row.findViewById(R.id.numUnreadMessage)).getText();
    }
}
