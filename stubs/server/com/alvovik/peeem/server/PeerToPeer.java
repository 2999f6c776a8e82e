package com.alvovik.peeem.server;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Replacement PeeeM server (stubs/): calls and peer-to-peer files (protocol.md §4.5-4.7). P2P
 * names the rendezvous host; P2C, P2R, D2C, VOI, RVO, EVO and TUR pass to the peer with the
 * sender's pmid and, for an address, the public IP that the rendezvous saw probing from the
 * external port (else the local IP and internal port). The file sender's own P2R back is
 * followed by P2S to both sides, and a call's RVO by SVO to both. Only live sessions get them;
 * a call to an offline account is answered EVO.
 */
final class PeerToPeer implements PeeeMServer.Part {
    private final PeeeMServer server;
    private final Rendezvous rendezvous;
    /** File offers not answered back yet, as "senderPmid>receiverPmid". */
    private final Set<String> offers = new HashSet<String>();

    PeerToPeer(PeeeMServer server) throws IOException {
        this.server = server;
        this.rendezvous = new Rendezvous();
    }

    public boolean handle(ChatSession from, Frame f) throws IOException {
        Account a = from.account;
        String code = f.code();
        if ("P2P".equals(code)) {
            from.send("P2P" + Frame.s(2, rendezvous.address.getHostAddress())
                    + Frame.s(1, Integer.toString(Rendezvous.PROBE_PORT)));
            return true;
        }
        if (!"P2C P2R D2C VOI RVO EVO TUR".contains(code)) {
            return false;
        }
        Account to = server.byPmid(f.hex());
        if (to == null) {
            return true;
        }
        String head = code + Frame.hex(a.pmid);
        if ("D2C".equals(code)) {
            server.deliver(to, head + Frame.hex(f.hex()) + f.num(1), null);
        } else if ("EVO".equals(code)) {
            server.deliver(to, head, null);
        } else if ("TUR".equals(code)) {
            server.deliver(to, head + Frame.s(1, f.str(1)), null);
        } else {
            String address = address(f);
            if ("P2C".equals(code)) {
                String rdv = Frame.s(2, f.str(2)) + Frame.s(1, f.str(1));
                synchronized (offers) {
                    offers.add(a.pmid + ">" + to.pmid);
                }
                server.deliver(to, head + address + rdv + Frame.s(3, f.str(3))
                        + Frame.pad(f.num(12), 12) + Frame.hex(f.hex()), null);
            } else if ("VOI".equals(code)) {
                boolean online;
                synchronized (server) {
                    online = to.session != null;
                }
                if (!online) {
                    from.send("EVO" + Frame.hex(to.pmid));
                    return true;
                }
                server.deliver(to, head + address + Frame.s(2, rendezvous.address.getHostAddress())
                        + Frame.s(1, Integer.toString(Rendezvous.PROBE_PORT)), null);
            } else {
                server.deliver(to, head + address, null);
                boolean answered;
                synchronized (offers) {
                    answered = "RVO".equals(code) || offers.remove(a.pmid + ">" + to.pmid);
                }
                if (answered) {
                    String start = "RVO".equals(code) ? "SVO" : "P2S";
                    server.deliver(to, start, null);
                    server.deliver(a, start, null);
                }
            }
        }
        return true;
    }

    /** S(D2 ip) P(port) for the peer, read from localIp, external and internal port. */
    private String address(Frame f) throws IOException {
        String localIp = f.str(2);
        String ext = f.str(1);
        String internal = f.str(1);
        InetAddress seen = rendezvous.seen(Integer.parseInt(ext));
        return seen != null ? Frame.s(2, seen.getHostAddress()) + Frame.s(1, ext)
                : Frame.s(2, localIp) + Frame.s(1, internal);
    }
}
