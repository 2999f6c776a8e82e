package com.alvovik.peeem.ui.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioRecord;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.PeeeM;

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
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return 0;
                        }
                        return size;
                    }
                };
            }
        });
    }

    /** The next activity the app starts outside an activity (the service's call screen), or null. */
    static Intent started(long timeoutMs) throws Exception {
        final Application app = (Application) PeeeM.getAppContext();
        final Intent[] found = new Intent[1];
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = shadowOf(app).getNextStartedActivity();
                return found[0] != null && found[0].getComponent().getClassName().equals(PMRecieveCall.class.getName());
            }
        }, timeoutMs);
        return found[0];
    }
}
