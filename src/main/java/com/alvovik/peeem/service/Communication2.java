/*
 * Keeps one encrypted socket session to the chat server and routes everything sent or received
 * over it. Connectivity broadcasts ask the ConnectionStatus looper thread to connect. That thread
 * fetches a session, opens the socket, sends the SES line and then stays in inputCryptedListener
 * reading framed RC4 packets. Each packet becomes a CMD that is posted as a notification on the
 * main thread. All socket writes pass through the SendingThread looper. Outgoing data is either
 * framed and sent at once or stored in the message queue provider for PMWriting to feed back
 * through writeFromQueue, and any read or write failure ends in reconnect.
 */
package com.alvovik.peeem.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenravio.library.Fenravio;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.db.structure.PMSQLMessageQueue;
import com.alvovik.peeem.service.protocol.CMD;
import com.alvovik.peeem.service.protocol.CommandFactory;
import com.alvovik.peeem.service.protocol.ERR;
import com.alvovik.peeem.service.protocol.LGD;
import com.alvovik.peeem.service.protocol.LOG;
import com.alvovik.peeem.tools.OpenUDID_manager;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.tools.RC4;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

public class Communication2 {
    static final String TAG = "PeeeM";

    // status
    private static int STATUS_IS_NOT_CONNECTED = 0;
    private static int STATUS_IS_CONNECTING = 1;
    /**
     * Only the LGD observer sets this value; writeC with sendNow false sends only in this state.
     */
    private static int STATUS_IS_CONNECTED = 2;

    private static Communication2 _instance = null;

    /**
     * Built per session from the LOG key and used both by the reading thread for inbound frames
     * and by the write methods for outbound frames.
     */
    private RC4 rc4 = null;

    /**
     * Null whenever no session is open; writeC uses a non-null socket to tell that a connection is
     * still opening.
     */
    private Socket _socket = null;

    // ////////// START :: HANDLERS ///////////////

    private SendingThread sendingThread = null;

    /**
     * Its looper thread also runs connectFromStatusThread, so it is busy for the whole life of a
     * session and queues any status messages until the read loop returns.
     */
    ConnectionStatus _connectionStatus = null;

    /**
     * These are used as Message.what codes for ConnectionStatus.mHandler.
     */
    private static final int ACTION_CONNECT = 0;
    private static final int ACTION_IS_CONNECTING = 1;
    private static final int ACTION_DISCONNECT = 2;
    private Handler _inputStreamThreadHandler;

    private Handler _outputStreamThreadHandler;

    // ////////// END :: HANDLERS ///////////////

    // ////////// START :: STREAMS /////////////
    private DataInputStream mCryptedInputStream = null;
    /**
     * Written only from SendingThread, so frames never interleave on the socket.
     */
    private DataOutputStream mOutputStream = null;

    // ////////// END :: STREAMS /////////////

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Any broadcast that reports connectivity requests a connection; the network type check
        // only chooses what to log.
        public void onReceive(Context arg0, Intent intent) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo aNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (!noConnectivity) {
                if (aNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                        || aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        PMLog.d(TAG, "Got connection Wifi");
                    } else if (aNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        PMLog.d(TAG, "Got connection Mobile");
                    }
                }
                // Asking again while connecting or connected has no effect, because the status
                // thread ignores ACTION_CONNECT in those states.
                connectFromReceiver();
            } else {
                PMLog.d(TAG, "Got no connection");
                disconnectFromReceiver();
            }
        }
    };
    /**
     * Bound to the main looper; received commands are delivered to observers through it.
     */
    private final Handler _mainThreadHandler;

    /**
     * Carried as Message.obj from sendMessage to SendingThread.
     */
    public class sendingPacket {
        public byte[] data;
    }

    /** Singleton sobre esta classe **/
    public static synchronized Communication2 getInstance() {
        // The first call starts both looper threads and blocks until their handlers exist, so
        // later callers can send to them at once.
        if (_instance == null) {
            _instance = new Communication2();
        }
        return _instance;
    }

    private class ConnectionStatus extends Thread {
        public volatile Handler mHandler;
        public int currentStatus = STATUS_IS_NOT_CONNECTED;

        @Override
        public void run() {
            Looper.prepare();
            PMLog.d(TAG, "Preparing ConnectionStatus thread");

            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // process incoming messages here

                    switch (msg.what) {
                        case ACTION_CONNECT:
                            PMLog.d(TAG, "Got CONNECT ACTION");
                            // For example, a broadcast that arrives while an LGD has already set
                            // CONNECTED is dropped here; only NOT_CONNECTED lets a new session
                            // start.
                            if (currentStatus != STATUS_IS_CONNECTING && currentStatus != STATUS_IS_CONNECTED) {
                                // STARTING SESSION AND CONNECTIONS
                                connectFromStatusThread();
                            }
                            break;
                        case ACTION_IS_CONNECTING:
                            PMLog.d(TAG, "Got CONNECTING ACTION");
                            currentStatus = STATUS_IS_CONNECTING;
                            break;
                        case ACTION_DISCONNECT:
                            PMLog.d(TAG, "Got DISCONNECT ACTION");
                            // Once reset, the next ACTION_CONNECT can open a new session.
                            currentStatus = STATUS_IS_NOT_CONNECTED;
                            break;
                    }
                }
            };
            Looper.loop();
        }

    }

    /**
     * Serializes every outbound frame on one looper thread so that writers on other threads never
     * touch the stream directly.
     */
    private class SendingThread extends Thread {
        public volatile Handler mHandler;

        @Override
        public void run() {
            Looper.prepare();
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // process incoming messages here
                    sendingPacket packet = (sendingPacket) msg.obj;
                    try {
                        // A packet that arrives while the socket is null or closed is dropped and
                        // is not retried.
                        if (_socket != null && !_socket.isClosed()) {
                            PMLog.d(TAG, "got a Message to send on sendingThread");
                            mOutputStream.write(packet.data);
                            mOutputStream.flush();
                        }
                    } catch (Exception e) {
                        // Runs on the sending thread and tears down and restarts the whole
                        // session.
                        reconnect();
                    }
                }
            };
            Looper.loop();
        }
    }

    private Communication2() {
        super();
        // Create background thread so as not to block ui with io work.
        _connectionStatus = new ConnectionStatus();
        _connectionStatus.start();

        sendingThread = new SendingThread();
        sendingThread.start();
        // Need to wait since the handlers are instantiated
        // inside the previous threads and that takes time
        while (_connectionStatus.mHandler == null || sendingThread.mHandler == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        _mainThreadHandler = new Handler(Looper.getMainLooper());

        // The LGD reply to the session is what marks the connection as usable.
        PMNotification.getInstance().addObserver("LGD", lgd);
    }

    /**
     * Disconnect comes first so the receiver is unregistered before connect registers it again,
     * and the next connectivity broadcast then requests a fresh session.
     */
    public void reconnect() {
        disconnect();
        connect();
    }

    /**
     * Only registers the receiver; the socket is opened later on the status thread when a
     * broadcast reports connectivity.
     */
    public void connect() {
        PMLog.d(TAG, "Connect....");
        PeeeM.getAppContext().registerReceiver(broadcastReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Runs when the server accepts the session: it marks the connection as connected, clears
     * PMWriting's record of the last sent id and starts draining the stored queue.
     */
    PMNotificationObserver lgd = new PMNotificationObserver() {

        @Override
        public void notification(Object obj) {
            _connectionStatus.currentStatus = STATUS_IS_CONNECTED;
            LGD loginResult = (LGD) obj;
            // An LGD value of 1 means premium; any other value clears it.
            PMMyself.getInstance().setPremium(loginResult.value.intValue() == 1);
            PMWriting.getInstance().reset();
            PMWriting.getInstance().writeNextCmd();

            // We Init the fenravio the first time !
            try {
                // An IllegalStateException from getUser is treated as the library not being
                // initialized yet.
                Fenravio.get().getUser();
            } catch (IllegalStateException e) {
                // A first log-in has no pmid before USR; MainActivity inits the library then.
                if (PMMyself.getInstance().getPmid() != 0)
                    Fenravio.init(PeeeM.getAppContext(), "www.chatapp.example", PMTools.toHexString(PMMyself.getInstance().getPmid()));
            }
        }
    };
    /**
     * Handles the reply to testConnection: it stops the 5 s timeout, restarts queue sending, and
     * removes itself so that each test registers it once.
     */
    PMNotificationObserver lgt = new PMNotificationObserver() {

        @Override
        public void notification(Object obj) {
            PMLog.i(TAG, "GOT THE LGT... DO NOT DISCONNECT");
            cancelTimer();
            PMWriting.getInstance().reset();
            PMWriting.getInstance().writeNextCmd();
            PMNotification.getInstance().removeObserver("LGT", lgt);
        }
    };

    /**
     * Runs on the status thread and does nothing when no password is stored.
     */
    public void connectFromStatusThread() {

        if (PMMyself.getInstance().getPassword().length() != 0) {
            CMD cmd = null;
            PMLog.d(TAG, "Connecting: Getting Session");
            try {
                cmd = SessionGetter.getSessionFromLogin(PMMyself.getInstance().getLogin(), PMMyself.getInstance().getPassword());
            } catch (IOException e1) {
                PMLog.e(TAG, "Error getting session : " + e1.getMessage(), e1);
                try {
                    // Waits 3 s before reconnect so that a failing session request does not retry
                    // in a tight loop.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                reconnect();
                return;
            }
            PMLog.d(TAG, "Connecting: Got Session");
            if (cmd != null) {
                if (cmd instanceof ERR) {

                    // Posted on the status thread itself, not through sendNotificationOnUIThread.
                    PMNotification.getInstance().postNotification("ERR", cmd);

                } else if (cmd instanceof LOG) {
                    LOG log = (LOG) cmd;
                    try {
                        rc4 = new RC4(log.key);
                        _socket = SocketFactory.getDefault().createSocket(log.url, 5222);
                        _socket.setReceiveBufferSize(1024 * 64);
                        _socket.setTcpNoDelay(true);
                        mCryptedInputStream = new DataInputStream(_socket.getInputStream());
                        mOutputStream = new DataOutputStream(_socket.getOutputStream());

                        // Blocks the status thread and checks once a second until the device id is
                        // available, because the SES line needs it.
                        while (!OpenUDID_manager.isInitialized()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        PMLog.i(TAG, "Session: " + PMTools.getLength(OpenUDID_manager.getOpenUDID(), 3) + OpenUDID_manager.getOpenUDID());
                        // We send the session + the OpenUDID required for
                        // server stats
                        writeUncrypted("SES" + PMTools.getLength(log.session, 2) + log.session
                                + PMTools.getLength(OpenUDID_manager.getOpenUDID(), 3) + OpenUDID_manager.getOpenUDID() + "\n");

                        // Blocks here for the rest of the session.
                        inputCryptedListener();
                    } catch (Exception e) {
                        // A failure while opening is only logged; the status stays not connected,
                        // so the next ACTION_CONNECT can try again.
                        PMLog.e(TAG, "-- Exception Communicator gotSession", e);
                    }
                }
            }
        }
    }

    public void connectFromReceiver() {
        _connectionStatus.mHandler.sendEmptyMessage(ACTION_CONNECT);
    }

    public void disconnect() {

        try {
            PeeeM.getAppContext().unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            // Should not occur (receiver not registered), ignored.
        }
        disconnectFromReceiver();
    }

    /**
     * Closing the socket makes a read blocked in inputCryptedListener fail, and that loop then
     * calls reconnect itself.
     */
    public void disconnectFromReceiver() {

        if (_socket != null) {
            if (!_socket.isClosed()) {
                try {
                    _socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            _socket = null;
        }

        if (mCryptedInputStream != null) {
            try {
                mCryptedInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCryptedInputStream = null;
        }
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mOutputStream = null;
        }

        // If the status thread is still inside the read loop, this message is handled only after
        // the loop returns.
        _connectionStatus.mHandler.sendEmptyMessage(ACTION_DISCONNECT);
    }

    /**
     * Reads frames until the socket ends. Each frame is 6 encrypted ack bytes, 6 encrypted decimal
     * length digits, that many encrypted payload bytes and one trailing byte. The payload is a
     * 3-character action followed by its body.
     */
    private void inputCryptedListener() {
        byte[] mBuffer = new byte[65536];
        byte[] mBufferSize = new byte[6];
        byte[] mBufferAck = new byte[6];
        byte[] returnValue = new byte[1];
        BufferedInputStream mInputStream = null;
        int read = -1;
        int totalRead = 0;

        try {
            while (_socket != null && _socket.isConnected()) {
                totalRead = 0;
                // A read may return fewer bytes than asked for, so the loop continues until all 6
                // bytes are in; end of stream becomes EOFException and leads to reconnect.
                while (totalRead < 6) {
                    read = mCryptedInputStream.read(mBufferAck, totalRead, 6 - totalRead);
                    if (read == -1) {
                        throw new java.io.EOFException();
                    }
                    totalRead = totalRead + read;
                }

                byte[] ackCC = rc4.rc4(mBufferAck);
                String ackStr = new String(ackCC);
                PMLog.d(TAG, "The ACK Received for the command is: " + new String(ackCC) + " // " + ackStr);
                // An all-zero ack means the server expects no confirmation; any other ack is sent
                // back at once as a CCC frame.
                if (!"000000".equals(ackStr)) {
                    PMLog.i(TAG, "Sending ACK: " + ackStr);
                    sendCCC(ackCC);
                }

                // We read the 6 bytes for the size
                totalRead = 0;
                while (totalRead < 6) {
                    read = mCryptedInputStream.read(mBufferSize, totalRead, 6 - totalRead);
                    if (read == -1) {
                        throw new java.io.EOFException();
                    }
                    totalRead = totalRead + read;
                }

                // We parse the size
                totalRead = 0;
                String in = new String(rc4.rc4(mBufferSize));
                // For example, a decrypted value of "000042" gives 42 payload bytes. A value that
                // is not a number throws, and the catch below calls reconnect.
                Integer size = Integer.valueOf(in);

                // Read exactly size bytes; the next packet may already
                // follow on the stream.
                while (totalRead < size) {
                    read = mCryptedInputStream.read(mBuffer, totalRead, size - totalRead);
                    if (read == -1) {
                        throw new java.io.EOFException();
                    }
                    totalRead = totalRead + read;
                }
                byte[] mDecriptedBuffer = rc4.rc4(mBuffer);
                PMLog.d(TAG, "GOT Message: " + new String(mDecriptedBuffer, 0, size));
                // Eats the last byte that is '\n'
                mCryptedInputStream.read(returnValue, 0, 1);
                // With a 42-byte payload beginning "MSG", the action is "MSG" and 39 body bytes
                // are copied into command.
                byte[] actionByte = { mDecriptedBuffer[0], mDecriptedBuffer[1], mDecriptedBuffer[2] };
                String action = new String(actionByte);
                PMLog.d(TAG, "ACTION: " + action);

                byte[] command = new byte[size - 3];
                System.arraycopy(mDecriptedBuffer, 3, command, 0, size - 3);
                if (command.length > 0) {
                    mInputStream = new BufferedInputStream(new ByteArrayInputStream(command), command.length);
                }
                // CommandFactory maps the action to a CMD class, which is created by reflection.
                // Parsing runs on this thread, and only the notification is moved to the UI
                // thread.
                CMD cmd = (CMD) CommandFactory.getCommand(action).newInstance();
                cmd.setStream(mInputStream);
                cmd.parseCommand();
                sendNotificationOnUIThread(action, cmd);
            }
        } catch (IOException e) {
            PMLog.e(TAG, "-- Communicator InputCryptedListener IOException: " + e.getMessage(), e);
            reconnect();
        } catch (Exception e) {
            PMLog.e(TAG, "-- Communicator InputCryptedListener Exception: " + e.getMessage(), e);
            reconnect();
        }
    }

    /**
     * Builds "CCC", then the 6 ack bytes, then '\n'; for ack "123456" that is "CCC123456\n".
     * writeC with sendNow false sends it only when connected, framed by writeNotFromQueue.
     */
    private void sendCCC(byte[] ack) throws IOException {
        byte[] CCC = new byte[10];
        CCC[2] = CCC[1] = CCC[0] = 'C';
        System.arraycopy(ack, 0, CCC, 3, 6);
        CCC[CCC.length - 1] = '\n';
        writeC(CCC, false);
        PMLog.d(TAG, "##################### sent CCC");
    }

    /**
     * Write the byte array into a socket using the protocol.
     * 
     * @param data
     */
    private void sendMessage(byte[] data) {
        // Returns at once; the write and any resulting reconnect happen on SendingThread.
        sendingPacket packet = new sendingPacket();
        packet.data = data;
        Message msg = Message.obtain();
        msg.obj = packet;
        sendingThread.mHandler.sendMessage(msg);
    }

    public void sendNotificationOnUIThread(final String command, final CMD obj) {
        // Notifications are posted on the UI thread.
        _mainThreadHandler.post(new Runnable() {
            public void run() {
                try {
                    PMLog.d(TAG, "Sending Notification: " + command);
                    PMNotification.getInstance().postNotification(command, obj);
                } catch (Exception e) {
                    PMLog.e(TAG, "Error sending notification: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Sending function that uses a queue to sent each...
     * 
     * @param data
     * @return
     */
    public Long writeC(byte[] data, boolean sendNow) {
        // Returns null when sendNow is false; otherwise returns the queue id under which the data
        // was stored.
        Long adler = null;

        if (sendNow == false) {
            if (_connectionStatus.currentStatus == STATUS_IS_CONNECTED) {
                writeNotFromQueue(data);
            } else {
                PMLog.e(TAG,
                        "writeC - Can't send now because currentStatus is not STATUS_IS_CONNECTED");
            }
        } else {
            // Try to reconnect here if not, because we want to write it later :) A connection that
            // is still opening (its socket there, LGD not handled yet) is left alone: closing it
            // would lose what the server has already sent on it, such as the bodies kept for LGD.
            if (_connectionStatus.currentStatus != STATUS_IS_CONNECTED && _socket == null) {
                // We are not connected, so try to launch the thread again...
                reconnect();
            } else {
                /**
                 * Yes i know this is a useless if, but i want to keep an idea of the behavior of this function.
                 * Currently if it cannot send now it will queue it.
                 */
                if (PMWriting.getInstance().isObserving() == false) {
                }
            }

            // The remainder lies between -16777214 and 16777214, so the absolute value is 0 to
            // 16777214 and always fits the 6 hex digits that writeFromQueue puts in the header.
            adler = Math.abs(PMOutProtocol.rand.nextLong() % 16777215L);
            // Add to a queue and send
            ContentValues cv = new ContentValues();
            cv.put("_id", adler);
            // This code is reached only when sendNow is true, so it always stores true.
            cv.put("transient", sendNow);
            cv.put("message", data);
            cv.put("date", (new Date()).getTime());

            // PMWriting sends the stored row later, through its queue observer or when an LGD
            // arrives, and deletes it when the matching CCC arrives.
            PeeeM.getAppContext().getContentResolver().insert(PMSQLMessageQueue.CONTENT_URI, cv);
        }

        return adler;
    }

    /**
     * Frame layout: plain "000000" meaning no confirmation is wanted, then the 6-byte encrypted
     * length, then the encrypted data. For the 4-byte "LGT\n" the frame is 16 bytes.
     */
    private void writeNotFromQueue(byte[] data) {
        byte[] toSend = new byte[data.length + 6 + 6];
        String sizeStr = PMTools.getLength(data, 6);
        System.arraycopy("000000".getBytes(), 0, toSend, 0, 6);

        byte[] size = rc4.rc4(sizeStr.getBytes());
        System.arraycopy(size, 0, toSend, 6, 6);
        System.arraycopy(rc4.rc4(data), 0, toSend, 12, data.length);

        sendMessage(toSend);
        PMLog.d(TAG, "writeNotFromQueue - done writing: " + new String(data));
    }

    public void writeFromQueue(Cursor c) {
        byte[] data = c.getBlob(c.getColumnIndex("message"));
        byte[] toSend = new byte[data.length + 6 + 6];
        String sizeStr = PMTools.getLength(data, 6);
        // The header is the row id as 6 hex characters, sent unencrypted; the server's CCC for
        // this id is what lets PMWriting delete the row.
        System.arraycopy(PMTools.hexString(c.getLong(c.getColumnIndex("_id")), 6).getBytes(), 0, toSend, 0, 6);
        PMLog.d(TAG, "writeFromQueue - Message preparing: " + new String(toSend));

        System.arraycopy(rc4.rc4(sizeStr.getBytes()), 0, toSend, 6, 6);
        System.arraycopy(rc4.rc4(data), 0, toSend, 12, data.length);

        PMLog.d(TAG, "writeFromQueue - Message PREPARED, trying to send: " + new String(toSend));
        sendMessage(toSend);
        PMLog.d(TAG, "writeFromQueue - Message sent: " + new String(data));
    }

    /**
     * No framing and no encryption; only the SES line uses this.
     */
    private void writeUncrypted(String str) {
        sendMessage(str.getBytes());
    }

    private Timer testConnectionTimer = null;

    /**
     * Fires when no LGT arrived within 5 s: it drops the LGT observer and restarts the session.
     */
    private class testingTimer extends TimerTask {

        @Override
        public void run() {
            PMNotification.getInstance().removeObserver("LGT", lgt);
            reconnect();
        }

    }

    private void cancelTimer() {
        if (testConnectionTimer != null) {
            testConnectionTimer.cancel();
        }
        testConnectionTimer = null;
    }

    /**
     * If the connection is not marked connected, writeC drops the LGT, and the timer then calls
     * reconnect 5 s later.
     */
    public void testConnection() {
        PMLog.i(TAG, "TESTING THE CONNECTION NOW !!! ");
        // Use you own lgt (in case of the connect.) or add it here...
        PMNotification.getInstance().addObserver("LGT", lgt);
        writeC("LGT\n".getBytes(), false);
        testConnectionTimer = new Timer();
        testConnectionTimer.schedule(new testingTimer(), 5000);
    }
}
