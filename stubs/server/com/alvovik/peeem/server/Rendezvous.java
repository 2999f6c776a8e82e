package com.alvovik.peeem.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Replacement PeeeM server (stubs/): the UDP rendezvous host of calls and files (protocol.md §4.7)
 * on HOST (stubs/hosts). On PROBE_PORT a datagram is answered with the ASCII decimal source port
 * it came from and a 0 byte; on port 80, 01 00 00 00 opens a relay port P (answered in ASCII), and
 * 00 00 00 00 sent to P from a new address registers that side (the opener, then its peer) and
 * is answered "OK". P then passes the peer's datagrams to the opener and every other datagram to
 * the peer; the opener's side moves to wherever its data comes from. 02 00 00 00 closes P.
 */
final class Rendezvous {
    static final String HOST = "rendezvous.messaging.example";
    static final int PROBE_PORT = 3478;
    static final int RELAY_PORT = 80;

    final InetAddress address;
    /** Source address of each probe, by source port, so the server can name a side's public IP. */
    private final Map<Integer, InetAddress> seen = Collections.synchronizedMap(new HashMap<Integer, InetAddress>());

    Rendezvous() throws IOException {
        address = InetAddress.getByName(HOST);
        final DatagramSocket probe = new DatagramSocket(new InetSocketAddress(address, PROBE_PORT));
        final DatagramSocket relay = new DatagramSocket(new InetSocketAddress(address, RELAY_PORT));
        loop("peeem-stun", probe, new Handler() {
            public void handle(DatagramPacket p) throws IOException {
                seen.put(p.getPort(), p.getAddress());
                answer(probe, p, (p.getPort() + "\0").getBytes(Frame.UTF8));
            }
        });
        loop("peeem-turn", relay, new Handler() {
            public void handle(DatagramPacket p) throws IOException {
                if (p.getLength() == 4 && p.getData()[0] == 1) {
                    answer(relay, p, (openRelay() + "\0").getBytes(Frame.UTF8));
                }
            }
        });
    }

    /** The public address that probed from this port, or null. */
    InetAddress seen(int port) {
        return seen.get(port);
    }

    private int openRelay() throws IOException {
        final DatagramSocket s = new DatagramSocket(new InetSocketAddress(address, 0));
        final SocketAddress[] sides = new SocketAddress[2];
        loop("peeem-relay", s, new Handler() {
            public void handle(DatagramPacket p) throws IOException {
                SocketAddress from = p.getSocketAddress();
                byte[] d = p.getData();
                boolean control = p.getLength() == 4 && d[1] == 0 && d[2] == 0 && d[3] == 0;
                if (control && d[0] == 2) {
                    s.close();
                } else if (control && d[0] == 0 && !from.equals(sides[0]) && !from.equals(sides[1])) {
                    sides[sides[0] == null ? 0 : 1] = from;
                    answer(s, p, "OK".getBytes(Frame.UTF8));
                } else if (from.equals(sides[1])) {
                    s.send(new DatagramPacket(d, p.getLength(), sides[0]));
                } else if (sides[0] != null) {
                    // The opener sends from its call socket, not the one that opened the relay.
                    sides[0] = from;
                    if (sides[1] != null) {
                        s.send(new DatagramPacket(d, p.getLength(), sides[1]));
                    }
                }
            }
        });
        return s.getLocalPort();
    }

    private interface Handler {
        void handle(DatagramPacket p) throws IOException;
    }

    private static void answer(DatagramSocket s, DatagramPacket to, byte[] body) throws IOException {
        s.send(new DatagramPacket(body, body.length, to.getSocketAddress()));
    }

    private static void loop(String name, final DatagramSocket s, final Handler h) {
        Thread t = new Thread(name) {
            @Override
            public void run() {
                byte[] buf = new byte[65536];
                while (!s.isClosed()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        s.receive(p);
                        h.handle(p);
                    } catch (IOException e) {
                        // closed, or one datagram that could not be passed on
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }
}
