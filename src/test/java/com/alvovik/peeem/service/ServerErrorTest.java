/*
 * Checks how an ERR reaches the user as a toast, judged by the latest toast's text. The first case
 * goes through the server from an add request. The other two post ERR objects straight to
 * PMNotification under the ERR name, bypassing the server, to cover a non-numeric code and a
 * numeric code with no text.
 */
package com.alvovik.peeem.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.service.protocol.ERR;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.ui.add.PMAddActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerErrorTest {

    /**
     * Polls up to 10000 ms until the latest toast's text equals text; earlier toasts are not
     * looked at.
     */
    private static boolean toast(final String text) throws Exception {
        return AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000);
    }

    @Test
    public void errorCodesBecomeTheirTextsOrShowAsTheyAre() throws Exception {
        AppHarness.server();
        AppHarness.account("err@mail.example", "err-pw", "Err");
        MainActivity main = AppHarness.logIn("err@mail.example", "err-pw");

        // An add request to an id that no account has: the server's ERR 004, its text from error.php.
        main.findViewById(R.id.btnAddContact).performClick();
        Activity add = Robolectric.buildActivity(PMAddActivity.class, AppHarness.nextStarted(main, 5000)).setup().get();
        ((TextView) add.findViewById(R.id.add_pmid)).setText("00fff000");
        add.findViewById(R.id.add_pmid_send).performClick();
        assertTrue("no error text", toast("No PeeeM user has this id."));

        // A code that is not a number shows as it is.
        ERR err = new ERR();
        err.errorCode = "X9Z";
        PMNotification.getInstance().postNotification("ERR", err);
        assertTrue(toast("X9Z"));

        // error.php has no text for the code: no toast.
        ShadowToast.reset();
        err.errorCode = "999";
        PMNotification.getInstance().postNotification("ERR", err);
        // A poll that never succeeds, used only to let 2000 ms pass so a late toast could show
        // before the checks.
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, 2000);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
