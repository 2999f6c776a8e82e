/*
 * Exercises the Files page of the main activity: adding an upload through a file picker and a
 * contact chooser, then the action menus of an upload row and a download row. A finished download
 * from Bob is seeded into the local database, with an empty file where the page expects it. The
 * picker's result is fed back, Bob is chosen, and the P2C offer is awaited on Bob's connection.
 * FilesPage finds rows by file and contact name, and clickRow opens each row's menu, whose item
 * positions the assertions rely on.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.tools.PMTools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FilesListTest {

    /** Clicks a transfer row of the Files page and returns the action menu it opens. */
    private static AlertDialog clickRow(View row) {
        // Casts the row's parent, so this only works for a row that is a direct child of the
        // ExpandableListView.
        ExpandableListView list = (ExpandableListView) row.getParent();
        int position = list.getPositionForView(row);
        // The click goes through the list so its item-click handler opens the menu, which is then
        // read back as the latest alert dialog.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void filesPageAddsAnUploadAndOpensAndDeletesADownload() throws Exception {
        AppHarness.account("alice@mail.example", "alice-pw", "Alice");
        PeeeMClient bob = AppHarness.friend("bob@mail.example", "Bob", "alice@mail.example");
        final MainActivity main = AppHarness.logIn("alice@mail.example", "alice-pw");
        long bobPmid = AppHarness.server().account("bob@mail.example").pmid;
        // A finished download from Bob, as the accepted popup and the receiver leave it.
        PMSQLHandler.getInstance().addSendP2P(bobPmid, "song.mp3", null, 4, 0x33, false);
        // Status and percent are set to the values a finished download carries; percentShown later
        // expects 100 for this row.
        PMSQLHandler.getInstance().setP2Pstatus(bobPmid, 0x33L, 5);
        PMSQLHandler.getInstance().updateP2PPercent(bobPmid, 0x33L, 100);
        // The file sits under PMTools.rootPath in Files with the transfer's name, the path the
        // Open action must view.
        File song = new File(PMTools.rootPath + "Files/song.mp3");
        song.getParentFile().mkdirs();
        new FileOutputStream(song).close();

        // The Files page's add button: pick a file, then Bob in the contact chooser.
        MainActivity.pager.setCurrentItem(2);
        main.findViewById(R.id.btnAddNewFile).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File notes = new File(main.getCacheDir(), "notes.txt");
        FileOutputStream out = new FileOutputStream(notes);
        out.write("minutes".getBytes("UTF-8"));
        out.close();
        // The picker's result carries a file URI to a small cache file, which leads to the contact
        // chooser dialog.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        Dialog chooser = ShadowDialog.getLatestDialog();
        final ListView contacts = (ListView) chooser.findViewById(R.id.conatact_list);
        // The chooser fills asynchronously; exactly one entry is expected, as Bob is Alice's only
        // contact.
        assertTrue("no contact to choose", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return contacts.getAdapter().getCount() == 1;
            }
        }, 10000));
        assertTrue(AppHarness.shows(contacts.getAdapter().getView(0, null, contacts), "Bob"));
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, contacts.getItemIdAtPosition(0));
        // Waits up to fifteen seconds on Bob's connection for the P2C offer that choosing him
        // sends.
        Frame offer = AppHarness.next(bob, "P2C", 15000);
        assertNotNull("no P2C reached Bob", offer);

        // Both groups, each row with its name, contact and percent.
        assertTrue("the upload is not listed", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // An offered but unanswered upload shows 0 percent, while -1 from percentShown
                // means the row is not shown yet.
                return FilesPage.percentShown(main, "notes.txt", "Bob") == 0;
            }
        }, 10000));
        assertEquals(100, FilesPage.percentShown(main, "song.mp3", "Bob"));
        assertTrue(AppHarness.shows(main.getWindow().getDecorView(), "Uploads"));
        assertTrue(AppHarness.shows(main.getWindow().getDecorView(), "Downloads"));

        // The unfinished upload: Retry offers the file to Bob again.
        AlertDialog retry = clickRow(FilesPage.row(main, "notes.txt", "Bob"));
        // Item 1 of the upload's menu is Retry; choosing it must send a second P2C naming the
        // file.
        assertEquals("Retry", retry.getListView().getAdapter().getItem(1).toString());
        shadowOf(retry).clickOnItem(1);
        Frame again = AppHarness.next(bob, "P2C", 15000);
        assertNotNull("Retry sent no P2C", again);
        assertTrue(again.toString().contains("notes.txt"));

        // The finished download: Open views the stored file, Delete drops the row.
        AlertDialog menu = clickRow(FilesPage.row(main, "song.mp3", "Bob"));
        assertEquals("Open", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // Open starts the viewer from the application context, so the intent is read from the
        // application's shadow and must point at the file created above.
        Intent view = shadowOf((Application) PeeeM.getAppContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(song), view.getData());
        // A new menu is opened on the same row to reach its Delete item.
        menu = clickRow(FilesPage.row(main, "song.mp3", "Bob"));
        assertEquals("Delete", menu.getListView().getAdapter().getItem(1).toString());
        shadowOf(menu).clickOnItem(1);
        // Deletion is confirmed by polling until FilesPage.row finds no matching row.
        assertTrue("the deleted row stays", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FilesPage.row(main, "song.mp3", "Bob") == null;
            }
        }, 10000));
        bob.close();
    }
}
