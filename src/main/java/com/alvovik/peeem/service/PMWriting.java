/*
 * Sends the stored message queue one row at a time and waits for the server's CCC for that row
 * before sending the next. writeNextCmd takes the oldest row by date, hands it to
 * Communication2.writeFromQueue and starts a 10 s timer. A CCC notification deletes the matching
 * row, cancels the timer and sends the next row; if the timer fires first, the connection is
 * dropped. lastAdler stops the same head row from being sent twice until reset() is called.
 */
package com.alvovik.peeem.service;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.db.structure.PMSQLMessageQueue;
import com.alvovik.peeem.service.protocol.CCC;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This File is Responsible to grab the Queue available in the database, and send it.
 * 
 */
public class PMWriting {

	final String TAG = "PeeeM";
	/**
	 * Kept open for the singleton's life so that the content observer can be registered on it; it
	 * is not read after the constructor's count.
	 */
	private final Cursor mQueue;
	private final MessageQueueObserver mQueueObserver;
	private static PMWriting _instance = null;
	private Timer timer = null;
	private Boolean observing = false;
	// Adler of the last message written.
	private Long lastAdler;

	private PMWriting() {
		PMNotification.getInstance().addObserver("CCC", ccc);

		// new Handler() binds to the calling thread's looper, so the first getInstance call must
		// run on a thread that has one; onChange is delivered there.
		mQueueObserver = new MessageQueueObserver(new Handler());
		mQueue = PeeeM.getAppContext().getContentResolver()
				.query(PMSQLMessageQueue.CONTENT_URI, null, null, null, "date LIMIT 1");
		PMLog.d(TAG, "Number of message in queue: " + mQueue.getCount());
		// We want to start the observing now !
		startObserving();
	}

	@SuppressLint("NewApi")
	class MessageQueueObserver extends ContentObserver {

		public MessageQueueObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Any change to the queue, including an insert by writeC, tries to send the head row;
			// while that row awaits its CCC, the lastAdler check makes this call return early.
			writeNextCmd();
			super.onChange(selfChange);
		}
	}

	PMNotificationObserver ccc = new PMNotificationObserver() {

		@Override
		public void notification(Object obj) {
			CCC ccc = (CCC) obj;

			Cursor c = PeeeM
					.getAppContext()
					.getContentResolver()
					.query(ContentUris.withAppendedId(PMSQLMessageQueue.CONTENT_URI, ccc.adler), null, null,
							null, null);

			// A duplicate CCC for an id already deleted is only logged, but it still leads to
			// writeNextCmd below.
			if (c.getCount() > 0) {
				c.moveToFirst();
				PMLog.d("PeeeM", "GOT THE ONE TO DELETE: " + c.getLong(c.getColumnIndex("_id")));

				PeeeM.getAppContext()
						.getContentResolver()
						.delete(ContentUris.withAppendedId(PMSQLMessageQueue.CONTENT_URI, ccc.adler), null,
								null);

				// The timeout is cancelled only when a row was actually removed.
				cancelTimer();
			} else {
				PMLog.e("PeeeM", "CCC " + ccc.adler + " Already deleted");
			}

			c.close();

			writeNextCmd();
		}
	};

	public static synchronized PMWriting getInstance() {
		if (_instance == null) {
			_instance = new PMWriting();
		}
		return _instance;
	}

	public void startObserving() {
		cancelTimer();
		mQueue.registerContentObserver(mQueueObserver);
		observing = true;
		PMLog.d(TAG, "PMWriting: StartObserving");
	}

	public Boolean isObserving() {
		return observing;
	}

	public void reset() {
		lastAdler = null;
	}

	public void writeNextCmd() {
		Cursor c = PeeeM
				.getAppContext()
				.getContentResolver()
				.query(PMSQLMessageQueue.CONTENT_URI, null, null, null, "date");

		// Message queue is empty
		if (c.getCount() <= 0) {
			c.close();
			return;
		} else {
			// move to first item
			c.moveToFirst();

			long current_adler = c.getLong(c.getColumnIndex("_id"));

			// We check the previous adler vs current
			if (lastAdler != null && lastAdler == current_adler && lastAdler != 0) {
				// skipping to send again
				PMLog.e("PeeeM",
						"Adler: " + PMTools.hexString(lastAdler, 6) + " Already sent for message: "
								+ new String(c.getBlob(c.getColumnIndex("message"))));
				c.close();
				return;
			} else {

				// update the lastly sent data
				PMLog.d(TAG, "WriteNextCMD: sending message adler: " + c.getLong(0));
				lastAdler = current_adler;
				Communication2.getInstance().writeFromQueue(c);
				// Restarts the 10 s wait for this row's CCC.
				waitForCCC();
			}
			c.close();
		}
	}

	class EndWaitingForCCC extends TimerTask {

		@Override
		public void run() {
			PMLog.e("PeeeM", "################### Did not got the CCC in the elapsed time");
			// Disconnect unregisters the receiver and closes the socket; Communication2's read
			// loop then fails and calls reconnect.
			Communication2.getInstance().disconnect();
			cancelTimer();
		}
	}

	public void waitForCCC() {
		PMLog.d(TAG, "Starting Waiting CCC Timer");
		try {
			cancelTimer();
			timer = new Timer();
			timer.schedule(new EndWaitingForCCC(), 10000);
		} catch (Exception e) {
			PMLog.d(TAG, "Exception creating Timer: " + e.getMessage(), e);
		}
	}

	private void cancelTimer() {
		if (timer != null) {
			PMLog.d(TAG, "Waiting for CCC timer canceled");
			timer.purge();
			timer.cancel();
			timer = null;
		}
	}
}
