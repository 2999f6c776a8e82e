/*
 * Sends a local file, chosen by URI, to a peer over a PMP2PConnection, split into the same parts
 * and 5000-byte chunks that the receiver expects. Call prepareFileForContact first to open the
 * file, pick the random adler value that identifies the transfer, and create the connection. Then
 * call start, which waits for the P2S and P2R notifications while connecting on a background
 * thread. From then on the transfer is driven by the peer: each 'R' acknowledgement for chunk n of
 * a part triggers sending chunk n+1 of that part. A D2C notification with status 3 marks the
 * transfer complete.
 */
package com.alvovik.peeem.tools.FileTransfer;

import android.net.Uri;
import android.util.Log;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.service.P2P.PMP2PConnection;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.D2C;
import com.alvovik.peeem.service.protocol.P2R;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.ui.main.PMFiles;
import com.alvovik.peeem.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PMFileSender {
	RandomAccessFile _fileInput;
	File _file;
	long _fileSize;
	float _currentSpeed = 0f;
	int _nbParts = 1;
	int _totalChunks = 0;
	static final int CHUNKSIZE = 5000;
	static final int NBPARTS = 10;
	public long _adler;
	int externalPort;
	int internalPort;
	String localIp;
	public long _pmid;
	String udpRDVIp;
	int udpRDVPort;
	String _filename;
	String _filePath;
	int[] _currentChunks;	
	boolean _transfer_completed = false;
	int _current_percent = 0;

	int[] _checkedChunks;
	
	PMP2PConnection _p2p;
	
	public boolean isSending;
	
	public PMFileSender() {
		PMNotification.getInstance().addObserver("D2C", d2c);
	}
	
	/**
	 * Progress only ever increases: the database is updated only when the rounded-up percentage
	 * exceeds the last stored value. For example, acknowledged chunk indices summing to 7 out of
	 * 20 chunks gives 35.
	 */
	public void updatePercentDone() {
		int res = 0;
		for (int i = 0; i < _nbParts; i++)
			res += _currentChunks[i];
		double percent = (res / (double) _totalChunks) * 100;
		int per = (int) Math.ceil(percent);
		PMLog.d("P2P", "Current: " + _current_percent + " + sss: " + percent );
		if (_current_percent < per)
		{
			_current_percent = per;
			PMLog.d("PeeeM", "Updating percent : " + _current_percent);
			PMSQLHandler.getInstance().updateP2PPercent(_pmid, _adler, _current_percent);	
		}
	}
	
    PMNotificationObserver d2c = new PMNotificationObserver() {
		@Override
		public void notification(Object obj) {
			D2C d2c = (D2C) obj;
			// Stops listening once the D2C for this transfer's adler arrives. The status check
			// below does not depend on that match.
			if (d2c.adler == _adler)
				PMNotification.getInstance().removeObserver("D2C", this);
			
			if (d2c.status == 3){
				_transfer_completed = true;
				PMSQLHandler.getInstance().setP2Pstatus(d2c.pmid, d2c.adler, 5);
				PMSQLHandler.getInstance().updateP2PPercent(d2c.pmid, d2c.adler, 100);
			}
		}
    };
	
	/**
	 * @param filePath: uri of the file.
	 * @return false if the uri could not be resolved to a file path
	 * @throws FileNotFoundException 
	 */
	public boolean prepareFileForContact(String filePath, long pmid) throws FileNotFoundException {
		Uri uri = Uri.parse(filePath);
		_filePath = PMTools.getPathFromURI(uri);
		if (_filePath == null) {
			PMTools.showToastMessage(PeeeM.getAppContext(), Util.getString(R.string.pm_image_path_issue, PeeeM.getAppContext()));
			return false;
		}
		_file = new File(_filePath);
        _filename = _file.getName();
        _fileInput = new RandomAccessFile(_file, "r");
        try {
			_fileSize = _fileInput.length();
		} catch (IOException e) {
			e.printStackTrace();
		}
        _pmid = pmid;
        // The adler value is a non-negative random number below MAX_ADLER. Both sides compare it
        // against incoming D2C notifications to recognise this transfer.
        _adler = Math.abs(PMOutProtocol.rand.nextLong() % PMOutProtocol.MAX_ADLER);

		// Uses the same formula as the receiver, so both sides agree on the part count and
		// per-part chunk ranges.
		if (_fileSize > 50000)
			_nbParts = NBPARTS;
		else
			_nbParts = Math.max(1, (int) Math.floor((_fileSize / CHUNKSIZE)));

        _totalChunks = (int) Math.ceil((_fileSize / (CHUNKSIZE * 1.0f)));
        initTracker();
        _p2p = new PMP2PConnection(pmid) {
			@Override
			public void receivedData(byte[] data) {
				ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				char command = (char) bb.get();
				
				if (command == 'R') {
					int part = bb.getInt();
					int num = bb.getInt();
					// An acknowledgement of -1 means nothing of that part has been stored yet, so
					// chunk 0 is sent.
					if (num >= -1)
						receivedCCForChunk(num, part);
				}
			}
			@Override
			public void gotSTUNInfo(String localIP, int distantPort, int internalPort)
			{
				PMLog.d("P2P", "Got STUN INFO Sending P2C");
				// Announces the file and this side's addresses to the contact via P2C, and keeps
				// the addresses so the later P2R reply can repeat them.
				PMOutProtocol.P2C(PMFileSender.this._pmid, localIP, distantPort, internalPort, getUDPRDVIP(), getUDPRDVPort(), PMFileSender.this._filename, PMFileSender.this._filePath, PMFileSender.this._fileSize, PMFileSender.this._adler);
				PMFileSender.this.localIp = localIP;
				PMFileSender.this.externalPort = distantPort;
				PMFileSender.this.internalPort = internalPort;
				PMFileSender.this.udpRDVIp = getUDPRDVIP();
				PMFileSender.this.udpRDVPort = getUDPRDVPort();
				PMFiles.isSending = true;
			}
			
			@Override
			public void gotConnected() {
				PMLog.d("P2P", "###################################### YAY WE ARE CONNECTED...");
			}
        };
		_p2p.setIsFileTransfer();
        return true;
	}
	
	public void start() {
		PMNotificationObserver p2s = new PMNotificationObserver() {
			@Override
			public void notification(Object obj) {
				PMLog.d("P2P", "######################## Should we do something here ?");
				PMNotification.getInstance().removeObserver("P2S", this);
				// A P2S notification is what starts the connection's traffic.
				_p2p.start();
			}
		};
		PMNotification.getInstance().addObserver("P2S", p2s);
		PMNotificationObserver p2r = new PMNotificationObserver() {
			@Override
			public void notification(Object obj) {
				P2R p2r = (P2R) obj;
				PMNotification.getInstance().removeObserver("P2R", this);
				// Points the connection at the peer's address from the P2R notification before
				// answering with this side's own P2R.
				_p2p.setPeerHost(p2r.ip , p2r.port);
				Log.d("P2P", "############ User accepted yay !!!!");
		    	if (PMFiles.isSending)
		    	{
		    		PMFileSender.this.isSending = true;
		    		PMOutProtocol.P2R(_pmid, localIp, externalPort, internalPort, _filename, udpRDVIp, udpRDVPort, _fileSize, _adler);
		    	}
			}
		};
	    PMNotification.getInstance().addObserver("P2R", p2r);
	    new Thread(new Runnable() {
			@Override
			public void run() {
				// Connects on a separate thread so that start returns immediately.
				_p2p.connect();
			}
		}).start();
	}

	private void receivedCCForChunk(int num, int part) {
		if (part >= 0) {
			// Records the acknowledged chunk for progress reporting, then sends the next chunk of
			// the same part. Negative part numbers are ignored.
			_currentChunks[part] = num;
			int nextChunk = num + 1;
			try {
				sendChunk(nextChunk, part);
			} catch (IOException e) {
				PMLog.e("P2P", "Error sending Chunk: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends chunk num of the given part: 'S', part, num, length, data.
	 * @throws IOException 
	 */
	private void sendChunk(int num, int part) throws IOException {
		// 5013 bytes hold 'S', three ints (part, number and length) and up to 5000 data bytes.
		ByteBuffer bb = ByteBuffer.allocate(5013);
		bb.order(ByteOrder.nativeOrder());
		bb.put((byte) 'S');
		bb.putInt(part);
		bb.putInt(num);
		// Parts lie consecutively in the file, each starting after (totalChunks / nbParts) full
		// chunks. For example, with 5 chunks in 4 parts, chunk 1 of part 3 starts at 5000 +
		// 1·3·5000 = 20000.
		long position = (num * CHUNKSIZE) + (_totalChunks / _nbParts) * part * CHUNKSIZE;
		_fileInput.seek(position);
		byte[] chunkBuffer = new byte[CHUNKSIZE];
		int read = _fileInput.read(chunkBuffer);
		// A read past the end returns -1, so nothing is sent. The final chunk may be shorter than
		// 5000 bytes.
		if (read >= 0) {
			bb.putInt(read);
			bb.put(chunkBuffer, 0, read);
			((Buffer) bb).flip();
			byte[] toSend = new byte[bb.remaining()];
			bb.get(toSend);
			updatePercentDone();
			_p2p.sendMessage(toSend);
		}
	}

	private void initTracker() {
		// Both arrays start at zero for every part.
		_currentChunks = new int[_nbParts];
		_checkedChunks = new int[_nbParts];
	}
}
