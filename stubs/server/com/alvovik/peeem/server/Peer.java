package com.alvovik.peeem.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replacement PeeeM server (stubs/): the other user's end of a call or a file transfer in tests,
 * speaking the app's UDP (protocol.md §4.7): the rendezvous probe, a 0 byte to punch, file chunks
 * 'S' part num length data answered by 'R' part num (5000-byte chunks, up to 10 parts), and voice
 * frames behind a 12-byte header (pmid as a long, frame number as an int), all in native order.
 */
public final class Peer {
    static final int CHUNK = 5000;

    private final DatagramSocket socket;
    /** The port the rendezvous saw, sent as the external port. */
    public final int externalPort;
    private volatile SocketAddress app;
    private volatile boolean serving = true;

    /** Probes the rendezvous host named by a P2P, P2C or VOI frame. */
    public Peer(String rdvIp, int rdvPort) throws IOException {
        socket = new DatagramSocket();
        socket.setSoTimeout(5000);
        socket.send(new DatagramPacket(new byte[1], 1, InetAddress.getByName(rdvIp), rdvPort));
        DatagramPacket p = new DatagramPacket(new byte[64], 64);
        socket.receive(p);
        externalPort = Integer.parseInt(new String(p.getData(), 0, p.getLength(), Frame.UTF8).trim().replace("\0", ""));
    }

    /** S(D2 localIp) P(external port) P(internal port), as P2C, P2R, VOI and RVO carry them. */
    public String address() {
        return Frame.s(2, InetAddress.getLoopbackAddress().getHostAddress())
                + Frame.s(1, Integer.toString(externalPort)) + Frame.s(1, Integer.toString(socket.getLocalPort()));
    }

    /**
     * The next datagram longer than one byte from the app; the first 0 byte (a punch) is answered
     * once with a 0 byte and fixes where later datagrams go. Null after the timeout.
     */
    private byte[] next(long timeoutMs) throws IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[65536];
        while (System.currentTimeMillis() < end) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.setSoTimeout((int) Math.max(1, Math.min(300, end - System.currentTimeMillis())));
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                return new byte[0];
            }
            if (p.getLength() < 2) {
                if (app == null) {
                    app = p.getSocketAddress();
                    send(new byte[1]);
                }
            } else {
                app = p.getSocketAddress();
                return Arrays.copyOf(buf, p.getLength());
            }
        }
        return null;
    }

    private void send(byte[] b) throws IOException {
        if (app != null) {
            socket.send(new DatagramPacket(b, b.length, app));
        }
    }

    private static ByteBuffer buffer(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.nativeOrder());
    }

    private static int parts(long size) {
        return size > 50000 ? 10 : Math.max(1, (int) (size / CHUNK));
    }

    /**
     * Receives a file of that size as the app's receiver does: asks each part from chunk -1 on,
     * acks every chunk but a part's last, asks again where a part stalls. Null after the timeout.
     */
    public byte[] receiveFile(int size, long timeoutMs) throws IOException {
        int total = (size + CHUNK - 1) / CHUNK;
        int nbParts = parts(size);
        int[] last = new int[nbParts];
        Arrays.fill(last, -1);
        byte[] file = new byte[size];
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            boolean done = true;
            for (int part = 0; part < nbParts; part++) {
                done &= last[part] == partChunks(total, nbParts, part) - 1;
            }
            if (done) {
                return file;
            }
            byte[] d = next(end - System.currentTimeMillis());
            if (d == null) {
                break;
            }
            ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.nativeOrder());
            if (d.length == 0) {
                for (int part = 0; part < nbParts; part++) {
                    if (last[part] < partChunks(total, nbParts, part) - 1) {
                        send(buffer(9).put((byte) 'R').putInt(part).putInt(last[part]).array());
                    }
                }
            } else if (b.get() == 'S') {
                int part = b.getInt();
                int num = b.getInt();
                int n = b.getInt();
                b.get(file, (num + (total / nbParts) * part) * CHUNK, n);
                last[part] = Math.max(last[part], num);
                if (num < partChunks(total, nbParts, part) - 1) {
                    send(buffer(9).put((byte) 'R').putInt(part).putInt(num).array());
                }
            }
        }
        return null;
    }

    private static int partChunks(int total, int nbParts, int part) {
        return total / nbParts + (part == nbParts - 1 ? total % nbParts : 0);
    }

    /** Serves the file's chunks on its own thread, as the app's sender does, until close(). */
    public void serveFile(final byte[] file) {
        final int nbParts = parts(file.length);
        final int total = (file.length + CHUNK - 1) / CHUNK;
        Thread t = new Thread("peeem-peer-file") {
            @Override
            public void run() {
                try {
                    while (serving) {
                        byte[] d = next(60000);
                        if (d == null || d.length == 0 || d[0] != 'R') {
                            continue;
                        }
                        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.nativeOrder());
                        b.get();
                        int part = b.getInt();
                        int num = b.getInt() + 1;
                        int at = (num + (total / nbParts) * part) * CHUNK;
                        if (part >= 0 && at < file.length) {
                            int n = Math.min(CHUNK, file.length - at);
                            send(buffer(13 + n).put((byte) 'S').putInt(part).putInt(num).putInt(n)
                                    .put(file, at, n).array());
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Joins the relay port that a TUR named, as the app's peer does, so later traffic goes through it. */
    public void relay(String rdvIp, int port) throws IOException {
        app = new InetSocketAddress(rdvIp, port);
        send(new byte[4]);
    }

    /** Up to count voice frames from the app (header and audio) within the timeout. */
    public List<ByteBuffer> receiveAudio(int count, long timeoutMs) throws IOException {
        List<ByteBuffer> frames = new ArrayList<ByteBuffer>();
        long end = System.currentTimeMillis() + timeoutMs;
        while (frames.size() < count && System.currentTimeMillis() < end) {
            byte[] d = next(end - System.currentTimeMillis());
            if (d != null && d.length > 12) {
                frames.add(ByteBuffer.wrap(d).order(ByteOrder.nativeOrder()));
            }
        }
        return frames;
    }

    /** Sends count voice frames of silence to the app under this pmid. */
    public void sendAudio(long pmid, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            send(buffer(12 + 160).putLong(pmid).putInt(i).array());
        }
    }

    public void close() {
        serving = false;
        socket.close();
    }
}
