package com.alvovik.peeem.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Replacement PeeeM server (stubs/): a small protocol client that plays a second user in tests,
 * speaking to the gateway and the chat port as the app does.
 */
public final class PeeeMClient {
    private final Socket socket;
    private final OutputStream out;
    private final byte[] key;
    private final List<Frame> inbox = new ArrayList<Frame>();
    private boolean closed;
    /** Ack ids go on across the clients of a JVM: the server runs a queued id only once per account. */
    private static int nextAck = 1;

    /** One gateway request, "SIG" or "LOG"; the reply's code is LOG (host, session, key as str(2)) or ERR. */
    public static Frame gateway(String code, String login, String password) throws IOException {
        SSLContext tls;
        try {
            tls = SSLContext.getInstance("TLS");
            tls.init(null, null, null);
        } catch (Exception e) {
            throw new IOException(e);
        }
        SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(PeeeMServer.GATEWAY, PeeeMServer.GATEWAY_PORT);
        try {
            s.setSoTimeout(10000);
            s.getOutputStream().write((code + "17c" + Frame.s(3, login) + Frame.s(2, password) + "\n").getBytes(Frame.UTF8));
            s.getOutputStream().flush();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            byte[] b = new byte[256];
            for (int n; (n = in.read(b)) > 0; ) {
                reply.write(b, 0, n);
            }
            return new Frame(Frame.NO_ACK, reply.toByteArray());
        } finally {
            s.close();
        }
    }

    /** Logs in at the gateway, opens the chat connection with SES and waits for LGD. */
    public static PeeeMClient connect(String login, String password) throws IOException {
        Frame log = gateway("LOG", login, password);
        if (!"LOG".equals(log.code())) {
            throw new IOException("gateway answered " + log);
        }
        PeeeMClient c = new PeeeMClient(log.str(2), log.str(2), log.str(2));
        if (c.next("LGD", 5000) == null) {
            c.close();
            throw new IOException("no LGD");
        }
        return c;
    }

    private PeeeMClient(String host, String session, String key) throws IOException {
        this.key = key.getBytes(Frame.UTF8);
        socket = new Socket(host, PeeeMServer.CHAT_PORT);
        out = socket.getOutputStream();
        out.write(("SES" + Frame.s(2, session) + Frame.s(3, "peeem-test-client") + "\n").getBytes(Frame.UTF8));
        out.flush();
        final InputStream in = new BufferedInputStream(socket.getInputStream());
        Thread reader = new Thread("peeem-client") {
            @Override
            public void run() {
                try {
                    while (true) {
                        Frame f = Frame.readFromServer(in, PeeeMClient.this.key);
                        if (!Frame.NO_ACK.equals(f.ack)) {
                            send(Frame.NO_ACK, "CCC" + f.ack + "\n");
                        }
                        synchronized (inbox) {
                            inbox.add(f);
                            inbox.notifyAll();
                        }
                    }
                } catch (IOException e) {
                    // connection closed
                } catch (RuntimeException e) {
                    // broken frame
                }
                synchronized (inbox) {
                    closed = true;
                    inbox.notifyAll();
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends a body (code, fields, usually a final "\n") as a queued frame with a fresh ack id, returned. */
    public synchronized String send(String body) throws IOException {
        return send(body.getBytes(Frame.UTF8));
    }

    /** The same for a body with binary fields (IMG's JPEG). */
    public synchronized String send(byte[] body) throws IOException {
        String ack;
        synchronized (PeeeMClient.class) {
            ack = Integer.toHexString(0x1000000 | nextAck++).substring(1);
        }
        Frame.writeToServer(out, key, ack, body);
        return ack;
    }

    /** Sends a body under the given ack id ("000000": no CCC wanted; an old id: a resent frame). */
    public synchronized void send(String ack, String body) throws IOException {
        Frame.writeToServer(out, key, ack, body.getBytes(Frame.UTF8));
    }

    /**
     * Takes the first received frame with that code, waiting up to the timeout; null if none came.
     * Frames of other codes stay for later calls.
     */
    public Frame next(String code, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (inbox) {
            while (true) {
                for (Iterator<Frame> it = inbox.iterator(); it.hasNext(); ) {
                    Frame f = it.next();
                    if (f.code().equals(code)) {
                        it.remove();
                        return f;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (closed || left <= 0) {
                    return null;
                }
                try {
                    inbox.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    /** Every frame received and not taken yet, in order. */
    public List<Frame> received() {
        synchronized (inbox) {
            return new ArrayList<Frame>(inbox);
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
