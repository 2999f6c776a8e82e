/*
 * Shows one contact's profile: avatar, nickname, status icon and text, category name and hex pmid.
 * It offers actions to copy the pmid, open a chat, pick a category or delete the contact. onCreate
 * only builds views and listeners. The contact is read in onResume through setUserData, which also
 * sets the pmid field that every listener uses, so the data is re-read each time the screen comes
 * back to the front. onResume and onPause add and remove this activity in PeeeM's registry.
 */
package com.alvovik.peeem.ui.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.db.structure.PMSQLCategory;
import com.alvovik.peeem.db.structure.PMSQLContact;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.tools.PMActivity;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.ui.secondary.ChatView;
import com.alvovik.peeem.ui.secondary.PMCategoryChooser;
import com.alvovik.peeem.util.Util;

import java.io.File;

/**
 * Contact view
 */
public class PMProfile extends PMActivity {

    private TextView lblPmid;
    private TextView lblUserName;
    private TextView lblStatus;
    private TextView lblCategory;
    private ImageView profileImage;
    private LinearLayout openConversation;
    private LinearLayout deleteContact;
    private LinearLayout categorySelect;
    private Button btnCopyPmid;
    private ImageView userAck;
    /**
     * Read in setUserData and passed to ChatView along with pmid.
     */
    private String nickName;
    /**
     * Set from the "pmid" extra in setUserData during onResume and read by every click listener
     * and by copyText.
     */
    private long pmid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_profile_view);
        setUpView();
    }

    private void setUpView() {
        lblUserName = (TextView) findViewById(R.id.user_name);
        lblCategory = (TextView) findViewById(R.id.user_category);
        lblStatus = (TextView) findViewById(R.id.user_status);
        lblPmid = (TextView) findViewById(R.id.user_pmid);
        btnCopyPmid = (Button) findViewById(R.id.btn_copy);
        profileImage = (ImageView) findViewById(R.id.user_image);
        userAck = (ImageView) findViewById(R.id.ack);
        categorySelect = (LinearLayout) findViewById(R.id.user_category_select);
        categorySelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PMProfile.this,
                        PMCategoryChooser.class);
                Bundle b = new Bundle();
                // The category chooser receives the contact's pmid under the key "_id".
                b.putLong("_id", pmid);
                intent.putExtras(b);
                startActivity(intent);
            }
        });
        btnCopyPmid.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                copyText();
            }
        });
        openConversation = (LinearLayout) findViewById(R.id.btn_open_conversation);
        openConversation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PMProfile.this, ChatView.class);
                Bundle b = new Bundle();
                b.putLong("_id", pmid);
                b.putString("nickname", nickName);
                intent.putExtras(b);
                startActivity(intent);
            }
        });
        deleteContact = (LinearLayout) findViewById(R.id.delete_contact);
        deleteContact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(PMProfile.this)
                        .setTitle(
                                Util.getString(R.string.pm_delete_contact,
                                        getBaseContext()))
                        .setMessage(
                                Util.getString(R.string.pm_sure,
                                        getBaseContext()))
                        .setPositiveButton(
                                Util.getString(R.string.pm_yes,
                                        getBaseContext()),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Removes the contact and its notifications locally,
                                        // closes the screen, sends RMU for the pmid, then deletes
                                        // the same hex-named folder under PeeeM that deleting a
                                        // conversation removes.
                                        PMSQLHandler.getInstance()
                                                .deleteUser(pmid);
                                        PMSQLHandler.getInstance()
                                                .deleteUserNotification(pmid);
                                        // finish only schedules the close, so the steps after it
                                        // still run in this handler.
                                        finish();
                                        PMOutProtocol.RMU(pmid);
                                        String path = Environment
                                                .getExternalStorageDirectory()
                                                + "/PeeeM/"
                                                + PMTools
                                                .toHexString(pmid);
                                        File folder = new File(path);
                                        Util.DeleteRecursive(folder);

                                    }
                                })
                        .setNegativeButton(
                                Util.getString(R.string.pm_no, getBaseContext()),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // do nothing
                                    }
                                }).show();
            }
        });
    }

    private void setUserData() {
        // The starting intent must carry extras with a "pmid" long. Every later query and action
        // keys on it.
        pmid = getIntent().getExtras().getLong("pmid");
        Cursor user = getBaseContext().getContentResolver().query(
                PMSQLContact.CONTENT_URI, null,
                "_id= ?", new String[]{"" + pmid},
                null);
        // The contact's category_id selects the category row whose name fills lblCategory.
        Cursor categoryCursor = getBaseContext().getContentResolver().query(
                PMSQLCategory.CONTENT_URI, null,
                "_id= ?",
                new String[]{""
                        + user.getInt(user
                        .getColumnIndex("category_id"))},
                null);
        nickName = user.getString(user
                .getColumnIndex("nickname"));
        Bitmap mCurrentIcon = PMTools.getRoundedCornerBitmap(PMTools
                .getIconForPMiD(pmid, null, profileImage), 10);
        // The integer status column is mapped to an icon by getImageForMode, while stringStatus
        // supplies the text shown below.
        userAck.setImageResource(PMTools.getImageForMode(user.getInt(user
                .getColumnIndex("status"))));
        profileImage.setImageBitmap(mCurrentIcon);
        // Shown in hex, the same form used for the clipboard text and the per-contact folder name.
        lblPmid.setText("" + PMTools.toHexString(pmid));
        lblUserName.setText(user.getString(user
                .getColumnIndex("nickname")));
        lblStatus.setText(user.getString(user
                .getColumnIndex("stringStatus")));
        lblCategory.setText(categoryCursor.getString(categoryCursor
                .getColumnIndex("name")));
        // Both cursors are closed once read. setUserData runs on every onResume, so each call
        // opens fresh ones.
        user.close();
        categoryCursor.close();
    }

    @SuppressLint("NewApi")
    public void copyText() {
        // Puts the hex pmid on the clipboard under the label "pmid" and confirms with a toast.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        @SuppressWarnings("deprecation")
        ClipData clip = ClipData.newPlainText("pmid", ""
                + PMTools.toHexString(pmid));
        clipboard.setPrimaryClip(clip);
        PMTools.showToastMessage(PeeeM.getAppContext(),
                R.string.pmid_has_copied);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUserData();
        // Registered with PeeeM under its class while resumed. onPause removes the entry, so it is
        // present only between the two calls.
        PeeeM.addActivity(PMProfile.class, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PeeeM.removeActivity(PMProfile.class);
    }
}
