/*
 * Checks that deleting a conversation from the opened-chats list removes only that contact's data:
 * its messages, its folder under external storage and its row. Alice is logged in with Bob and
 * Carol, and each writes her one message so both have an opened chat. A file is placed in Bob's
 * folder before the long-press. Carol's row is checked afterwards to show the deletion is limited
 * to one pmid.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.structure.PMSQLMessage;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeleteConversationTest {
    @Test
    public void longPressDeleteRemovesMessagesFilesAndRow() throws Exception {
        MainActivity main = AppHarness.logInAliceWith("Bob", "Carol");
        long bob = AppHarness.pmid("Bob");
        PeeeMClient b = AppHarness.connect("Bob");
        PeeeMClient c = AppHarness.connect("Carol");
        AppHarness.writeToAlice(b, "00000b01", "b one");
        AppHarness.writeToAlice(c, "00000c01", "c one");
        // The folder path is PeeeM plus the hex form of Bob's pmid under external storage; the
        // empty photo.jpg makes the folder non-empty, so its disappearance shows the contents were
        // removed too.
        File folder = new File(Environment.getExternalStorageDirectory(), "PeeeM/" + Frame.hex(bob));
        folder.mkdirs();
        new FileOutputStream(new File(folder, "photo.jpg")).close();

        final ListView list = OpenedChatsTest.openedChats(main);
        View row = AppHarness.row(list, R.id.contact_row_name, "Bob");
        int position = list.getPositionForView(row);
        // The long-press listener is called directly; the dialog it opens must list the
        // delete-conversation action first.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals(main.getString(R.string.pm_delete_conversation), dialog.getItems()[0].toString());
        dialog.clickOnItem(0);

        // Removal happens asynchronously, so the row's disappearance is polled for up to five
        // seconds before the database and the folder are checked.
        assertTrue("Bob's row stays", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.row(list, R.id.contact_row_name, "Bob") == null;
            }
        }, 5000));
        assertTrue(AppHarness.row(list, R.id.contact_row_name, "Carol") != null);
        Cursor left = main.getContentResolver().query(PMSQLMessage.CONTENT_URI, null, "pmid = ?",
                new String[] { Long.toString(bob) }, null);
        assertEquals(0, left.getCount());
        left.close();
        assertFalse(folder.exists());
        b.close();
        c.close();
    }
}
