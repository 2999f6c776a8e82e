/*
 * Opens a group chat with a fixed id and shares it from the share button. The on-screen id must be
 * "#" followed by eight lowercase hex digits. The share text handed to the third network entry
 * must contain the group name and the id in uppercase.
 */
package com.alvovik.peeem.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareGroupIdTest {

    @Test
    public void shareButtonHandsTheGroupNameAndHexIdToTheChosenNetwork() throws Exception {
        // A Google account is signed in before the chat opens.
        GoogleApiClient.signIn("pia@gmail.example", "1001", "Pia", "google-token");
        PMGroupChatView chat = Robolectric.buildActivity(PMGroupChatView.class,
                new Intent().putExtra("groupid", 0xc0ffeeL).putExtra("groupname", "Woods")).setup().get();
        // 0xc0ffee is shown zero-padded to eight lowercase hex digits after "#".
        assertTrue(AppHarness.shows(chat.findViewById(R.id.groupId), "#00c0ffee"));

        chat.findViewById(R.id.share_btn).performClick();
        // Choosing item 2 must start an activity whose intent carries the share text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Google+
        Intent share = AppHarness.nextStarted(chat, 5000);
        assertNotNull("nothing shared", share);
        // The shared text uses the uppercase form 00C0FFEE without "#", unlike the lowercase form
        // shown on screen.
        assertEquals("Join my group Woods on PeeeM with the ID 00C0FFEE #PeeeM @SampleChatApp",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
