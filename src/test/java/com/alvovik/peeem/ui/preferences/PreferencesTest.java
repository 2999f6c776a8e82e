/*
 * Checks two jobs of the preferences screen. The name dialog sends the trimmed name to the server,
 * and the left nav shows it. The sound and vibration boxes decide whether an incoming message
 * plays a sound and vibrates. Rob and Pref are added as contacts of each other before Pref logs
 * in. Sounds are counted through MediaPlayer creations, and vibration is read from the shadow
 * vibrator.
 */
package com.alvovik.peeem.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.tools.PMTools;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void nameGoesToServerAndSoundAndVibrationFollowTheBoxes() throws Exception {
        final PeeeMServer server = AppHarness.server();
        AppHarness.account("rob@mail.example", "rob-pw", "Rob");
        AppHarness.account("pref@mail.example", "pref-pw", "Pref");
        server.addContact("pref@mail.example", "rob@mail.example", "default");
        server.addContact("rob@mail.example", "pref@mail.example", "default");
        MainActivity main = AppHarness.logIn("pref@mail.example", "pref-pw");

        main.findViewById(R.id.btnPreferences).performClick();
        Intent toPrefs = AppHarness.started(PMPreferences.class, 5000);
        PMPreferences prefs = Robolectric.buildActivity(PMPreferences.class, toPrefs).setup().get();
        prefs.findViewById(R.id.text_user_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("  Preferred Name ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("STP never reached the server", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls the server's stored account name for up to 15 s.
                return "Preferred Name".equals(server.account("pref@mail.example").name);
            }
        }, 15000));
        main.implementLeftNav(); // what MainActivity.onResume runs when the user comes back
        assertEquals("Preferred Name", ((TextView) main.findViewById(R.id.peeem_name)).getText().toString());

        // Sound and vibration off: an incoming message stays silent; back on: it sounds and vibrates.
        final AtomicInteger players = new AtomicInteger();
        // Counts every MediaPlayer created from here on, with each creation taken as one sound
        // played.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.incrementAndGet();
            }
        });
        Vibrator vibrator = (Vibrator) prefs.getSystemService(Context.VIBRATOR_SERVICE);
        // Each click toggles its box; this pair turns sound and vibration off, and the pair below
        // turns them back on.
        prefs.findViewById(R.id.chk_sound).performClick();
        prefs.findViewById(R.id.chk_vibrate).performClick();
        PeeeMClient rob = PeeeMClient.connect("rob@mail.example", "rob-pw");
        // me is the user's own pmid in hex, used as the recipient in Rob's MGA frames.
        String me = PMTools.toHexString(PMMyself.getInstance().getPmid());
        String robHex = Frame.hex(server.account("rob@mail.example").pmid);
        rob.send("MGA001" + me + "0000a001" + Frame.s(4, "quiet") + "\n");
        // The ACK carries Rob's pmid and the message id, so it proves the message was handled
        // before silence is checked.
        assertNotNull("the message never came", AppHarness.sent("pref@mail.example", "ACK", robHex + "0000a001", 15000));
        assertEquals(0, players.get());
        // Zero milliseconds means no vibration happened.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        prefs.findViewById(R.id.chk_sound).performClick();
        prefs.findViewById(R.id.chk_vibrate).performClick();
        rob.send("MGA001" + me + "0000a002" + Frame.s(4, "loud") + "\n");
        assertTrue("no sound", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // One player means the loud message made the only sound, since the quiet one made
                // none.
                return players.get() == 1;
            }
        }, 15000));
        // The vibration lasts 300 ms.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        rob.close();
    }
}
