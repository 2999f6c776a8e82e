/*
 * Checks that a voice note whose recording file is missing is not sent. After record(null) the
 * file is deleted and send is tapped. The upload error toast must then appear within 20 s, no MEO
 * from the user may reach the server within 1 s, and the message list must stay empty.
 */
package com.alvovik.peeem.ui.secondary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FailedUploadTest {

    // S16: the recorder left no file, so the server refuses the upload: the user reads why, and
    // no MEO goes out.
    @Test
    public void failedUploadSendsNothingAndSaysSo() throws Exception {
        MediaChat chat = new MediaChat("err-a@mail.example", "err-b@mail.example");
        // record(null) writes nothing, and delete also removes any file left from before, so there
        // is nothing to upload.
        chat.record(null).delete();
        chat.view.findViewById(R.id.btnSend).performClick();
        final String error = PeeeM.getAppContext().getString(R.string.pm_upload_memo_error);
        assertTrue("no message", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return error.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 20000));
        // A null result means no MEO for this account arrived within 1000 ms after the error
        // showed.
        assertNull(chat.server.waitFrame("err-a@mail.example", "MEO", "", 1000));
        // Running the main looper's pending work first means a bubble posted late would still be
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) chat.view.findViewById(R.id.chatview_message_list)).getAdapter().getCount());
    }
}
