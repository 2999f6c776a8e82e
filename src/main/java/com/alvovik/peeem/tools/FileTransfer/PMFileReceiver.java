/*
 * Receives a file from a peer as parallel parts, each written to its own part file under the app's
 * Files directory at the chunk's offset. Chunks arrive through hasReceivedData, and each one
 * except a part's last is acknowledged with an 'R' message naming that part and chunk. Once
 * started, a one-second timer re-sends acknowledgements for parts that have stalled, records
 * progress and speed, and merges the parts into the final file when every part is complete. A D2C
 * notification carrying this transfer's adler value, or finalizing the file, stops the timer and
 * sets terminated, after which incoming data is ignored.
 */
package com.alvovik.peeem.tools.FileTransfer;

import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.service.P2P.PMP2PConnection;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.D2C;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

public class  PMFileReceiver {

	PMP2PConnection _p2p;
	int _nbParts = 1;
	int _totalChunk = 0;
	static final int CHUNKSIZE = 5000;
	static final int NBPARTS = 10;
	RandomAccessFile[] _handlers;
	long _adler = 0;
	File[] _files;
	int[] _currentChunks;
	int[] _totalChunks;
	float _currentSpeed = 0f;
    String _fileName;
    long _fileSize;
    int[] _checkedChunks;
    long _pmid;
    Boolean terminated = false;
    final String path = PMTools.rootPath + "Files/";
    
    /**
     * Fires for every D2C notification, so the adler comparison picks out the one for this
     * transfer before stopping the timer and closing the part handles.
     */
    PMNotificationObserver d2c = new PMNotificationObserver() {
		@Override
		public void notification(Object obj) {
			D2C d2c = (D2C) obj;
			if (d2c.adler == _adler) {
				stop();
				for (int i = 0; i < _nbParts; i++) {
					try {
						_handlers[i].close();
					} catch (IOException e) {
						PMLog.e("PeeeM", "Exception closing file: " + i);
					}
				}
			}
		}
    };

	public PMFileReceiver(String filename, long fileSize, long adler, long pmid) {
		_fileName = filename;
		_fileSize = fileSize;
		_adler = adler;
		_pmid = pmid;
		
		// This part count must match the sender's, because both sides derive each part's range
		// from it. For example, 23000 bytes gives 23000/5000 = 4 parts using long division, while
		// anything over 50000 bytes always uses 10 parts.
		if (_fileSize > 50000)
			_nbParts = NBPARTS;
		else
			_nbParts = Math.max(1, (int) Math.floor((_fileSize / CHUNKSIZE)));
		
		PMLog.d("P2P", "#### NB Part initialized: " + _nbParts );
		// For example, 23000 bytes gives ceil(4.6) = 5 chunks.
		_totalChunk = (int) Math.ceil((_fileSize / (CHUNKSIZE * 1.0f)));
		PMNotification.getInstance().addObserver("D2C", d2c);
		
		try {
			createFileHandlers();
		} catch (IOException e1) {
			e1.printStackTrace();
			terminated = true;
		}
	}

	public void setP2PConnection(PMP2PConnection p2p) {
		_p2p = p2p;
	}
	
	/**
	 * Sums the last chunk index seen at each timer tick over all parts and divides by the total
	 * chunk count, rounding up.
	 */
	public int getPercentDone() {
		int res = 0;
		for (int i = 0; i < _nbParts; i++)
			res += _checkedChunks[i];
		
		double percent = (res / (double) _totalChunk) * 100;
		PMLog.d("P2P", "percent done: " + percent);
		return (int) Math.ceil(percent);
	}

	private void createFileHandlers() throws IOException {
		_handlers = new RandomAccessFile[_nbParts];
		_files = new File[_nbParts];
		_currentChunks = new int[_nbParts];
		_totalChunks = new int[_nbParts];
		_checkedChunks = new int[_nbParts]; 
		PMLog.d("FT", "Path to write files: " + path);
		File filepath = new File(path);
		filepath.mkdirs();

		for (int i = 0; i < _nbParts; i++) {
			File file = fileInBase(_fileName + "-" + i);
			// An existing part file is kept, so a restarted transfer resumes from the data already
			// on disk.
			file.createNewFile();
			_files[i] = file;
			_handlers[i] = new RandomAccessFile(file, "rw");
            // Resume a few chunks before what is already on disk
            int myCurr = (int) (_handlers[i].length() / CHUNKSIZE);
            if (myCurr > 0)
            	myCurr -= 3;
            else
            	myCurr--;
            	
			_currentChunks[i] = myCurr;
			_checkedChunks[i] = myCurr;
			// Every part gets totalChunk / nbParts chunks, and the last part also takes the
			// remainder. For example, 5 chunks over 4 parts gives 1, 1, 1 and 2.
			if (i < _nbParts - 1) {
				_totalChunks[i] = _totalChunk / _nbParts;
			} else {
				_totalChunks[i] = (_totalChunk / _nbParts) + (_totalChunk % _nbParts);
			}
		}
	}

	private File fileInBase(String name) throws IOException {
		// The canonical path must lie inside the base directory. Names that resolve elsewhere, for
		// example through "..", are rejected with an IOException.
		File base = new File(path).getCanonicalFile();
		File target = new File(path + name);
		if (!target.getCanonicalPath().startsWith(base.getPath() + File.separator))
			throw new IOException("Invalid file name: " + name);
		return target;
	}

	private void checkForAllData() {
		Boolean isFinished = true;
		if (terminated == false) {
			PMLog.d("P2P", "NB Parts: " + _nbParts);
			float av = 0;
			for (int i = 0; i < _nbParts; i++) {
				PMLog.d("P2P", "currentchunk nb: " + i + " -- " + _currentChunks[i] + " -- total: " + _totalChunks[i]);

				// The loop breaks at the first part that is not yet on its last chunk, so the
				// stored percentage reflects that part alone.
				if (_currentChunks[i] < _totalChunks[i] - 1) {
					av += ((float) (_currentChunks[i] + 1) / (float) _totalChunks[i]) * 100;
					isFinished = false;
					break;
				}
			}
			PMLog.d("P2P", "Percent: " + av);
			PMSQLHandler.getInstance().updateP2PPercent(_pmid, _adler, (int) av);
			if (isFinished == true) {
				try {
					finalizeFile();
				} catch (IOException e) {
					PMLog.d("PeeeMFile", "FINALIZE FILE: " + e.getLocalizedMessage());
				}
			} else {
				float[] speeds = new float[_nbParts];
				for (int i = 0; i < _nbParts; i++) {
					// A part that has not advanced since the last tick gets its current
					// acknowledgement sent again, which asks for the next chunk once more in case
					// a message was lost.
					if (_currentChunks[i] == _checkedChunks[i])
					{
						sendAck(_currentChunks[i], i);
						speeds[i] = 0;
					}
					else
					{
						float speed = _currentChunks[i] - _checkedChunks[i];
						_checkedChunks[i] = _currentChunks[i];
						speeds[i] = speed;						
					}
				}
				float fullSpeed = 0;
				for (float speed : speeds) {
					// Counts chunks gained per one-second tick at 5000 bytes each, in thousands of
					// bytes per second. For example, 3 chunks in a tick adds 15.
					fullSpeed += (((CHUNKSIZE * speed) / 1000));
				}
				if (fullSpeed > 0)
					_currentSpeed = fullSpeed;
			}
		}
		else {
			PMLog.d("PeeeMFile", "CheckForAllData: Already terminated, exiting function");
		}
		return;
	}

	private void finalizeFile() throws IOException {
		stop();
		// Tells the peer with status 3 that the transfer is complete. The sender's D2C observer
		// reacts to that status.
		PMOutProtocol.D2C(_pmid, _adler, 3);
		File file = fileInBase(_fileName);
		
		PMSQLHandler.getInstance().updateP2PPercent(_pmid, _adler, 100);
		PMSQLHandler.getInstance().setP2Pstatus(_pmid, _adler, 5);
			
		FileOutputStream fos = new FileOutputStream(file);
		// The parts are appended in index order, which matches how the sender lays parts out
		// consecutively in the source file. Each part file is deleted after it has been copied.
		for (int i = 0; i < _nbParts; i++) {
			FileInputStream fis = new FileInputStream(_files[i]);
			byte[] buf = new byte[1024 * 16];
			int read = 0;
			while ((read = fis.read(buf)) != -1) {
				fos.write(buf, 0, read);
			}
			fis.close();
			_files[i].delete();
		}
		fos.flush();
		fos.close();
	}

	private void sendAck(int num, int part) {
		// Only 9 bytes are used: 'R', the part and the chunk number. The flip trims the 20-byte
		// buffer to those 9 bytes.
		ByteBuffer bb = ByteBuffer.allocate(20);
		bb.order(ByteOrder.nativeOrder());
		bb.put((byte) 'R');
		bb.putInt(part);
		bb.putInt(num);
		((Buffer) bb).flip();
		byte[] toSend = new byte[bb.remaining()];
		bb.get(toSend);
		_p2p.sendMessage(toSend);

		if (num == -1)
			_currentChunks[part] = num;
	}

	private boolean writeData(byte[] data, int part, int num) {
		RandomAccessFile file = _handlers[part];		
		// The offset is relative to the part's own file, not to the whole file.
		long offset = num * CHUNKSIZE;
		try {
			file.seek(offset);
			file.write(data, 0, data.length);
			return true;
		} catch (IOException e) {
            PMLog.e("PeeeM", "WriteData exception: " + e.getLocalizedMessage());
			e.printStackTrace();
			return false;
		}
	}

	private void receivedChunk(int num, int part, byte[] data) {
		// The last chunk of a part is written but not acknowledged, because that part has no
		// further chunk to request. Chunk numbers beyond the part's range are dropped.
		if (num == _totalChunks[part] - 1) {
			if (writeData(data, part, num))
				_currentChunks[part] = num;
		} else if (num <= _totalChunks[part] - 1 && writeData(data, part, num)) {
			_currentChunks[part] = num;
			sendAck(num, part);
		}
	}

	public void hasReceivedData(byte[] data) {
		// The message layout is 'S', part, chunk number, data length, then the data.
		ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		char command = (char) bb.get();

		if (command == 'S' && !terminated) {
			int part = bb.getInt();
			int chunkNumber = bb.getInt();
			int dataSize = bb.getInt();
			byte[] dataReceived = new byte[dataSize];
			bb.get(dataReceived);
			receivedChunk(chunkNumber, part, dataReceived);
		}
	}
	
	Timer _timer;
	
	public void start() {
		PMLog.d("PeeeMFile", "Starting file transfer...");
		_timer = new Timer();
		// Runs the first check immediately, then once every 1000 ms.
		_timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				checkForAllData();
			}
		}, 0, 1000);
	}
	
	private void stop() {
		terminated = true;
		_timer.purge();
		_timer.cancel();
	}
}
