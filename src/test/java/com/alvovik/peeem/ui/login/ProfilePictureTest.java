/*
 * Logs in as an existing account and reaches ProfileChange with a live session. It then sets the
 * profile picture twice: first from a gallery Uri, then from the camera, with the screen recreated
 * before the camera result arrives. After each choice the server account's avatar must become
 * non-null. pictureCame resets it to null, so the second check cannot pass on the first upload.
 * endSession runs after the test to end the session it opened.
 */
package com.alvovik.peeem.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.OwnPresenceTest;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.server.PeeeMServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** ProfileChange's picture, from the gallery and from the camera. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePictureTest {

    @After
    public void endSession() throws Exception {
        AppHarness.endSession();
    }

    /** Waits until the server has a picture from the user, and forgets it for the next one. */
    private static boolean pictureCame(final PeeeMServer server, final String login) throws Exception {
        // Polls for up to 10 s; the avatar is cleared whether or not it arrived, so each later
        // call starts from null.
        boolean came = AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.account(login).avatar != null;
            }
        }, 10000);
        server.account(login).avatar = null;
        return came;
    }

    private static void save(Bitmap.CompressFormat format, File file) throws Exception {
        // Writes a 300 by 200 solid red bitmap at quality 100; all it needs to be is a valid image
        // in the requested format.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // The stream is closed only on success; a failing compress or write throws and fails the
        // test anyway.
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(format, 100, out);
        out.close();
    }

    @Test
    public void pictureFromGalleryAndFromCameraIsSent() throws Exception {
        final PeeeMServer server = AppHarness.server();
        AppHarness.account("carl@mail.example", "carl-pw", "Carl");
        Credentials login = Robolectric.buildActivity(Credentials.class).setup().get();
        ((TextView) login.findViewById(R.id.email)).setText("carl@mail.example");
        ((TextView) login.findViewById(R.id.password)).setText("carl-pw");
        login.findViewById(R.id.cred_login).performClick();
        Intent toProfile = AppHarness.nextStarted(login, 20000);
        AppHarness.startService();
        ActivityController<ProfileChange> screen = Robolectric.buildActivity(ProfileChange.class, toProfile).setup();
        // A non-zero pmid shows the session is up before any picture is chosen, so an upload has a
        // connection to go through.
        assertTrue("no session", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PMMyself.getInstance().getPmid() != 0;
            }
        }, 20000));

        // From the gallery, read through its Uri (KitKat and later).
        File gallery = File.createTempFile("gallery", ".png");
        save(Bitmap.CompressFormat.PNG, gallery);
        ProfileChange profile = screen.get();
        profile.findViewById(R.id.icon).performClick();
        // Item 1 of the picture dialog starts the gallery pick; its result is fed back at once
        // with the temp file's Uri as data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        assertTrue("the gallery picture was not sent", pictureCame(server, "carl@mail.example"));

        // From the camera, while which the screen was recreated.
        Robolectric.buildContentProvider(OwnPresenceTest.Gallery.class).create("media"); // as the media scanner
        profile.findViewById(R.id.icon).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(profile).getNextStartedActivityForResult().intent.getAction());
        // The camera result below carries no data, so the JPEG is written beforehand to the fixed
        // file under external storage that the screen is expected to read.
        save(Bitmap.CompressFormat.JPEG, new File(Environment.getExternalStorageDirectory(), "Peeem/temp/temp.jpg"));
        // After recreation the new ProfileChange instance, not the one that launched the camera,
        // must handle the capture request code.
        screen.recreate();
        screen.get().onActivityResult(ProfileChange.RESULT_CAPTURE_IMAGE, Activity.RESULT_OK, null);
        assertTrue("the camera picture was not sent", pictureCame(server, "carl@mail.example"));
        // Continue is clicked on the recreated instance, which must still open the next screen
        // within 20 s.
        screen.get().findViewById(R.id.login).performClick();
        assertNotNull("Continue did not open the main screen", AppHarness.nextStarted(screen.get(), 20000));
    }
}
