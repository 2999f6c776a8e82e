/*
 * Runs a one-to-one chat screen for the contact whose id arrives in the "_id" extra. Two loaders
 * feed it: the message loader fills MessageListAdapter in date order, and the opened-chats loader
 * rebuilds a strip of other conversations. Observers registered in onResume and removed in onPause
 * catch incoming events for this contact; they update the writing status, send RED receipts and
 * mark rows read while the screen is visible. Outgoing text goes through PMOutProtocol.MGA,
 * stickers through FLS, and images, videos and vocal notes through upload tasks. Videos may first
 * be re-encoded with MediaComposer, and a size threshold chooses between PMFileSender and a plain
 * upload.
 */
package com.alvovik.peeem.ui.secondary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fenravio.library.Fenravio;
import com.fenravio.library.StickerSize;
import com.fenravio.library.api.model.Sticker;
import com.fenravio.ui.packs.PackListActivity;
import com.fenravio.ui.picker.PickerCallback;
import com.fenravio.ui.picker.PickerView;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PMImageViewer;
import com.alvovik.peeem.PMVideoViewer;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.custom_views.PMRoundedCornerImage;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.db.structure.PMSQLContact;
import com.alvovik.peeem.db.structure.PMSQLGroups;
import com.alvovik.peeem.db.structure.PMSQLMessage;
import com.alvovik.peeem.im.options.PMVocalNoteFragment;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.BWR;
import com.alvovik.peeem.service.protocol.ERR;
import com.alvovik.peeem.service.protocol.EWR;
import com.alvovik.peeem.service.protocol.IMG;
import com.alvovik.peeem.service.protocol.MEO;
import com.alvovik.peeem.service.protocol.MGA;
import com.alvovik.peeem.service.protocol.PMConstants;
import com.alvovik.peeem.service.protocol.VDO;
import com.alvovik.peeem.tools.FileTransfer.PMFileSender;
import com.alvovik.peeem.tools.PMEmoKeyboard;
import com.alvovik.peeem.tools.PMEmojiSpannable;
import com.alvovik.peeem.tools.PMFragmentActivity;
import com.alvovik.peeem.tools.PMIMOptionView;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.tools.VOIP.PMVocalNote;
import com.alvovik.peeem.tools.download.PMDownload;
import com.alvovik.peeem.ui.group.PMGroupChatView;
import com.alvovik.peeem.util.Util;
import com.intel.inde.mp.MediaComposer;
import com.intel.inde.mp.MediaFileInfo;
import com.intel.inde.mp.VideoFormat;
import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.android.AudioFormatAndroid;
import com.intel.inde.mp.android.VideoFormatAndroid;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Acts as the loader callback for both loaders, the listener for the notification strip's slide
 * animations, the click listener for the messages button, and the sticker picker's callback, so
 * each of those callbacks has to branch on which loader, animation or view called it.
 */
public class ChatView extends PMFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, Animation.AnimationListener,
        View.OnClickListener, PickerCallback {

    public static final int RESULT_CAPTURE_IMAGE = 1;
    public static final int RESULT_LOAD_IMAGE = 2;
    private static String mTempImagePath = "file://"
            + Environment.getExternalStorageDirectory().getAbsolutePath() + "/PeeeM/temp/" + "temp"
            + ".jpg";
    Context activity;
    LayoutInflater mInflater = null;
    CursorAdapter mAdapter = null;
    /**
     * Built once per instance from the user's own id, then replaced in onCreate by a copy with
     * rounded corners. Outgoing rows show this copy.
     */
    Bitmap mMyIcon = PMTools.getIconForPMiD(PMMyself.getInstance().getPmid(),
            null, null);
    /**
     * Holds the 250x250 thumbnail of the image picked most recently. uploadImage.onPostExecute
     * sends it with IMG once the upload returns.
     */
    Bitmap thumbnail;
    String mCurrentName;
    Long mCurrentPMiD;
    Bitmap mCurrentIcon;
    EditText messageText;
    ImageView mSendButton;
    TextView userName;
    ImageView emojiButton;
    ImageView fenravioButton;
    PMEmoKeyboard emojiFrag;
    PickerView picker;
    PMIMOptionView imOptionView;
    View.OnClickListener showPlus, hidePlus;
    TextView userTypingStatus;
    Cursor mCurrentUserCursor;
    ListView messageList;
    LinearLayout messages;
    ImageView plusMoreOptions;
    LinearLayout slideDown;
    ProgressDialog dialog;
    /**
     * Becomes true when the launching intent carries a "From" extra.
     */
    Boolean fromNotification = false;
    File tempImage;
    ContactObserver mContactObserver;
    Animation animSideDown;
    Animation animSideUp;
    /**
     * The temporary file name returned by PMTools.saveTempImage. It is the upload value, and after
     * a successful upload it is moved to the name the server returns.
     */
    String imgTmpName;
    /**
     * Filesystem path of the video being sent. uploadVideo resolves it from the picked URI, and
     * reportTranscodeDone replaces it with the re-encoded output.
     */
    String videoPath = "";
    /**
     * Raw data string of the picked video intent. The pre-API-18 branch uses a null value to
     * abort, and after re-encoding it holds the same path as videoPath.
     */
    String dataPath = "";
    /**
     * Sender for videos above the size threshold; a new one is created for every large send.
     */
    PMFileSender fs;
    private RelativeLayout chatMessageView;
    PMVocalNote vocalNote;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    private static final int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 300;
    /**
     * Loader id for the opened-chats strip. LOADER_MESSAGE_ID (0) is the conversation itself, and
     * onCreateLoader, onLoadFinished and onLoaderReset all branch on these two ids.
     */
    private final int OPENED_CHATS = 1;
    /**
     * Tracks whether the chat strip is slid down, so the messages button can toggle between the
     * two animations.
     */
    Boolean notificationSlideViewed = false;
    /**
     * Row count of the last opened-chats cursor. The messages button does nothing while it is
     * zero.
     */
    int notificationCount;
    private Uri videoFile;
    static final int LOADER_MESSAGE_ID = 0;
    protected Exception error;
    protected MediaComposer mediaComposer;
    private Button transcodeCancel;
    AlertDialog transcodeDialog;
    protected String srcMediaPath = null;
    protected String dstMediaPath = null;
    MediaFileInfo mediaFileInfo = null;
    protected ProgressBar progressBar;
    protected long duration = 0;
    /**
     * Output frame size for re-encoding. The defaults are overwritten by the preset chosen in
     * showResolutionPop before each run.
     */
    protected int videoWidthOut = 640;
    protected int videoHeightOut = 480;
    /**
     * Input frame size as read by getFileInfo. The values stay at 640x480 if reading the source
     * fails.
     */
    protected int videoWidthIn = 640;
    protected int videoHeightIn = 480;
    protected final String videoMimeType = "video/avc";
    /**
     * Video bitrate handed to the encoder. Each quality preset replaces it, for example 500 for
     * the medium choice.
     */
    protected int videoBitRateInKBytes = 5000;
    protected int videoFrameRate = 30;
    protected int videoIFrameInterval = 1;
    protected final String audioMimeType = "audio/mp4a-latm";
    protected final int audioSampleRate = 48000;
    protected final int audioChannelCount = 2;
    /**
     * 32 * 3072 = 98,304 bits per second, which is 96 when divided by 1024.
     */
    protected final int audioBitRate = 32 * 3072; // 96K
    /**
     * Guards startTranscode against a second concurrent run. stopTranscode, onTranscodeDone and
     * onTranscodeError clear it.
     */
    protected boolean isTranscodeInProgress = false;
    /**
     * Set by stopTranscode. While it is true, reportTranscodeDone dismisses the dialog but sends
     * nothing. uploadVideo resets it before each new video.
     */
    protected boolean transcodeCancelStatus = false;
    protected boolean isTranscodedDone;

    public int user_mode = 0;
    /**
     * The vocal note fragment created by the most recent tap on a vocal note row, before it is
     * placed in fragment_container.
     */
    public PMVocalNoteFragment _currentVocal;

    /**
     * Shows the writing status when a BWR for this contact arrives. The text change is posted with
     * runOnUiThread so the view is touched on the UI thread, whatever thread posts the
     * notification.
     */
    PMNotificationObserver bwr = new PMNotificationObserver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void notification(Object obj) {
            BWR bwr = (BWR) obj;
            // Events for other contacts are ignored, so the status line only ever reflects the
            // open conversation.
            if (bwr.pmid.equals(mCurrentPMiD))
                runOnUiThread(new Runnable() {
                    public void run() {
                        userTypingStatus.setText(Util.getString(R.string.pm_isWritting, ChatView.this));
                    }
                });
        }
    };

    /**
     * Clears the writing status when an EWR for this contact arrives, with the same UI-thread
     * hand-off as bwr.
     */
    PMNotificationObserver ewr = new PMNotificationObserver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void notification(Object obj) {
            EWR ewr = (EWR) obj;
            if (ewr.pmid.equals(mCurrentPMiD)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        userTypingStatus.setText("");
                    }
                });
            }
        }
    };

    /**
     * Registered for MGA, MGT, FLS and FLT. An incoming text or sticker for the open contact
     * clears the writing status, sends a RED receipt for its adler and marks it read locally,
     * because the user is already looking at it.
     */
    PMNotificationObserver mga = new PMNotificationObserver() {
        public void notification(Object obj) {
            MGA mga = (MGA) obj;
            if (mga.pmid.equals(mCurrentPMiD)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        userTypingStatus.setText("");
                    }
                });
                PMOutProtocol.RED(mga.pmid, mga.adler);
                PMSQLHandler.getInstance().readMessage(mga.pmid, mga.adler);
            }
        }
    };

    /**
     * Registered for IMG and IMT. It acknowledges and marks read image messages from the open
     * contact at the moment they arrive.
     */
    PMNotificationObserver img = new PMNotificationObserver() {
        public void notification(Object obj) {
            IMG img = (IMG) obj;
            if (img.pmid.equals(mCurrentPMiD)) {
                PMOutProtocol.RED(img.pmid, img.adler);
                PMSQLHandler.getInstance().readMessage(img.pmid, img.adler);
            }
        }
    };

    /**
     * Registered for VDO and VDT, with the same immediate RED receipt and local read marking for
     * videos.
     */
    PMNotificationObserver video = new PMNotificationObserver() {
        public void notification(Object obj) {
            VDO video = (VDO) obj;
            if (video.pmid.equals(mCurrentPMiD)) {
                PMOutProtocol.RED(video.pmid, video.adler);
                PMSQLHandler.getInstance().readMessage(video.pmid, video.adler);
            }
        }
    };

    /**
     * Registered for MEO and MET, with the same immediate RED receipt and local read marking for
     * vocal notes.
     */
    PMNotificationObserver vocal = new PMNotificationObserver() {
        public void notification(Object obj) {
            MEO vocal = (MEO) obj;
            if (vocal.pmid.equals(mCurrentPMiD)) {
                PMOutProtocol.RED(vocal.pmid, vocal.adler);
                PMSQLHandler.getInstance().readMessage(vocal.pmid, vocal.adler);
            }
        }
    };

    /**
     * Unlike the message observers, this one stays registered from onCreate to onDestroy. Every
     * KEYBOARDUP event hides the sticker picker. The object's string names the panel that opened,
     * and the other panel is hidden, so only one panel stays up.
     */
    PMNotificationObserver keyBoard = new PMNotificationObserver() {
        @Override
        public void notification(Object obj) {

            String stackName = obj.toString();

            //Hide fenravio
            picker.setVisibility(View.GONE);


            if (stackName.equals("PMIMOptionView")) {
                emojiFrag.hide();
            } else {
                imOptionView.hide();
            }

        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The opened-chats query sorts newest first for the strip. The conversation query filters
        // on mCurrentPMiD and sorts oldest first, so the newest message lands at the bottom, where
        // scrollMyListViewToBottom goes. onCreate sets mCurrentPMiD before it starts this loader.
        if (id == OPENED_CHATS)//generating last opened chats
            return new CursorLoader(PeeeM.getAppContext(), PMSQLMessage.OPENED_GROUPED_CHATS_URI, null, null, null,
                    "date DESC");
        else// generating spesific chat
            return new CursorLoader(PeeeM.getAppContext(), PMSQLMessage.CONTENT_URI, null, "pmid = ?",
                    new String[] {Long.toString(mCurrentPMiD)}, "date ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Strip data rebuilds the views directly. Conversation data swaps into the adapter, and
        // changeCursor closes the cursor it replaces.
        if (loader.getId() == OPENED_CHATS) {
            appendNotifications(data);
        } else {
            mAdapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the conversation adapter drops its cursor here. The strip's views were built from
        // row values, so they keep no cursor reference.
        if (loader.getId() != OPENED_CHATS)
            mAdapter.changeCursor(null);
    }

    /**
     * Returns the stored status of the open contact by reading the contact row again on each call.
     */
    public int getUserOnlineMode() {
        PMSQLContact contact = PMSQLHandler.getInstance().getContact(mCurrentPMiD);
        return contact.getStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When there is no connection, every result is dropped with a toast, including media the
        // user already picked or shot, and nothing is uploaded.
        if (!Util.checkInternet(this)) {
            PMTools.showToastMessage(PeeeM.getAppContext(),
                    R.string.pm_internet_not_available);
            return;
        } else {
            // Gallery result: the chosen URI is decoded synchronously, shrunk to a 250x250
            // thumbnail and saved as a temp file under this contact's id. The full bitmap is then
            // recycled because only the file and the thumbnail are needed afterwards.
            if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {
                Bitmap fullImage = ImageLoader.getInstance().loadImageSync(data.getData().toString());
                thumbnail = PMTools.scaleToFill(fullImage, 250, 250);
                imgTmpName = PMTools.saveTempImage(fullImage, mCurrentPMiD);
                fullImage.recycle();
                // getValue reads the imgTmpName field at the moment it is called rather than a
                // copy, so the upload sends whatever name the field holds when the task reads it.
                NameValuePair pic = new NameValuePair() {
                    @Override
                    public String getValue() {
                        return imgTmpName;
                    }

                    @Override
                    public String getName() {
                        return "image";
                    }
                };
                List<NameValuePair> listOfValues = new ArrayList<NameValuePair>();
                listOfValues.add(pic);

                // Passes a one-element list whose "image" pair names the temp file.
                // uploadImage.doInBackground casts the first argument back to that list type.
                new uploadImage().execute(listOfValues);
            } else if (requestCode == RESULT_CAPTURE_IMAGE && resultCode == RESULT_OK) {
                Bitmap fullImage = ImageLoader.getInstance().loadImageSync(mTempImagePath);
                thumbnail = PMTools.scaleToFill(fullImage, 250, 250);
                imgTmpName = PMTools.saveTempImage(fullImage, mCurrentPMiD);
                NameValuePair pic = new NameValuePair() {
                    @Override
                    public String getValue() {
                        return imgTmpName;
                    }

                    @Override
                    public String getName() {
                        return "image";
                    }
                };
                List<NameValuePair> listOfValues = new ArrayList<NameValuePair>();
                listOfValues.add(pic);

                new uploadImage().execute(listOfValues);
            } else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {

                // A video result without data cannot be located, so an ERR notification carrying
                // the localized upload-error text is posted instead.
                if (data != null) {
                    uploadVideo(data);
                } else {
                    ERR err = new ERR();
                    err.errorCode = Util.getString(R.string.pm_upload_video_error, this);
                    PMNotification.getInstance().postNotification("ERR", err);
                }
            } else if (requestCode == PICK_VIDEO_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
                // A picked video follows the same rule: with data it goes to uploadVideo, without
                // data an ERR is posted.
                if (data != null)
                    uploadVideo(data);
                else {
                    ERR err = new ERR();
                    err.errorCode = Util.getString(R.string.pm_upload_video_error, this);
                    PMNotification.getInstance().postNotification("ERR", err);
                }
            }
        }
    }

    private void uploadVideo(final Intent data) {
        // Clears any cancel left over from an earlier re-encode, so this video's
        // reportTranscodeDone is not silently skipped.
        transcodeCancelStatus = false;
        Uri selectedVideo = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(selectedVideo, filePathColumn, null, null, null);
        dataPath = data.getDataString();
        if (cursor == null)
            videoPath = selectedVideo.getPath();
        else {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            videoPath = cursor.getString(columnIndex);
            cursor.close();
        }

        final File file = new File(videoPath);
        // Size in KiB by integer division. An 8,000,000-byte file gives 7812, which is above 7800,
        // so it goes to PMFileSender. A 5,000,000-byte file gives 4882, so it goes to the
        // UploadVideo task.
        final long length = file.length() / 1024;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (length > 7800) {
                fs = new PMFileSender();
                boolean status = false;
                try {
                    // Without a data string the large-file path is abandoned with a toast before
                    // any sender work starts.
                    if (dataPath == null) {
                        PMTools.showToastMessage(PeeeM.getAppContext(),
                                R.string.pm_image_path_issue);
                        return;
                    }
                    // start only runs when preparation reported success. A FileNotFoundException
                    // is logged and leaves status false, so nothing is sent.
                    status = fs.prepareFileForContact(videoPath, mCurrentPMiD);

                } catch (FileNotFoundException e) {
                    PMLog.e("PeeeM", "File not found exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                if (status)
                    fs.start();
            } else {

                NameValuePair pic = new NameValuePair() {
                    @Override
                    public String getValue() {
                        return videoPath;
                    }

                    @Override
                    public String getName() {
                        return "video";
                    }
                };
                List<NameValuePair> listOfValues = new ArrayList<NameValuePair>();
                listOfValues.add(pic);

                new UploadVideo().execute(listOfValues);
            }
        } else {
            // Yes sets the source path, derives the destination with Util.genDstPath and opens the
            // quality chooser, and the result is sent later from reportTranscodeDone. No applies
            // the same 7800 KiB split immediately, but hands PMFileSender the intent's data string
            // instead of videoPath.
            new AlertDialog.Builder(this)

                    .setTitle(Util.getString(R.string.app_name, this))

                    .setMessage(Util.getString(R.string.pm_comperss_video, this))

                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            srcMediaPath = videoPath;
                            dstMediaPath = Util.genDstPath(videoPath, "transcoded");
                            showResolutionPop();
                        }

                    })

                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            if (length > 7800) {
                                fs = new PMFileSender();
                                boolean status = false;
                                try {
                                    status = fs.prepareFileForContact(data.getDataString(), mCurrentPMiD);
                                } catch (FileNotFoundException e) {
                                    PMLog.e("PeeeM", "File not found exception: " + e.getLocalizedMessage());
                                    e.printStackTrace();
                                }
                                if (status)
                                    fs.start();
                            } else {
                                NameValuePair pic = new NameValuePair() {
                                    @Override
                                    public String getValue() {
                                        return videoPath;
                                    }

                                    @Override
                                    public String getName() {
                                        return "video";
                                    }
                                };
                                List<NameValuePair> listOfValues = new ArrayList<NameValuePair>();
                                listOfValues.add(pic);

                                new UploadVideo().execute(listOfValues);
                            }
                        }

                    })

                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }

    }

    @Override
    public void onBackPressed() {
        // An open sticker picker takes the first back press. Otherwise goBack(false) may only
        // close the emoji or option panels rather than leave the screen.
        if (picker.getVisibility() == View.VISIBLE)
            picker.setVisibility(View.GONE);
        else
            goBack(false);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView, so this call has
        // to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chatview);
        activity = this;

        mInflater = LayoutInflater.from(activity);

        messageList = (ListView) findViewById(R.id.chatview_message_list);
        messageText = (EditText) findViewById(R.id.chatview_message_text);
        mSendButton = (ImageView) findViewById(R.id.chatview_send);
        emojiButton = (ImageView) findViewById(R.id.smileys);
        plusMoreOptions = (ImageView) findViewById(R.id.plus);
        fenravioButton = (ImageView) findViewById(R.id.fenravio_button);
        userName = (TextView) findViewById(R.id.lbl_user_name);
        userTypingStatus = (TextView) findViewById(R.id.lbl_typing_notification);
        dialog = new ProgressDialog(this);
        // Rounds the user's own icon with a radius of 10 for outgoing rows; incoming rows get the
        // same treatment in mCurrentIcon.
        mMyIcon = PMTools.getRoundedCornerBitmap(mMyIcon, 10);
        // Tapping the field closes the option view, emoji keyboard and sticker picker so only the
        // soft keyboard remains, then scrolls to the newest message.
        messageText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PMIMOptionView.isPMOptionViewOpen)
                    imOptionView.hide();

                if (PMEmoKeyboard.isEmojKeyboardOn)
                    emojiFrag.hide();

                if (picker.getVisibility() == View.VISIBLE)
                    picker.setVisibility(View.GONE);

                scrollMyListViewToBottom();

            }
        });
        messageText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // s is the text before the change. Typing "h" into an empty field gives length 0 and
            // after 1, so BWR is sent. Any deletion from non-empty text gives after 0 and sends
            // EWR; backspacing one character out of "hi" does this, and so does the setText("")
            // after a send.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() == 0 && after > 0)
                    PMOutProtocol.BWR(mCurrentPMiD);
                if (s.length() > 0 && after == 0)
                    PMOutProtocol.EWR(mCurrentPMiD);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The emoji keyboard inserts into messageText, and emojiButton toggles it.
        emojiFrag = new PMEmoKeyboard();
        emojiFrag.setFragmentManager(getSupportFragmentManager());
        emojiFrag.setRelatedView(messageText);
        emojiFrag.setToggleOnClick(emojiButton);

        //fenravio picker
        final LinearLayout fragment = (LinearLayout)findViewById(R.id.fragment_container);
        picker = new PickerView(fragment.getContext());
        fragment.addView(picker);
        picker.setVisibility(View.GONE);
        picker.setPickerCallback(this);
        fenravioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the picker hides the emoji keyboard, the option view and the soft
                // keyboard, so the panels never stack. A second tap just hides the picker.
                if (picker.getVisibility() == View.GONE) {
                    picker.setVisibility(View.VISIBLE);
                    emojiFrag.hide();
                    imOptionView.hide();

                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0); //hide keyboard
                } else {
                    picker.setVisibility(View.GONE);
                }
            }
        });

        //imOptionView
        imOptionView = new PMIMOptionView();
        imOptionView.setFragmentManager(getSupportFragmentManager());
        imOptionView.setRelatedView(messageText);
        imOptionView.setToggleOnClick(plusMoreOptions);

        // register for keyboard popup / down events
        PMNotification.getInstance().addObserver("KEYBOARDUP", keyBoard);
        // A send needs a connection, non-blank text after trimming, a contact status other than 2
        // and an own mode other than 2. Only then is the untrimmed text sent with MGA to a
        // one-element recipient array and the field cleared. The message row appears when the
        // loader sees the stored message, not from this handler.
        mSendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Util.checkInternet(ChatView.this)) {
                    PMTools.showToastMessage(PeeeM.getAppContext(),
                            R.string.pm_internet_not_available);
                    return;
                } else {
                    if (!messageText.getText().toString().trim().equals("")) {
                        PMSQLContact contact = PMSQLHandler.getInstance().getContact(mCurrentPMiD);
                        if (contact.getStatus() == 2) {
                            PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_cant_send_msg);
                        } else {
                            if(PMMyself.getInstance().getMode() == 2){
                                PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_you_offline);
                            }else{
                                PMOutProtocol.MGA(new Long[] { mCurrentPMiD }, messageText.getText()
                                        .toString());
                                messageText.setText("");
                            }

                        }

                    }
                }

            }
        });

        // Every loader query, observer filter and send below relies on mCurrentPMiD, so it is read
        // from the "_id" extra before the loaders start.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mCurrentPMiD = b.getLong("_id");
            imOptionView.setPeemId(mCurrentPMiD);
            // Looks up the contact's nickname for the header. When no row matches, the miss is
            // logged and an empty name is shown.
            Cursor user = getBaseContext().getContentResolver().query(PMSQLContact.CONTENT_URI, null,
                    "_id= ?", new String[] {mCurrentPMiD + ""}, null);

            if (user != null && user.moveToFirst())
                mCurrentName = user.getString(user.getColumnIndex("nickname"));
            else {
                Crashlytics.log(ChatView.class.getName() + " failed to load : " + mCurrentPMiD);
                mCurrentName = "";
            }
            user.close();
        }
        if (getIntent().hasExtra("From"))
            fromNotification = true;
        // The adapter starts without a cursor. The conversation loader supplies one through
        // onLoadFinished.
        mAdapter = new MessageListAdapter(activity, null, true);
        messageList.setAdapter(mAdapter);
        messageList.setItemsCanFocus(true);

        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // Falls back to the bundled no_icon drawable when no rounded icon can be produced for the
        // contact.
        mCurrentIcon = PMTools
                .getRoundedCornerBitmap(PMTools.getIconForPMiD(mCurrentPMiD, null, null), 10);
        if (mCurrentIcon == null)
            mCurrentIcon = BitmapFactory.decodeResource(getResources(), R.drawable.no_icon);
        // A loader that already exists and is not reset is restarted so it queries again for this
        // activity. Otherwise it is created. Both loader ids follow the same rule.
        Loader<Object> loader = getSupportLoaderManager().getLoader(OPENED_CHATS);
        if (loader != null && !loader.isReset()) {
            getSupportLoaderManager().restartLoader(OPENED_CHATS, null, this);
        } else {
            getSupportLoaderManager().initLoader(OPENED_CHATS, null, this);
        }
        loader = getSupportLoaderManager().getLoader(LOADER_MESSAGE_ID);
        if (loader != null && !loader.isReset()) {
            getSupportLoaderManager().restartLoader(LOADER_MESSAGE_ID, null, this);
        } else {
            getSupportLoaderManager().initLoader(LOADER_MESSAGE_ID, null, this);
        }
        messageText.clearFocus();
        animSideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        animSideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        messages = (LinearLayout) findViewById(R.id.btnMessages);
        messages.setOnClickListener(this);
        animSideDown.setAnimationListener(this);
        animSideUp.setAnimationListener(this);
        userName.setText(mCurrentName);
        chatMessageView = (RelativeLayout) findViewById(R.id.RelativeLayout2);
        // Opening the chat marks its unread messages as read and sends the receipts on a
        // background thread.
        readAllMessages();
        super.onCreate(savedInstanceState);
    }

    // display invitation acceptance screen
    private void displaysGroupChatInvitationPop(final long groupId, final String groupName) {

        // Looks the group up by id first; when it is already stored, only a toast is shown.
        // Otherwise OK sends JGR with the id in hex and opens PMGroupChatView with "groupid" and
        // "groupname" extras, and Cancel just closes the dialog.
        Cursor cursor = getContentResolver().query(PMSQLGroups.CONTENT_URI, null, "_id= ?",
                new String[] {"" + groupId}, null);
        if (cursor.getCount() != 0) {
            PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_already_in_group);
        } else {
            cursor.close();
            AlertDialog.Builder alert = new AlertDialog.Builder(ChatView.this);

            alert.setTitle("PeeeM");
            alert.setMessage(Util.getString(R.string.pm_joining_question, ChatView.this));

            // ok Button.
            alert.setPositiveButton(Util.getString(R.string.pm_ok, ChatView.this), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    PMOutProtocol.JGR(PMTools.toHexString(groupId));
                    Intent broadcastIntent = new Intent(ChatView.this, PMGroupChatView.class);
                    Bundle b = new Bundle();
                    b.putLong("groupid", groupId);
                    b.putString("groupname", groupName);
                    broadcastIntent.putExtras(b);
                    startActivity(broadcastIntent);
                }
            });

            // Cancel Button.

            alert.setNegativeButton(Util.getString(R.string.pm_cancel, ChatView.this), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            alert.show();
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }

    /**
     * The keyboard observer is removed only here because onCreate registers it once, unlike the
     * message observers that follow onResume and onPause.
     */
    @Override
    protected void onDestroy() {
        // unregister for keyboard popup / down events
        super.onDestroy();
        PMNotification.getInstance().removeObserver("KEYBOARDUP", keyBoard);
    }

    /**
     * The non-short-circuit & evaluates both panel checks. The screen is left for MainActivity
     * only when neither the emoji keyboard nor the option view is open, or when fromAction forces
     * it. In every case both panels are reset and hidden, so with a panel open the first back
     * closes it and the second leaves.
     */
    private void goBack(boolean fromAction) {
        // load mainactivity
        if (!emojiFrag.getEmojiKeyboardStatus() & !imOptionView.getOptionViewStatus() || fromAction) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("From", "ChatView");
            intent.putExtra("isFromChat", true);
            // CLEAR_TOP brings back an existing MainActivity and removes the activities above it
            // instead of stacking another copy, and the extras tell it the user came from a chat.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        emojiFrag.setEmojiKeyboardStatus(false);

        //hide more options
        imOptionView.setOptionViewStatus(false);
        imOptionView.hide();
    }

    @Override
    protected void onPause() {
        // Exactly mirrors onResume: the contact cursor is unregistered and closed, and each
        // addObserver is undone with the same event name and observer. mga alone covers four event
        // names.
        mCurrentUserCursor.unregisterContentObserver(mContactObserver);
        mCurrentUserCursor.close();
        PMNotification.getInstance().removeObserver("MGA", mga);
        PMNotification.getInstance().removeObserver("MGT", mga);
        PMNotification.getInstance().removeObserver("FLS", mga);
        PMNotification.getInstance().removeObserver("FLT", mga);

        PMNotification.getInstance().removeObserver("BWR", bwr);
        PMNotification.getInstance().removeObserver("EWR", ewr);

        PMNotification.getInstance().removeObserver("IMG", img);
        PMNotification.getInstance().removeObserver("IMT", img);

        PMNotification.getInstance().removeObserver("VDO", video);
        PMNotification.getInstance().removeObserver("VDT", video);

        PMNotification.getInstance().removeObserver("MEO", vocal);
        PMNotification.getInstance().removeObserver("MET", vocal);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // A fresh contact cursor is needed on every resume because onPause closed the previous
        // one. The observer is created with a Handler built on the UI thread, so its onChange runs
        // there.
        mCurrentUserCursor = getContentResolver().query(PMSQLContact.CONTENT_URI, null,
                "_id= ?", new String[] {Long.toString(mCurrentPMiD)}, null);
        mContactObserver = new ContactObserver(new Handler());
        mCurrentUserCursor.registerContentObserver(mContactObserver);

        // From here until onPause, incoming events for this contact are acknowledged at once
        // through the observers above.
        PMNotification.getInstance().addObserver("MGA", mga);
        PMNotification.getInstance().addObserver("MGT", mga);
        PMNotification.getInstance().addObserver("FLS", mga);
        PMNotification.getInstance().addObserver("FLT", mga);

        PMNotification.getInstance().addObserver("BWR", bwr);
        PMNotification.getInstance().addObserver("EWR", ewr);

        PMNotification.getInstance().addObserver("IMG", img);
        PMNotification.getInstance().addObserver("IMT", img);

        PMNotification.getInstance().addObserver("VDO", video);
        PMNotification.getInstance().addObserver("VDT", video);

        PMNotification.getInstance().addObserver("MEO", vocal);
        PMNotification.getInstance().addObserver("MET", vocal);
        super.onResume();
    }

    @SuppressLint("NewApi")
    class ContactObserver extends ContentObserver {
        public ContactObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            mCurrentUserCursor.requery();

        }

        @SuppressLint("NewApi")
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
        }
    }

    /**
     * Runs off the UI thread. It selects this contact's rows whose status is below READ and whose
     * type is even, newest first, and sends a RED for each one except group invitations. A bulk
     * update with the same selection then sets status READ and read true, and READ-MESSAGE-DONE is
     * posted. When nothing matches, the cursor is simply closed.
     */
    private void readAllMessages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor unreadMessages = getContentResolver().query(PMSQLMessage.CONTENT_URI,
                        new String[] {"adler", "type"},
                        "pmid = ? AND status < ? AND type % 2 = 0",
                        new String[] {Long.toString(mCurrentPMiD), Integer.toString(PMConstants.PM_MSG_STATUS_READ)},
                        "date DESC");
                if (!unreadMessages.moveToFirst()) {
                    unreadMessages.close();
                } else {
                    do {
                        if (unreadMessages.getInt(unreadMessages.getColumnIndex("type")) != PMConstants.PM_INV_IN)
                            PMOutProtocol.RED(mCurrentPMiD, unreadMessages.getLong(unreadMessages
                                    .getColumnIndex("adler")));
                    } while (unreadMessages.moveToNext());

                    unreadMessages.close();
                    ContentValues cv = new ContentValues();
                    cv.put("status", PMConstants.PM_MSG_STATUS_READ);
                    cv.put("read", true);
                    // Uses the same selection as the query, so invitations skipped for receipts
                    // are still marked read locally.
                    getContentResolver().update(PMSQLMessage.CONTENT_URI, cv, "pmid = ? AND status < ? AND type % 2 = 0",
                            new String[] {Long.toString(mCurrentPMiD), Integer.toString(PMConstants.PM_MSG_STATUS_READ)});
                    PMNotification.getInstance()
                            .postNotification("READ-MESSAGE-DONE", null);
                }
            }
        }).start();

    }

    /**
     * scroll my listview to bottom
     */
    private void scrollMyListViewToBottom() {
        // Posted so it runs after the list has laid out the new rows. The selection is the last
        // index, count minus one, for example 41 for 42 messages.
        messageList.post(new Runnable() {
            @Override
            public void run() {
                messageList.setSelection(mAdapter.getCount() - 1);
            }
        });
    }

    @Override
    public void onStickerSelected(Sticker sticker, String pickerName)
    {
        // The sticker library records a LARGE-size insertion, while the FLS sent to the contact
        // carries the MEDIUM tag.
        Fenravio.get().trackInsertionForSticker(sticker, StickerSize.LARGE, pickerName);

        PMOutProtocol.FLS(new Long[]{mCurrentPMiD}, sticker.getTag(StickerSize.MEDIUM));
    }

    @Override
    public void onGalleryClicked() {
        // Opens the sticker library's pack list with a custom enter transition.
        PackListActivity.showLibrary(this);
        overridePendingTransition(R.anim.fenravio_gallery_enter, R.anim.abc_fade_out);
    }

    /**
     * Builds conversation rows with one layout per message type, taken from the "type" column.
     * newView sets the parts fixed for a type, such as icons, bubble, font and long-press, and
     * bindView fills in the per-row content. ListView requires every type to be below
     * ROW_TYPE_COUNT.
     */
    public class MessageListAdapter extends CursorAdapter {

        public MessageListAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public void notifyDataSetChanged() {
            scrollMyListViewToBottom();
            super.notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        public int getItemViewType(int position) {
            // The type doubles as the view type, so ListView only recycles a row into a row of the
            // same message type.
            Cursor c = (Cursor) getItem(position);
            return c.getInt(c.getColumnIndex("type"));
        }

        public int getViewTypeCount() {
            return PMConstants.ROW_TYPE_COUNT;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Views are recycled only within the same type, which is why the fixed parts can be
            // set once here rather than on every bind.
            int message_type = cursor.getInt(cursor.getColumnIndex("type"));
            View v = null;
            switch (message_type) {

                case PMConstants.PM_MSG_IN:
                    v = mInflater.inflate(R.layout.chat_msg_in, parent, false);

                    // set text
                    TextView msg = (TextView) v.findViewById(R.id.msg);

                    // A bubble value of 0 means no choice has been made, so the green default is
                    // used. Any other value is used directly as a drawable resource id.
                    if (PMMyself.getInstance().getBubble() == 0)
                        msg.setBackgroundResource(R.drawable.outgoing_green);
                    else
                        msg.setBackgroundResource(PMMyself.getInstance().getBubble());
                    msg.setTypeface(Typeface.create(PMMyself.getInstance().getFont(), Typeface.NORMAL));

                    // The size is stored as a string and parsed for every new row.
                    // Integer.parseInt throws NumberFormatException if it is not a whole number.
                    msg.setTextSize(Integer.parseInt(PMMyself.getInstance().getFontSize()));

                    RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.chat_msg_in_layout);
                    ImageView icon = (ImageView) v.findViewById(R.id.icon);
                    icon.setImageBitmap(mCurrentIcon);

                    // The text is read from the row's msg view at press time, so a recycled row
                    // copies its current message. Returning false leaves the long press
                    // unconsumed.
                    layout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            TextView t = (TextView) v.findViewById(R.id.msg);
                            displayMessageCopyDialog(t.getText().toString());
                            return false;
                        }
                    });

                    break;
                case PMConstants.PM_MSG_OUT:
                    v = mInflater.inflate(R.layout.chat_msg_out, parent, false);

                    final TextView out = (TextView) v.findViewById(R.id.msg);

                    RelativeLayout outLayout = (RelativeLayout) v.findViewById(R.id.chat_msg_out_layout);
                    ImageView icon2 = (ImageView) v.findViewById(R.id.icon);
                    icon2.setImageBitmap(mMyIcon);
                    TextView ack = (TextView) v.findViewById(R.id.ack);
                    // Outgoing rows show the delivery letter from setAck on a badge background
                    // chosen by setBubbleImage.
                    ack.setBackgroundResource(setBubbleImage());
                    out.setTextSize(Integer.parseInt(PMMyself.getInstance().getFontSize()));
                    out.setTypeface(Typeface.create(PMMyself.getInstance().getFont(), Typeface.NORMAL));

                    outLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            displayMessageCopyDialog(out.getText().toString());
                            return false;
                        }
                    });

                    break;
                case PMConstants.PM_IMG_IN:
                    v = mInflater.inflate(R.layout.chat_img_in, parent, false);
                    ImageView icon3 = (ImageView) v.findViewById(R.id.icon);
                    icon3.setImageBitmap(mCurrentIcon);
                    break;
                case PMConstants.PM_IMG_OUT:
                    v = mInflater.inflate(R.layout.chat_img_out, parent, false);
                    ImageView icon2f = (ImageView) v.findViewById(R.id.icon);
                    TextView ackf = (TextView) v.findViewById(R.id.ack);
                    ackf.setBackgroundResource(setBubbleImage());
                    icon2f.setImageBitmap(mMyIcon);
                    break;
                case PMConstants.PM_VDO_IN:
                    v = mInflater.inflate(R.layout.chat_video_in, parent, false);
                    ImageView iconv = (ImageView) v.findViewById(R.id.icon);
                    iconv.setImageBitmap(mCurrentIcon);
                    v.findViewById(R.id.msg).setBackgroundResource(PMMyself.getInstance().getBubble());
                    break;
                case PMConstants.PM_VDO_OUT:
                    v = mInflater.inflate(R.layout.chat_video_out, parent, false);

                    ImageView iconvv = (ImageView) v.findViewById(R.id.icon);
                    TextView ackvout = (TextView) v.findViewById(R.id.ack);
                    ackvout.setBackgroundResource(setBubbleImage());
                    iconvv.setImageBitmap(mMyIcon);
                    break;
                case PMConstants.PM_FLS_IN:
                    v = mInflater.inflate(R.layout.chat_fls_in, parent, false);

                    // set message text
                    TextView msgflsin = (TextView) v.findViewById(R.id.msg);

                    msgflsin.setTypeface(Typeface.create(PMMyself.getInstance().getFont(), Typeface.NORMAL));
                    msgflsin.setTextSize(Integer.parseInt(PMMyself.getInstance().getFontSize()));

                    v.findViewById(R.id.chat_msg_in_layout);
                    ImageView iconflsin = (ImageView) v.findViewById(R.id.icon);
                    iconflsin.setImageBitmap(mCurrentIcon);
                    break;
                case PMConstants.PM_FLS_OUT:
                    v = mInflater.inflate(R.layout.chat_fls_out, parent, false);
                    ImageView iconflsout = (ImageView) v.findViewById(R.id.icon);
                    iconflsout.setImageBitmap(mMyIcon);
                    TextView ackflsout = (TextView) v.findViewById(R.id.ack);
                    ackflsout.setBackgroundResource(setBubbleImage());
                    break;
                case PMConstants.PM_MEO_IN:
                    v = mInflater.inflate(R.layout.chat_meo_in, parent, false);
                    ImageView iconm = (ImageView) v.findViewById(R.id.icon);
                    iconm.setImageBitmap(mCurrentIcon);
                    v.findViewById(R.id.msg).setBackgroundResource(PMMyself.getInstance().getBubble());
                    break;
                case PMConstants.PM_MEO_OUT:
                    v = mInflater.inflate(R.layout.chat_meo_out, parent, false);

                    ImageView iconmm = (ImageView) v.findViewById(R.id.icon);
                    TextView ackm = (TextView) v.findViewById(R.id.ack);
                    ackm.setBackgroundResource(setBubbleImage());
                    iconmm.setImageBitmap(mMyIcon);
                    break;

                case PMConstants.PM_INV_IN:
                    v = mInflater.inflate(R.layout.group_inv_in, parent, false);

                    // set message text
                    TextView msgnvin = (TextView) v.findViewById(R.id.msg);

                    if (PMMyself.getInstance().getBubble() == 0)
                        msgnvin.setBackgroundResource(R.drawable.outgoing_green);
                    else
                        msgnvin.setBackgroundResource(PMMyself.getInstance().getBubble());
                    msgnvin.setTypeface(Typeface.create(PMMyself.getInstance().getFont(), Typeface.NORMAL));

                    msgnvin.setTextSize(Integer.parseInt(PMMyself.getInstance().getFontSize()));

                    v.findViewById(R.id.chat_msg_in_layout);
                    ImageView iconinv = (ImageView) v.findViewById(R.id.icon);
                    iconinv.setImageBitmap(mCurrentIcon);
                    break;

            }
            return v;
        }

        /**
         * A badge value of 0 means no choice has been made, so badge_green is returned. Otherwise
         * the stored value is used as the drawable id.
         */
        private int setBubbleImage() {
            if (PMMyself.getInstance().getBadge() == 0)
                return R.drawable.badge_green;
            else
                return PMMyself.getInstance().getBadge();
        }

        /**
         * Item 0 copies the text to the clipboard as a plain clip labelled "chat_text". Item 1
         * opens BroadcastMessage with the text in the "message" extra, so it can be forwarded.
         */
        private void displayMessageCopyDialog(final String text) {
            final CharSequence[] items = {Util.getString(R.string.pm_copy, ChatView.this), Util.getString(R.string.pm_transfer, ChatView.this)};

            AlertDialog.Builder builder = new AlertDialog.Builder(ChatView.this);
            builder.setTitle(Util.getString(R.string.pm_actions, ChatView.this));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("chat_text", text);
                            clipboard.setPrimaryClip(clip);
                            PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pmid_has_copied);
                            break;
                        case 1:
                            Intent broadcastIntent = new Intent(ChatView.this, BroadcastMessage.class);
                            broadcastIntent.putExtra("message", text);
                            startActivity(broadcastIntent);
                            break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int message_type = cursor.getInt(cursor.getColumnIndex("type"));
            // The missing breaks are deliberate: each outgoing case sets the delivery letter and
            // then falls into its incoming case to share the body. PM_IMG_OUT runs setAck, then
            // setImage and setDate.
            switch (message_type) {
                case PMConstants.PM_MSG_OUT:
                    setAck(view, context, cursor);
                case PMConstants.PM_MSG_IN:// shared layout
                    setMessage(view, context, cursor);
                    setDate(view, context, cursor);
                    break;
                case PMConstants.PM_IMG_OUT:
                    setAck(view, context, cursor);
                case PMConstants.PM_IMG_IN:// shared layout
                    setImage(view, context, cursor);
                    setDate(view, context, cursor);
                    break;
                case PMConstants.PM_VDO_OUT:
                    setAck(view, context, cursor);
                case PMConstants.PM_VDO_IN:// shared layout
                    setVideo(view, context, cursor);
                    setDate(view, context, cursor);
                    break;
                case PMConstants.PM_MEO_OUT:
                    setAck(view, context, cursor);
                case PMConstants.PM_MEO_IN:// shared layout
                    setMeo(view, context, cursor);
                    setDate(view, context, cursor);
                    break;

                // The row's adler is kept in the view tag. A tap reads the message text again by
                // that adler and passes the adler as the group id and the text as the group name
                // to the invitation dialog.
                case PMConstants.PM_INV_IN:
                    final TextView rel = (TextView) view.findViewById(R.id.msg);
                    rel.setTag(cursor.getLong(cursor.getColumnIndex("adler")));
                    rel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Cursor cursor = getContentResolver().query(PMSQLMessage.CONTENT_URI,
                                    new String[] {"message"},
                                    "adler= ?",
                                    new String[] {"" + rel.getTag()}, null);
                            if (cursor.moveToFirst()) {
                                displaysGroupChatInvitationPop(Long.valueOf((rel.getTag())
                                        .toString()), cursor.getString(0));
                            }
                            cursor.close();
                        }
                    });
                    setMessage(view, context, cursor);
                    setDate(view, context, cursor);
                    break;

                case PMConstants.PM_FLS_IN:// shared layout
                    setMessage(view, context, cursor);
                    setDate(view, context, cursor);
                    break;

                case PMConstants.PM_FLS_OUT:
                    setAck(view, context, cursor);

                    setMessage(view, context, cursor);
                    setDate(view, context, cursor);
                    break;
            }

        }

        /**
         * Sticker rows are rendered by the sticker library, invitations are formatted into
         * pm_invited_msg, and everything else becomes an emoji spannable sized 10 pixels above the
         * text size. For text sized 42px, emoji are drawn at 52.
         */
        private void setMessage(View view, Context content, Cursor cursor) {

            TextView tv = (TextView) view.findViewById(R.id.msg);
            String str = cursor.getString(cursor.getColumnIndex("message"));

            int type = cursor.getInt(cursor.getColumnIndex("type"));
            switch (type) {
                case PMConstants.PM_FLS_OUT:
                case PMConstants.PM_FLS_IN:
                    Fenravio.get().inlineStickers(tv, str);
                    break;

                case PMConstants.PM_INV_IN:
                    tv.setText(String.format(getResources().getString(R.string.pm_invited_msg),
                            cursor.getString(cursor.getColumnIndex("message"))));
                    break;
                default:
                    tv.setText(PMEmojiSpannable.getSpannable(str,
                            tv.getTextSize() + 10));
                    break;
            }
        }

        private void setDate(View view, Context content, Cursor cursor) {
            TextView date = (TextView) view.findViewById(R.id.date);
            // The stored date is read as epoch milliseconds and shown relative to now through
            // DateUtils, with the preposition flag on.
            Date msgDate = new Date(cursor.getLong(cursor.getColumnIndex("date")));
            date.setText(DateUtils.getRelativeTimeSpanString(PeeeM.getAppContext(), msgDate.getTime(),
                    true));
        }

        /**
         * Writes the delivery letter for outgoing rows and logs the raw status on every bind.
         */
        private void setAck(View view, Context context, Cursor cursor) {
            TextView ack = (TextView) view.findViewById(R.id.ack);
            final int status = cursor.getInt(cursor.getColumnIndex("status"));
            Log.d("resource", status + "");
            ack.setText(setMessageAck(status));
        }

        /**
         * Maps SENT to "S", RECEIVED to "D" and READ to "R". Any other status, such as one not yet
         * sent, shows an empty string.
         */
        private String setMessageAck(final int status) {
            String ack = "";
            switch (status) {
                case PMConstants.PM_MSG_STATUS_SENT:
                    ack = "S";
                    break;
                case PMConstants.PM_MSG_STATUS_RECEIVED:
                    ack = "D";
                    break;
                case PMConstants.PM_MSG_STATUS_READ:
                    ack = "R";
                    break;
            }
            return ack;
        }

        /**
         * Decodes the thumbnail stored in the "data" blob on every bind. A tap opens PMImageViewer
         * with the image name from "message" and this contact's id.
         */
        private void setImage(View view, final Context context, Cursor cursor) {
            PMRoundedCornerImage img = (PMRoundedCornerImage) view.findViewById(R.id.img);
            byte[] image = cursor.getBlob(cursor.getColumnIndex("data"));
            final String str_image = cursor.getString(cursor.getColumnIndex("message"));
            Bitmap im = BitmapFactory.decodeByteArray(image, 0, image.length);
            img.setImageBitmap(im);
            img.setAdjustViewBounds(true);
            img.setWrapWithContent();
            img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(context, PMImageViewer.class);
                    Bundle b = new Bundle();
                    b.putString("Image", str_image);
                    b.putLong("PMiD", mCurrentPMiD);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });
        }

        /**
         * Only the tap target is bound; it opens PMVideoViewer with the video name from "message"
         * and the contact id.
         */
        private void setVideo(View view, final Context context, Cursor cursor) {
            ImageView img = (ImageView) view.findViewById(R.id.img);
            final String str_video = cursor.getString(cursor.getColumnIndex("message"));
            img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(context, PMVideoViewer.class);
                    Bundle b = new Bundle();
                    b.putString("Video", str_video);
                    b.putLong("PMiD", mCurrentPMiD);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });
        }

        /**
         * A tap first requires meoPath to be a bare file name, so the local lookup and the
         * download URL never get a path with directories. An existing local file is played at
         * once; otherwise it is downloaded, saved, deleted from the server and then played.
         */
        private void setMeo(View view, Context context, Cursor cursor) {
            ImageView img = (ImageView) view.findViewById(R.id.img);
            final String meoPath = cursor.getString(cursor.getColumnIndex("message"));
            img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!isPlainFileName(meoPath))
                        return;

                    // check if file exists
                    File f = Util.getMeoFile(PMTools.toHexString(mCurrentPMiD), meoPath);
                    if (f.exists()) {
                        _currentVocal = new PMVocalNoteFragment();
                        _currentVocal.initPlayer(PMTools.toHexString(mCurrentPMiD), meoPath);
                        initRecordFragment(_currentVocal);
                    } else {
                        // When the download completes, a file that already exists makes it stop
                        // without playing. An IOException deletes the partial file. Only after a
                        // full write does it hide the chat area, ask the server to delete its copy
                        // and play the note.
                        PMDownload downloadMEO = new PMDownload(ChatView.this) {
                            @Override
                            public void downloadFinished(byte[] data) {
                                String pmid = PMTools.toHexString(mCurrentPMiD);

                                File file = Util.getMeoFile(PMTools.toHexString(mCurrentPMiD), meoPath);

                                try {
                                    if (file.exists())
                                        return;

                                    file.createNewFile();
                                    FileOutputStream fileOutput = new FileOutputStream(file, false);

                                    //write bytes to file
                                    fileOutput.write(data, 0, data.length);
                                    fileOutput.close();

                                } catch (IOException e) {
                                    file.delete();
                                    return;
                                }

                                hideChatMessageView();
                                PMTools.deleteMediaFromServer(PMConstants.PM_MEO_IN, meoPath);
                                _currentVocal = new PMVocalNoteFragment();
                                _currentVocal.initPlayer(pmid, meoPath);
                                initRecordFragment(_currentVocal);
                            }

                            @Override
                            public void downloadFailed(String e) {

                            }

                            @Override
                            public void downloadUpdate(int percent) {

                            }
                        };

                        // The remote name is meoPath with a ".caf" suffix added.
                        String str = "http://upload.chatapp.example/memos/" + meoPath + ".caf";// MEO path
                        downloadMEO.execute(str);

                    }

                }
            });

        }

        /**
         * Accepts only a non-empty name that is not "." or ".." and that has no directory part.
         * "note1" passes, while "../note1" fails because getName returns "note1", which differs
         * from the input.
         */
        private boolean isPlainFileName(String name) {
            return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                    && new File(name).getName().equals(name);
        }
    }

    /**
     * Creates the temp folder if needed and passes the file's URI as EXTRA_OUTPUT, so the camera
     * writes the full image where onActivityResult reads it through mTempImagePath.
     */
    public void takePicture() {
        File tempFileFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PeeeM/temp/");
        if (!tempFileFolder.exists()) {
            tempFileFolder.mkdirs();
        }
        tempImage = new File(tempFileFolder, "temp" + ".jpg");
        Uri outputFileUri = Uri.fromFile(tempImage);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        camera.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(camera, RESULT_CAPTURE_IMAGE);
    }

    public void loadPicture() {
        // Asks for any openable image. The result comes back as RESULT_LOAD_IMAGE with the content
        // URI in the data.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent.createChooser(intent, "File");

        intent.setType("image/*");
        startActivityForResult(intent, RESULT_LOAD_IMAGE);

    }

    public void loadVideo() {
        // Makes sure the tempvideo folder exists, then lets the user pick a video, which returns
        // through PICK_VIDEO_ACTIVITY_REQUEST_CODE.
        File videoTempFolder = new File(Environment.getExternalStorageDirectory()
                + "/PeeeM/tempvideo/");
        if (!videoTempFolder.exists())
            videoTempFolder.mkdirs();

        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("video/*");
        startActivityForResult(intent, PICK_VIDEO_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Uploads the temp image in the background and keeps the server's reply in md5. The shared
     * progress dialog covers the wait. An IOException posts an ERR notification and returns false,
     * so onPostExecute sends nothing.
     */
    private class uploadImage extends AsyncTask {
        String md5;

        @Override
        protected Object doInBackground(Object[] arg0) {
            try {
                md5 = PMTools.upload("http://upload.chatapp.example/upload-image.php", (List<NameValuePair>) arg0[0]);
                return true;
            } catch (IOException e) {
                ERR err = new ERR();
                err.errorCode = Util.getString(R.string.pm_upload_image_error, ChatView.this);
                PMNotification.getInstance().postNotification("ERR", err);
                return false;
            }
        }

        protected void onPreExecute() {
            dialog.setTitle(Util.getString(R.string.pm_upload, ChatView.this));
            dialog.setMessage(Util.getString(R.string.pm_upload_please_Wait, ChatView.this));
            dialog.setIndeterminate(true);
            dialog.show();
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            dialog.hide();
            if (!(Boolean) result)
                return;
            // Only after a successful upload does the contact get the IMG with the reply and
            // thumbnail, and the temp file is moved to the reply's name.
            PMOutProtocol.IMG(mCurrentPMiD, md5, thumbnail);
            PMTools.moveImageTo(mCurrentPMiD, imgTmpName, md5);
        }

        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Same pattern as uploadImage for videos at or under the size threshold, but it also makes the
     * shared dialog non-cancelable while the upload runs.
     */
    private class UploadVideo extends AsyncTask {
        String md5;

        @Override
        protected Object doInBackground(Object[] arg0) {
            try {
                md5 = PMTools.upload("http://upload.chatapp.example/upload-video.php", (List<NameValuePair>) arg0[0]);
                return true;
            } catch (IOException e) {
                ERR err = new ERR();
                err.errorCode = Util.getString(R.string.pm_upload_video_error, ChatView.this);
                PMNotification.getInstance().postNotification("ERR", err);
                return false;
            }
        }

        protected void onPreExecute() {
            dialog.setTitle(Util.getString(R.string.pm_send_video, ChatView.this));
            dialog.setMessage(Util.getString(R.string.pm_upload_please_Wait, ChatView.this));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            dialog.hide();
            if (!(Boolean) result)
                return;
            // Sends VDO with the server's reply, then moves the file at videoPath to the matching
            // name.
            PMOutProtocol.VDO(mCurrentPMiD, md5);
            PMTools.moveVideoTo(mCurrentPMiD, videoPath, md5);

        }

        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Replaces whatever fragment sits in fragment_container; the commit runs asynchronously on the
     * main thread.
     */
    public void initRecordFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Runs two transactions: the current fragment in the container is removed first, then the new
     * one is put in place. The tag argument is not used.
     */
    public void switchContent(Fragment fragment, String tag) {
        getSupportFragmentManager()
                .beginTransaction()
                .remove(
                        getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                .commit();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * The recording always lives at the fixed path /PeeeM/tempRecoring.pmv on external storage.
     * The check is on the /PeeeM folder existing, after which the file is uploaded as "memo".
     */
    public void sendVocalNote() {
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File file = new File(filepath, "/PeeeM/");
        final String filePath = file.getAbsolutePath() + "/tempRecoring.pmv";
        if (file.exists()) {

            NameValuePair pic = new NameValuePair() {
                @Override
                public String getValue() {
                    return filePath;
                }

                @Override
                public String getName() {
                    return "memo";
                }
            };
            List<NameValuePair> listOfValues = new ArrayList<NameValuePair>();
            listOfValues.add(pic);
            new UploadVocalNote().execute(listOfValues);

        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the slide-up hides the strip, and only when it ends; onClick makes the strip
        // visible before starting the slide-down.
        if (animation == animSideUp) {
            findViewById(R.id.chat_notification).setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onClick(View v) {
        // The messages button does nothing while there are no opened chats. Otherwise it
        // alternates between sliding the strip down and up, switching the button's background to
        // match.
        if (v == messages) {
            if (notificationCount != 0) {
                if (!notificationSlideViewed) {
                    findViewById(R.id.chat_notification).setVisibility(View.VISIBLE);
                    findViewById(R.id.chat_notification).startAnimation(animSideDown);
                    notificationSlideViewed = true;
                    messages.setBackgroundResource(R.drawable.incomming_chat_highlighted);
                } else {
                    findViewById(R.id.chat_notification).startAnimation(animSideUp);
                    notificationSlideViewed = false;
                    messages.setBackgroundResource(R.drawable.incomming_chat_normal);
                }
            }
        }
    }

    /**
     * Rebuilds the strip from scratch each time the loader delivers. The first row goes through
     * moveToFirst and the rest through the moveToNext loop, with the same chip code.
     * notificationCount includes the open contact's own row, so a cursor holding only this chat
     * counts 1 even though no chip is drawn.
     */
    private void appendNotifications(Cursor cursor) {
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.horizantal_layout);
        parentLayout.removeAllViewsInLayout();
        if (cursor != null) {
            notificationCount = cursor.getCount();
        }

        if (cursor.moveToFirst()) {
            final Long id = cursor.getLong(cursor.getColumnIndex("_id"));
            final Boolean isGroup = cursor.getInt(cursor.getColumnIndex("isGroup")) == 1;
            // Comparing both ids as strings is equivalent to numeric equality, and it keeps the
            // open conversation out of the strip.
            if (!Long.toString(mCurrentPMiD).equals(Long.toString(id))) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.layout_recieved_notification_view, null);
                final TextView userName = ((TextView) v.findViewById(R.id.user_name_text));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // goBack(false) runs first. With no panel open it starts MainActivity and
                        // finishes this screen, and the chosen chat then opens on top.
                        goBack(false);
                        if (!isGroup) {
                            Intent intent = new Intent(ChatView.this, ChatView.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            Bundle b = new Bundle();
                            b.putLong("_id", id);
                            b.putBoolean("PanelUp", true);
                            intent.putExtras(b);
                            startActivity(intent);
                        } else {
                            Intent broadcastIntent = new Intent(ChatView.this, PMGroupChatView.class);
                            Bundle b = new Bundle();
                            b.putLong("groupid", id);
                            b.putString("groupname", userName.getText().toString());
                            broadcastIntent.putExtras(b);
                            startActivity(broadcastIntent);
                        }

                    }
                });
                ImageView image = (ImageView) v.findViewById(R.id.contact_image);

                // Contacts show their rounded avatar; groups always show the shared group icon.
                if (!isGroup) {
                    Bitmap ic = PMTools.getRoundedCornerBitmap(PMTools.getIconForPMiD(id, null, image), 12);
                    image.setImageBitmap(ic);
                } else {
                    image.setImageResource(R.drawable.groupicon);
                }

                userName.setText(cursor.getString(cursor.getColumnIndex("name")));
                userName.setGravity(Gravity.CENTER);
                TextView messages = (TextView) v.findViewById(R.id.numUnreadMessageForChat);
                LinearLayout badge = (LinearLayout) v.findViewById(R.id.badge);
                int num = 0;
                // A failing unread count is ignored, which leaves num at 0, so the badge is hidden
                // rather than the chip being dropped.
                try {
                    if (!isGroup) {
                        num = PMSQLHandler.getInstance().getNbUnreadMessageFor(id);
                    } else {
                        num = PMSQLHandler.getInstance().getNbUnreadGroupMessageFor(id);
                    }
                } catch (Exception e) {

                }
                if (num > 0) {
                    messages.setVisibility(View.VISIBLE);
                    messages.setText(num + "");
                } else {
                    // INVISIBLE keeps the badge's space, so chips with and without unread counts
                    // stay the same size.
                    badge.setVisibility(View.INVISIBLE);
                    messages.setVisibility(View.INVISIBLE);
                    messages.setText("");
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are raw pixels: 15 on the left and 5 above and below, with nothing on
                // the right.
                params.setMargins(15, 5, 0, 5);
                v.setLayoutParams(params);
                parentLayout.addView(v);
            }
        }
        // Handles every row after the first with the same steps as the block above, including
        // skipping the open contact.
        while (cursor.moveToNext()) {
            final Long id = cursor.getLong(cursor.getColumnIndex("_id"));
            final Boolean isGroup = cursor.getInt(cursor.getColumnIndex("isGroup")) == 1;
            if (!Long.toString(mCurrentPMiD).equals(Long.toString(id))) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.layout_recieved_notification_view, null);

                final TextView userName = ((TextView) v.findViewById(R.id.user_name_text));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        goBack(false);
                        if (!isGroup) {
                            Intent intent = new Intent(ChatView.this, ChatView.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            Bundle b = new Bundle();
                            b.putLong("_id", id);
                            b.putBoolean("PanelUp", true);
                            intent.putExtras(b);

                            startActivity(intent);
                        } else {
                            Intent broadcastIntent = new Intent(ChatView.this, PMGroupChatView.class);
                            Bundle b = new Bundle();
                            b.putLong("groupid", id);
                            b.putString("groupname", userName.getText().toString());
                            broadcastIntent.putExtras(b);
                            startActivity(broadcastIntent);
                        }

                    }
                });
                ImageView image = (ImageView) v.findViewById(R.id.contact_image);

                if (!isGroup) {
                    Bitmap ic = PMTools.getRoundedCornerBitmap(PMTools.getIconForPMiD(id, null, image), 12);
                    image.setImageBitmap(ic);
                } else {
                    image.setImageResource(R.drawable.groupicon);
                }
                userName.setText(cursor.getString(cursor.getColumnIndex("name")));
                userName.setGravity(Gravity.CENTER);
                TextView messages = (TextView) v.findViewById(R.id.numUnreadMessageForChat);
                LinearLayout badge = (LinearLayout) v.findViewById(R.id.badge);
                int num = 0;
                try {
                    if (!isGroup) {
                        num = PMSQLHandler.getInstance().getNbUnreadMessageFor(id);
                    } else {
                        num = PMSQLHandler.getInstance().getNbUnreadGroupMessageFor(id);
                    }
                } catch (Exception e) {

                }
                if (num > 0) {
                    messages.setVisibility(View.VISIBLE);
                    messages.setText(num + "");
                } else {
                    badge.setVisibility(View.INVISIBLE);
                    messages.setVisibility(View.INVISIBLE);
                    messages.setText("");
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(15, 5, 0, 5);
                v.setLayoutParams(params);
                parentLayout.addView(v);

            }
        }
    }

    public void initiateVoiceRecord() {
        PMLog.e("VocalNote", "initiateVoiceRecord");
    }

    public void stopRecordingMedia() {
        PMLog.e("VocalNote", "stopRecordingMedia");
    }


    public void playMediaFile() {
        PMLog.e("VocalNote", "playMediaFile");
    }

    public void stopRunningMedia() {
        // Stops playback only when a vocal note object has been set; otherwise it just logs.
        PMLog.e("VocalNote", "stopRunningMedia");
        if (vocalNote != null)
            vocalNote.stopRunningMedia();
    }

    public void stopRunningMediaFile() {
        PMLog.e("VocalNote", "stopRunningMediaFile");
        if (vocalNote != null)
            vocalNote.stopPlaying();
    }

    /**
     * Hides the chat area while a vocal note plays; viewChatView brings it back.
     */
    public void hideChatMessageView() {
        chatMessageView.setVisibility(View.GONE);
    }

    public void viewChatView() {
        chatMessageView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the duration and input frame size from srcMediaPath and clears the in-progress flag.
     * Any failure is only printed, which leaves the previous sizes in place, 640x480 by default.
     */
    protected void getFileInfo() {
        try {
            mediaFileInfo = new MediaFileInfo(new AndroidMediaObjectFactory());
            mediaFileInfo.setFileName(srcMediaPath);
            duration = mediaFileInfo.getDurationInMicroSec();

            VideoFormat videoFormat = (VideoFormat) mediaFileInfo.getVideoFormat();
            videoWidthIn = videoFormat.getVideoFrameSize().width();
            videoHeightIn = videoFormat.getVideoFrameSize().height();

            setTranscodeInProgress(false);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void setTranscodeInProgress(boolean inProgress) {

        isTranscodeInProgress = inProgress;
    }

    /**
     * Targets the "video/avc" type at the chosen size with the preset bitrate, 30 frames per
     * second and a key-frame interval of 1.
     */
    protected void configureVideoEncoder(MediaComposer mediaComposer, int videoWidthOut, int videoHeightOut) {
        VideoFormatAndroid videoFormat = new VideoFormatAndroid(videoMimeType, videoWidthOut, videoHeightOut);
        videoFormat.setVideoBitRateInKBytes(videoBitRateInKBytes);
        videoFormat.setVideoFrameRate(videoFrameRate);
        videoFormat.setVideoIFrameInterval(videoIFrameInterval);
        mediaComposer.setTargetVideoFormat(videoFormat);
    }

    /**
     * Targets AAC-LC audio at 48,000 Hz in two channels with a bitrate of 98,304.
     */
    protected void configureAudioEncoder(MediaComposer mediaComposer) {
        AudioFormatAndroid audioFormat = new AudioFormatAndroid(audioMimeType, audioSampleRate, audioChannelCount);
        audioFormat.setAudioBitrate(audioBitRate);
        audioFormat.setAudioAacProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaComposer.setTargetAudioFormat(audioFormat);
    }

    /**
     * The source and target files are set before either encoder is configured, and both are
     * applied to the composer passed in.
     */
    protected void setTranscodeParameters(MediaComposer mediaComposer) throws IOException {
        mediaComposer.addSourceFile(srcMediaPath);
        mediaComposer.setTargetFile(dstMediaPath);

        configureVideoEncoder(mediaComposer, videoWidthOut, videoHeightOut);
        configureAudioEncoder(mediaComposer);
    }

    /**
     * The flag is set only after transcode returns without an exception, because the work
     * continues in the background and reports through progressListener. progressBar must already
     * exist, which is why showResolutionPop opens the dialog before calling this. Any exception
     * goes to onTranscodeError.
     */
    public void startTranscode() {
        if (!isTranscodeInProgress) {
            try {
                progressBar.setProgress(0);
                transcode();

                isTranscodeInProgress = true;
            } catch (Exception e) {
                onTranscodeError();
            }
        }
    }

    /**
     * A fresh composer is used for each run, and the listener is attached before start so no
     * progress or completion callback is missed.
     */
    protected void transcode() throws Exception {
        mediaComposer = new MediaComposer(new AndroidMediaObjectFactory());
        mediaComposer.addProgressListener(progressListener);
        setTranscodeParameters(mediaComposer);
        mediaComposer.start();

    }

    /**
     * Does nothing unless a run is active. It stops the composer and sets transcodeCancelStatus,
     * so a later reportTranscodeDone sends nothing.
     */
    public void stopTranscode() {
        if (isTranscodeInProgress) {
            mediaComposer.stop();
            transcodeCancelStatus = true;
            setTranscodeInProgress(false);
            mediaComposer = null;
        }
    }

    /**
     * Composer callbacks are routed to the UI thread before touching views. A progress of 0.37
     * with a maximum of 100 sets the bar to 37.
     */
    public MediaComposer.IProgressListener progressListener = new MediaComposer.IProgressListener() {

        @Override
        public void onMediaStart() {
        }

        @Override
        public void onMediaProgress(float progress) {
            final float p = progress;

            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setProgress((int) (progressBar.getMax() * p));
                    }
                });
            } catch (Exception e) {

            }
        }

        @Override
        public void onMediaPause() {
        }

        @Override
        public void onMediaStop() {
        }

        @Override
        public void onError(Exception exception) {
            // The exception is kept in error before the dialog is closed and the failure toast
            // shown on the UI thread.
            error = exception;

            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        onTranscodeError();
                    }
                });
            } catch (Exception ex) {
            }

        }

        @Override
        public void onMediaDone() {
            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        onTranscodeDone();
                    }
                });
            } catch (Exception e) {

            }
        }
    };

    /**
     * The dialog is closed and the result sent first; the run state is cleared after that.
     */
    public void onTranscodeDone() {
        reportTranscodeDone();
        setTranscodeInProgress(false);
        mediaComposer = null;
        isTranscodedDone = true;
    }

    /**
     * Closes the dialog, clears the run state and shows the failure toast. isTranscodedDone is set
     * here as well, so it marks the run as finished rather than as successful.
     */
    public void onTranscodeError() {
        transcodeDialog.dismiss();
        setTranscodeInProgress(false);
        mediaComposer = null;
        isTranscodedDone = true;
        PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_transcoding_failed);
    }

    /**
     * Unless the run was cancelled, both path fields switch to the re-encoded file and it goes
     * through the same 7800 KiB split as uploadVideo. Here prepareFileForContact gets dataPath,
     * which now equals dstMediaPath.
     */
    private void reportTranscodeDone() {
        transcodeDialog.dismiss();

        if (!transcodeCancelStatus) {
            PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_transcoding_done);
            videoPath = dataPath = dstMediaPath;
            final File file = new File(videoPath);
            final long length = file.length() / 1024;

            if (length > 7800) {
                fs = new PMFileSender();
                boolean status = false;
                try {
                    Log.d("padth", dataPath);
                    if (dataPath == null) {
                        PMTools.showToastMessage(PeeeM.getAppContext(),
                                R.string.pm_image_path_issue);
                        return;
                    }
                    status = fs.prepareFileForContact(dataPath, mCurrentPMiD);
                } catch (FileNotFoundException e) {
                    PMLog.e("PeeeM", "File not found exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                if (status)
                    fs.start();
            } else {

                NameValuePair pic = new NameValuePair() {
                    @Override
                    public String getValue() {
                        return videoPath;
                    }

                    @Override
                    public String getName() {
                        return "video";
                    }
                };
                List<NameValuePair> listOfValues = new ArrayList<NameValuePair>();
                listOfValues.add(pic);

                new UploadVideo().execute(listOfValues);
            }
        }

    }

    /**
     * Three presets: high is 1280x720 at 2000, medium is 480x360 at 500, and low is 176x144 at 56,
     * all at 30 frames per second. Each then reads the source info, opens the progress dialog and
     * starts encoding, in that order, because startTranscode uses the progress bar the dialog
     * creates.
     */
    private void showResolutionPop() {

        final CharSequence[] items = {Util.getString(R.string.pm_comp_high, ChatView.this), Util.getString(R.string.pm_comp_med, ChatView.this), Util.getString(R.string.pm_comp_low, ChatView.this)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Util.getString(R.string.pm_choose_quality, ChatView.this));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:

                        videoWidthOut = 1280;
                        videoHeightOut = 720;
                        videoBitRateInKBytes = 2000;
                        videoFrameRate = 30;
                        getFileInfo();
                        showTranscodingPop();
                        startTranscode();
                        break;
                    case 1:

                        videoWidthOut = 480;
                        videoHeightOut = 360;
                        videoBitRateInKBytes = 500;
                        videoFrameRate = 30;
                        getFileInfo();
                        showTranscodingPop();
                        startTranscode();
                        break;
                    case 2:

                        videoWidthOut = 176;
                        videoHeightOut = 144;
                        videoBitRateInKBytes = 56;
                        videoFrameRate = 30;
                        getFileInfo();
                        showTranscodingPop();
                        startTranscode();
                        break;

                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Builds the progress dialog with a bar from 0 to 100 and a cancel button that calls
     * stopTranscode. setCancelable(false) leaves that button as the only way to end the dialog
     * early. It fills the screen width and sits centered.
     */
    private void showTranscodingPop() {

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.file_transcode_dialog, null);

        progressBar = (ProgressBar) promptsView.findViewById(R.id.transcode_dialog);
        transcodeCancel = (Button) promptsView.findViewById(R.id.transcode_cancel);
        TextView title = new TextView(this);

        title.setText(Util.getString(R.string.app_name, ChatView.this));
        title.setBackgroundColor(Color.DKGRAY);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.LEFT);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Dialog);
        // set the transcode layout as dialog content
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);
        transcodeDialog = alertDialogBuilder.create();
        // set custom title
        transcodeDialog.setCustomTitle(title);
        transcodeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTranscode();

            }
        });
        progressBar.setMax(100);
        Window window = transcodeDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        transcodeDialog.show();

    }

    public void closeOptionView() {
        imOptionView.hide();
    }

    /**
     * Same pattern as uploadImage for the recorded note. On success the contact gets MEO with the
     * server's reply, and the recording is moved under that name with moveMEOTo.
     */
    private class UploadVocalNote extends AsyncTask {
        String md5;

        @Override
        protected Object doInBackground(Object[] arg0) {
            try {

                md5 = PMTools
                        .upload("http://upload.chatapp.example/upload-memo.php",
                                (List<NameValuePair>) arg0[0]);
                return true;
            } catch (IOException e) {
                ERR err = new ERR();
                err.errorCode = Util.getString(R.string.pm_upload_memo_error, ChatView.this);
                PMNotification.getInstance().postNotification("ERR", err);
                return false;
            }
        }

        protected void onPreExecute() {
            dialog.setTitle(Util.getString(R.string.pm_upload, ChatView.this));
            dialog.setMessage(Util.getString(R.string.pm_upload_please_Wait, ChatView.this));
            dialog.setIndeterminate(true);
            dialog.show();
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            dialog.hide();
            if (!(Boolean) result)
                return;
            PMOutProtocol.MEO(mCurrentPMiD, md5);
            PMTools.moveMEOTo(mCurrentPMiD, md5);
        }

        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
        }

    }
}
