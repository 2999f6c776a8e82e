package com.alvovik.peeem.server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Replacement PeeeM server (stubs/): one chat connection on port 5222. It reads the plain SES
 * line, answers LGD, then reads RC4 frames, answers CCC for each queued one and hands each new
 * one to the server (protocol.md §1.3-§1.7).
 */
final class ChatSession implements Runnable {
    private final PeeeMServer server;
    private final Socket socket;
    private OutputStream out;
    Account account;
    byte[] key;
    /** The device's OpenUDID from SES. */
    String udid;

    ChatSession(PeeeMServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            if (!"SES".equals(new String(Frame.read(in, 3), Frame.UTF8))) {
                return;
            }
            String session = Frame.readStr(in, 2);
            udid = Frame.readStr(in, 3);
            Frame.read(in, 1);
            if (!server.openSession(session, this)) {
                return;
            }
            send("LGD" + (account.premium ? 1 : 0));
            server.attach(this);
            while (true) {
                Frame f = Frame.readFromApp(in, key);
                if (!Frame.NO_ACK.equals(f.ack)) {
                    send("CCC" + f.ack);
                    if (!server.firstTime(account, f.ack)) {
                        continue;
                    }
                }
                server.handle(this, f);
            }
        } catch (IOException e) {
            // the app went away or sent a broken frame: drop the connection
        } catch (RuntimeException e) {
            // a malformed number or field: same
        } finally {
            close();
            server.detach(this);
        }
    }

    synchronized void send(String body) throws IOException {
        send(body.getBytes(Frame.UTF8));
    }

    /** A body with binary fields (IMG's JPEG). */
    synchronized void send(byte[] body) throws IOException {
        Frame.writeToApp(out, key, Frame.NO_ACK, body);
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
