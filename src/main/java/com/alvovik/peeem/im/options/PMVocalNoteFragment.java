package com.alvovik.peeem.im.options;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alvovik.peeem.R;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.VOIP.PMVocalNote;
import com.alvovik.peeem.ui.secondary.ChatView;
import com.alvovik.peeem.util.Util;

/**
 * Drives one voice note through a single start/stop button whose click listener is swapped as the
 * state changes, plus cancel and send buttons and a progress bar. In recording mode the button
 * goes record, then stop recording, then alternates between play and stop playing; in player mode
 * it starts at play. initRecorder or initPlayer must run before the view is created, because
 * onCreateView reads forRecording to pick the first listener and every listener uses _vocalNote. A
 * "note_done" notification, registered in onCreateView and removed in onDestroy, puts the button
 * back to play.
 */
public class PMVocalNoteFragment extends Fragment {
	private ImageView play, cancel;
	private Button send;
	int x = 0;
	private ProgressBar bar;
	private final String TAG = "PMVocalNoteRecieved";
	CountDownTimer timer, playTimer;
	PMVocalNote _vocalNote;
	boolean status = false;
	int modes = 2;
	String _pmid = "", _meo = "";
	/**
	 * Defaults to true and stays true until a recording is stopped; cancel_listener uses it to
	 * choose between stopping the recorder and stopping playback.
	 */
	Boolean forRecording = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_vocal_note_layout, null);
		play = (ImageView) view.findViewById(R.id.btnStartProcess);
		if (forRecording) {
			play.setOnClickListener(record_listener);
			play.setImageResource(R.drawable.start_rec);
		} else {
			play.setOnClickListener(play_listener);
		}
		cancel = (ImageView) view.findViewById(R.id.btnCancelProcess);
		cancel.setOnClickListener(cancel_listener);

		bar = (ProgressBar) view.findViewById(R.id.progressBar);
		bar.setMax(100);
		send = (Button) view.findViewById(R.id.btnSend);
		send.setOnClickListener(send_listener);
		PMNotification.getInstance().addObserver("note_done", note_done);

		return view;
	}

	public void initPlayer(String pmid, String meo) {
		_pmid = pmid;
		_meo = meo;
		_vocalNote = new PMVocalNote(Util.getMeoFile(pmid, meo));
		forRecording = false;
	}

	public void initRecorder() {
		forRecording = true;
		_vocalNote = new PMVocalNote();
	}

	/**
	 * Notifications may arrive off the UI thread, so the button change is posted through
	 * runOnUiThread.
	 */
	PMNotificationObserver note_done = new PMNotificationObserver() {

		@Override
		public void notification(Object obj) {

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					play.setImageResource(R.drawable.play_rec);
					play.setOnClickListener(play_listener);

				}
			});

		}
	};

	@Override
	public void onDestroy() {
		PMNotification.getInstance().removeObserver("note_done", note_done);
		super.onDestroy();
	}

	/**
	 * Over 180000 ms at 500 ms per tick, the bar is refreshed up to 360 times; since onCreateView
	 * sets the bar's max to 100, getPercent is shown as a percentage.
	 */
	private void startTimer() {
		// refreshes the progress bar every half second, for up to three minutes
		playTimer = new CountDownTimer(180000, 500) {
			public void onTick(long millisUntilFinished) {
				bar.setProgress(_vocalNote.getPercent());

			}

			public void onFinish() {
			}
		};
		playTimer.start();
	}

	/**
	 * playTimer is null until startTimer has run once, so stopping before any start does nothing.
	 */
	private void stopTimer() {
		if (playTimer != null)
			playTimer.cancel();
	}

	private final View.OnClickListener play_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PMLog.d("VocalNote", "Start Player Listener");
			startTimer();
			_vocalNote.startPlayer();
			play.setImageResource(R.drawable.stop_rec);
			play.setOnClickListener(stop_player_listener);

		}
	};

	private final View.OnClickListener record_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PMLog.d("VocalNote", "Start Record listener");
			play.setImageResource(R.drawable.stop_rec);
			startTimer();
			_vocalNote.startRecorder();
			play.setOnClickListener(stop_recorder_listener);

		}
	};

	private final View.OnClickListener stop_player_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PMLog.d("VocalNote", "Stop player listener...");
			_vocalNote.stopPlaying();
			stopTimer();
			play.setImageResource(R.drawable.play_rec);
			play.setOnClickListener(play_listener);

		}
	};

	/**
	 * Stopping a recording makes the send button visible and sets forRecording to false, so a
	 * later cancel stops playback rather than the recorder.
	 */
	private final View.OnClickListener stop_recorder_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PMLog.d("VocalNote", "Stop record listener...");
			stopTimer();
			_vocalNote.stopRecorder();
			 send.setVisibility(View.VISIBLE);
			play.setImageResource(R.drawable.play_rec);
			play.setOnClickListener(play_listener);
			forRecording = false;
		}
	};

	/**
	 * Stops playback and resets the note before calling ChatView.sendVocalNote, then clears the
	 * bar, passes this fragment and TAG to switchContent and calls viewChatView.
	 */
	private final View.OnClickListener send_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			_vocalNote.stopPlaying();
			_vocalNote.reset();
			PMLog.d("VocalNote", "send listener...");
			((ChatView) getActivity()).sendVocalNote();
			bar.setProgress(0);
			((ChatView) getActivity())
					.switchContent(PMVocalNoteFragment.this, TAG);
			((ChatView) getActivity()).viewChatView();
		}
	};

	/**
	 * Before a recording is stopped, cancel stops the recorder; after that, or in player mode, it
	 * stops playback and resets the note. Either way the host gets this fragment through
	 * switchContent and returns to the chat view.
	 */
	private final View.OnClickListener cancel_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PMLog.d("VocalNote", "Cancel listener...");
			if(forRecording)
				_vocalNote.stopRecorder();
			else {
				_vocalNote.stopPlaying();
				_vocalNote.reset();
			}
			((ChatView) getActivity()).switchContent(
					PMVocalNoteFragment.this, TAG);
			((ChatView) getActivity()).viewChatView();

		}
	};

}
