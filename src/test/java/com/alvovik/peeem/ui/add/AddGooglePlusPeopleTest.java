/*
 * Checks the Google+ add-contact screen: Bob is bound with a Google+ id, and Alice signs in with
 * two people in her circle. Opening the list must first send a GGP frame listing both ids. Tapping
 * Bob must send ADD and NFO frames. Tapping Carol must start an ACTION_SEND share whose text is
 * the invitation.
 */
package com.alvovik.peeem.ui.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.SocialHarness;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMServer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.PlusShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddGooglePlusPeopleTest {

    @Test
    public void personWhoUsesTheAppGetsARequestOthersAnInvite() throws Exception {
        PeeeMServer server = AppHarness.server();
        // Bob signed in with Google+ (id g-bob) on his phone.
        com.alvovik.peeem.MainActivity main = SocialHarness.bobBoundThenAliceIn("SGP" + Frame.s(2, "g-bob"));
        // The two createPerson calls fix the row order, so row 0 is Bob and row 1 is Carol in the
        // list opened below.
        GoogleApiClient.signIn("alice@mail.example", "g-alice", "Alice G", "g-token-alice",
                PlusShare.createPerson("g-bob", "Bob Plus"), PlusShare.createPerson("g-carol", "Carol Plus"));
        Activity people = SocialHarness.friendLists(main, R.id.add_google, PMAddByGooglePlus.class, "Bob Plus", "Carol Plus");
        // The wait limit is 1 here against 10000 elsewhere, so the GGP frame with both ids must
        // already have been sent by the time friendLists returns.
        assertNotNull(server.waitFrame("alice@mail.example", "GGP", Frame.s(5, "[\"g-bob\",\"g-carol\"]"), 1));

        SocialHarness.tapAndConfirm(people, 0);
        String bob = SocialHarness.bobInAdd(server);
        assertNotNull("no ADD", SocialHarness.sent(server, "alice@mail.example", "ADD", bob));
        // NFO is matched against the lowercased form of the id seen in ADD, so the two frames are
        // expected to carry the same id in different case.
        assertNotNull("no NFO", SocialHarness.sent(server, "alice@mail.example", "NFO", bob.toLowerCase()));

        // Carol does not use the app: the Google+ share opens with the invitation.
        SocialHarness.tapAndConfirm(people, 1);
        // The invitation leaves as a started activity rather than a dialog; its text is two string
        // resources joined by one space.
        Intent invite = shadowOf(people).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals(people.getString(R.string.pm_join_peeem) + " " + people.getString(R.string.pm_join_share_msg),
                invite.getStringExtra(Intent.EXTRA_TEXT));
    }
}
