package com.alvovik.peeem.ui.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.PlusShare;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddGooglePlusPeopleTest {

    @Test
    public void personWhoUsesTheAppGetsARequestOthersAnInvite() throws Exception {
        PeeeMServer server = AppHarness.server();
        AppHarness.account("bob@mail.example", "bob-pw", "Bob");
        PeeeMClient bob = PeeeMClient.connect("bob@mail.example", "bob-pw");
        bob.send("00b0b1", "SGP" + Frame.s(2, "g-bob") + "\n"); // a fresh ack id: Bob signed in with Google+ on his phone
        assertNotNull(bob.next("CCC", 5000));
        AppHarness.account("alice@mail.example", "alice-pw", "Alice");
        MainActivity main = AppHarness.logIn("alice@mail.example", "alice-pw");

        GoogleApiClient.signIn("alice@mail.example", "g-alice", "Alice G", "g-token-alice",
                PlusShare.createPerson("g-bob", "Bob Plus"), PlusShare.createPerson("g-carol", "Carol Plus"));
        main.findViewById(R.id.btnAddContact).performClick();
        PMAddActivity add = Robolectric.buildActivity(PMAddActivity.class, AppHarness.nextStarted(main, 5000)).setup().get();
        add.findViewById(R.id.add_google).performClick();
        Intent toPeople = AppHarness.nextStarted(add, 10000);
        assertNotNull("GGP got no answer", toPeople);
        assertEquals(PMAddByGooglePlus.class.getName(), toPeople.getComponent().getClassName());
        assertNotNull(server.waitFrame("alice@mail.example", "GGP", Frame.s(5, "[\"g-bob\",\"g-carol\"]"), 1));
        final PMAddByGooglePlus people = Robolectric.buildActivity(PMAddByGooglePlus.class, toPeople).setup().get();
        assertTrue("no people listed", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<ListView> lists = AppHarness.listViews(people.getWindow().getDecorView());
                return lists.size() == 2 && lists.get(0).getAdapter() != null && lists.get(1).getAdapter() != null;
            }
        }, 5000));
        List<ListView> lists = AppHarness.listViews(people.getWindow().getDecorView());
        assertEquals(1, lists.get(0).getAdapter().getCount());
        assertTrue(AppHarness.shows(lists.get(0).getAdapter().getView(0, null, lists.get(0)), "Bob Plus"));
        assertTrue(AppHarness.shows(lists.get(1).getAdapter().getView(0, null, lists.get(1)), "Carol Plus"));

        AppHarness.tapAndConfirm(lists.get(0), 0);
        String bobId = Frame.hex(server.account("bob@mail.example").pmid);
        assertNotNull("no ADD", AppHarness.sent(server, "alice@mail.example", "ADD", bobId.toUpperCase()));
        assertNotNull("no NFO", AppHarness.sent(server, "alice@mail.example", "NFO", bobId));

        // Carol does not use the app: the Google+ share opens with the invitation.
        AppHarness.tapAndConfirm(lists.get(1), 0);
        Intent invite = shadowOf(people).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals(people.getString(R.string.pm_join_peeem) + " " + people.getString(R.string.pm_join_share_msg),
                invite.getStringExtra(Intent.EXTRA_TEXT));
        bob.close();
    }
}
