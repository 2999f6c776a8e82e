/*
 * start sets up the playback track on the calling thread and launches a capture thread that loops
 * while the volatile running flag is set. stop clears the flag and frees the track, and the
 * capture loop then stops and releases its recorder on its own thread. start, play and stop are
 * synchronized on the instance, so play never writes to a track that stop is releasing. The
 * connector may be swapped or cleared at any time, because the loop reads it once per frame.
 */
package com.alvovik.peeem.tools.VOIP;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.service.P2P.PMP2PConnection;
import com.alvovik.peeem.tools.PMLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One voice call: start() captures the microphone (8 kHz, 16-bit mono) and sends it over the P2P
 * connector in frames of 160 bytes, each after a 12-byte header (own pmid as a long, frame number
 * as an int, native byte order) that PeeeMService strips on the other side; play() writes received
 * audio to a voice-call AudioTrack; stop() ends both.
 */
public class PMVOIP {
	private static final String TAG = "VOIP";
	private static final int RATE = 8000;
	/**
	 * 160 bytes of 16-bit samples are 80 samples, which is 10 ms at 8000 Hz.
	 */
	private static final int FRAME = 160;

	private PMP2PConnection connector;
	private AudioTrack track;
	private volatile boolean running = false;

	public void setP2PConnector(PMP2PConnection connector) {
		this.connector = connector;
	}

	public PMP2PConnection getConnector() {
		return connector;
	}

	public synchronized void start() {
		// A second start while running does nothing, so only one track and one capture thread
		// exist.
		if (running)
			return;
		running = true;

		// Both buffers are at least four frames (640 bytes), even when the device minimum is
		// smaller.
		int outSize = Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT), FRAME * 4);
		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, outSize, AudioTrack.MODE_STREAM);
		track.play();

		final long ownPmid = PMMyself.getInstance().getPmid();
		new Thread(new Runnable() {
			@Override
			public void run() {
				capture(ownPmid);
			}
		}).start();
	}

	private void capture(long ownPmid) {
		int inSize = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), FRAME * 4);
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, inSize);
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			PMLog.e(TAG, "Can't open the microphone");
			recorder.release();
			return;
		}
		recorder.startRecording();
		byte[] frame = new byte[FRAME];
		int frameNumber = 0;
		while (running) {
			int read = recorder.read(frame, 0, FRAME);
			// A negative value is an AudioRecord error code and ends the capture. A zero read just
			// tries again.
			if (read < 0)
				break;
			if (read == 0)
				continue;
			// The header takes 8 bytes for the long and 4 for the int. A short read of 100 bytes
			// therefore gives a 112-byte packet.
			ByteBuffer packet = ByteBuffer.allocate(12 + read).order(ByteOrder.nativeOrder());
			packet.putLong(ownPmid).putInt(frameNumber++).put(frame, 0, read);
			PMP2PConnection c = connector;
			if (c != null)
				c.sendMessage(packet.array());
		}
		recorder.stop();
		recorder.release();
	}

	public synchronized void play(byte[] pcm) {
		// Audio that arrives before start or after stop is dropped.
		if (running && track != null && pcm.length > 0)
			track.write(pcm, 0, pcm.length);
	}

	public synchronized void stop() {
		running = false;
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
	}
}
