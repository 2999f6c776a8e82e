package com.alvovik.peeem.server;

import java.io.IOException;

/**
 * Replacement PeeeM server (stubs/): one-to-one messages (protocol.md §4.3). MGA goes to each of
 * its recipients that has the sender among its contacts (MGT with the time it waited when the
 * recipient was offline); ACK and RED go back to the message's sender, kept for its next LGD;
 * BWR and EWR go only to a connected contact and are never kept.
 */
final class Messages implements PeeeMServer.Part {
    private final PeeeMServer server;

    Messages(PeeeMServer server) {
        this.server = server;
    }

    public boolean handle(ChatSession from, Frame f) throws IOException {
        final long sender = from.account.pmid;
        String code = f.code();
        if ("MGA".equals(code)) {
            int n = f.num(3);
            long[] to = new long[n];
            for (int i = 0; i < n; i++) {
                to[i] = f.hex();
            }
            final long adler = f.hex();
            final String text = f.str(4);
            for (long pmid : to) {
                Account r = contactOf(pmid, sender);
                if (r != null) {
                    server.deliver(r, "MGA" + Frame.hex(sender) + Frame.hex(adler) + Frame.s(4, text),
                            new PeeeMServer.Offline() {
                                public String body(long elapsedMs) {
                                    return "MGT" + Frame.hex(sender) + Frame.hex(adler)
                                            + Frame.hex(Math.min(elapsedMs, 0xFFFFFFFFL)) + Frame.s(4, text);
                                }
                            });
                }
            }
            return true;
        }
        if ("ACK".equals(code) || "RED".equals(code)) {
            Account s = contactOf(f.hex(), sender);
            if (s != null) {
                String body = code + Frame.hex(sender) + Frame.hex(f.hex());
                server.deliver(s, body, PeeeMServer.same(body));
            }
            return true;
        }
        if ("BWR".equals(code) || "EWR".equals(code)) {
            Account b = contactOf(f.hex(), sender);
            if (b != null) {
                server.deliver(b, code + Frame.hex(sender), null);
            }
            return true;
        }
        return false;
    }

    /** The account of pmid when it has the sender among its contacts, else null. */
    private Account contactOf(long pmid, long sender) {
        synchronized (server) {
            Account a = server.byPmid(pmid);
            return a != null && a.contacts.containsKey(sender) ? a : null;
        }
    }
}
