/*
 * Shared helpers for call tests on Robolectric's audio shadows. deviceAudio must run before a
 * call, so that tones and microphone reads behave like a device. tapCall waits until the contact
 * is shown, clicks call and returns the intent the service starts for PMRecieveCall. timerRuns and
 * hangUp then check the running call and its end; hangUp reads EVO from the peer's raw client.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioRecord;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;

import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Test helper for the call screen: a device's sounds and microphone, and the screen's intent. */
final class CallScreen {
    private CallScreen() {
    }

    /** Tones that play for a second, and a microphone that gives 10 ms of silence per read. */
    static void deviceAudio() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every source gets the same media info, whatever its data, so all tones behave
                // alike.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                        try {
                            // Sleeping 10 ms per read paces the recording loop like real capture,
                            // instead of spinning.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            // On interrupt the read reports zero bytes instead of throwing, so a
                            // stopping recorder sees an empty read.
                            return 0;
                        }
                        // Reports the whole requested size as read, leaving the buffer as the
                        // caller passed it.
                        return size;
                    }
                };
            }
        });
    }

    /** Taps the call button on Bob's row once the list shows him; the call screen's intent, or null. */
    static Intent tapCall(final MainActivity main) throws Exception {
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.shows(main.getWindow().getDecorView(), "Bob");
            }
        }, 10000));
        main.findViewById(R.id.call).performClick();
        return started(15000);
    }

    /** Whether the call screen's timer shows the first seconds of a call within 5 s. */
    static boolean timerRuns(Activity screen) throws Exception {
        final TextView timer = (TextView) screen.findViewById(R.id.lbl_elapsed_time);
        return AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Matches 00:00 through 00:09 only, so a timer that is stuck blank or already past
                // ten seconds fails.
                return timer.getText().toString().matches("00:0\\d");
            }
        }, 5000);
    }

    /** Ends the call with that button: EVO with the user's pmid reaches the peer, the screen closes. */
    static void hangUp(Activity screen, int button, PeeeMClient peer, long user) throws Exception {
        screen.findViewById(button).performClick();
        Frame evo = AppHarness.next(peer, "EVO", 10000);
        assertNotNull("no EVO reached the peer", evo);
        assertEquals(user, evo.hex());
        // Checked right after EVO arrives, so the screen must already have called finish by then.
        assertTrue(screen.isFinishing());
    }

    /** The next activity the app starts outside an activity (the service's call screen), or null. */
    static Intent started(long timeoutMs) throws Exception {
        return AppHarness.started(PMRecieveCall.class, timeoutMs);
    }
}
