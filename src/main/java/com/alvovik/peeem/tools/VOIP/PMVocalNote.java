/*
 * Holds at most one MediaRecorder or MediaPlayer at a time. Each start method first calls
 * stopRunningMedia, which ends and frees whatever exists, so switching between recording and
 * playing needs no other calls. The no-argument constructor always uses the same temp file, so
 * each recording overwrites the last one. getPercent reads whichever object is alive, checking the
 * recorder first.
 */
package com.alvovik.peeem.tools.VOIP;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;

import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;

import java.io.File;
import java.io.IOException;

/**
 * A vocal note: records to the temp file that ChatView.sendVocalNote uploads, or plays a given
 * file. The end of a playback posts PMNotification "note_done".
 */
public class PMVocalNote {
	private static final String TAG = "VocalNote";
	/** Longest recording, as long as PMVocalNoteFragment's progress timer. */
	private static final int MAX_DURATION = 180000;

	private final File file;
	private MediaRecorder recorder;
	private MediaPlayer player;
	private long recordStart;

	/** For recording; the note can be played back once recorded. */
	public PMVocalNote() {
		File dir = new File(Environment.getExternalStorageDirectory().getPath(), "/PeeeM/");
		dir.mkdirs();
		file = new File(dir, "tempRecoring.pmv");
	}

	/** For playing the given file. */
	public PMVocalNote(File file) {
		this.file = file;
	}

	public void startRecorder() {
		stopRunningMedia();
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// When the limit is reached the recorder field stays set, so getPercent reads 100 until
		// stopRecorder runs.
		recorder.setMaxDuration(MAX_DURATION);
		recorder.setOutputFile(file.getAbsolutePath());
		try {
			recorder.prepare();
			recorder.start();
			// recordStart is set only after a successful start. It is the base for the recording
			// progress in getPercent.
			recordStart = SystemClock.elapsedRealtime();
		} catch (IOException e) {
			PMLog.e(TAG, "Can't record to " + file, e);
			// Setting the field back to null makes stopRecorder and getPercent treat the note as
			// not recording.
			recorder.release();
			recorder = null;
		}
	}

	public void stopRecorder() {
		if (recorder == null)
			return;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop right after start, before any audio: the file holds no note.
			PMLog.e(TAG, "Nothing recorded", e);
		}
		recorder.release();
		recorder = null;
	}

	public void startPlayer() {
		stopRunningMedia();
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				PMNotification.getInstance().postNotification("note_done", null);
			}
		});
		try {
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
			player.start();
		} catch (IOException e) {
			PMLog.e(TAG, "Can't play " + file, e);
			player.release();
			player = null;
		}
	}

	public void stopPlaying() {
		// Only a playing player is stopped. It stays held until reset frees it.
		if (player != null && player.isPlaying())
			player.stop();
	}

	/** Frees the player; the next startPlayer starts the note again. */
	public void reset() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Stops whatever runs, recording or playback. */
	public void stopRunningMedia() {
		// The recorder is handled first, then the player. stopPlaying must run before reset nulls
		// the player.
		stopRecorder();
		stopPlaying();
		reset();
	}

	/** Progress 0..100 of the playback, or of the recording against its longest duration. */
	public int getPercent() {
		if (recorder != null)
			return (int) Math.min(100, (SystemClock.elapsedRealtime() - recordStart) * 100 / MAX_DURATION);
		if (player != null) {
			int duration = player.getDuration();
			if (duration > 0)
				return player.getCurrentPosition() * 100 / duration;
		}
		return 0;
	}
}
