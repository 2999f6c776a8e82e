/*
 * Both public methods go through play. play creates a MediaPlayer for a raw resource, starts it
 * and releases it from its own completion listener, so callers never hold a player.
 */
package com.alvovik.peeem.tools;

import android.media.MediaPlayer;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;

/**
 * Short notification sounds, each played once by its own MediaPlayer.
 */
public class SoundPlayer {

	public static void playMsgSound() {
		play(R.raw.ouverture);
	}

	public static void playAddSound() {
		play(R.raw.pendulum);
	}

	private static void play(int resId) {
		MediaPlayer player = MediaPlayer.create(PeeeM.getAppContext(), resId);
		// create returns null when the resource can't be prepared. The sound is then skipped with
		// an error log.
		if (player == null) {
			PMLog.e("SoundPlayer", "Can't play sound " + resId);
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
}
