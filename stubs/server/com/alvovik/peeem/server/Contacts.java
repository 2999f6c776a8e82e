package com.alvovik.peeem.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Replacement PeeeM server (stubs/): the contacts part (protocol.md §4.2). Pending requests
 * (ADD, answered by AOK or dropped by RMF), IFR/OFR, RMU, MVU, and each account's picture at
 * http://upload.media-host.example/icons/<pmid hex>.jpg. State is guarded by the server's lock.
 */
final class Contacts implements PeeeMServer.Part {
    private final PeeeMServer server;
    /** Pending requests in order: {from pmid, to pmid, time in µs}. */
    private final List<long[]> requests = new ArrayList<long[]>();

    Contacts(PeeeMServer server) {
        this.server = server;
        server.route("/icons/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String path = x.getRequestURI().getPath();
                byte[] avatar = null;
                if (path.matches("/icons/[0-9a-fA-F]{8}\\.jpg")) {
                    Account a = Contacts.this.server.byPmid(Long.parseLong(path.substring(7, 15), 16));
                    synchronized (Contacts.this.server) {
                        avatar = a == null ? null : a.avatar;
                    }
                }
                PeeeMServer.reply(x, avatar == null ? 404 : 200, avatar == null ? new byte[0] : avatar);
            }
        });
    }

    public boolean handle(ChatSession from, Frame f) throws IOException {
        Account a = from.account;
        String code = f.code();
        String rest = new String(f.body, 3, f.body.length - 3, Frame.UTF8).trim();
        if ("ADD".equals(code)) {
            add(from, a, rest);
        } else if ("AOK".equals(code)) {
            Account other = server.byPmid(Long.parseLong(rest, 16));
            if (other != null && take(other.pmid, a.pmid)) {
                befriend(a, other);
                server.deliver(other, "AOK" + server.nfo(a), PeeeMServer.same("AOK" + server.nfo(a)));
            }
        } else if ("RMF".equals(code)) {
            long id = Long.parseLong(rest.substring(1), 16);
            if (rest.charAt(0) == '1') {
                take(id, a.pmid);
            } else {
                take(a.pmid, id);
            }
        } else if ("IFR".equals(code) || "OFR".equals(code)) {
            String json = list(a.pmid, "IFR".equals(code));
            from.send(code + Frame.s(6, json));
        } else if ("RMU".equals(code)) {
            long id = Long.parseLong(rest, 16);
            synchronized (server) {
                a.contacts.remove(id);
                Account other = server.byPmid(id);
                if (other != null) {
                    other.contacts.remove(a.pmid);
                }
            }
        } else if ("MVU".equals(code)) {
            long id = f.hex();
            String category = f.str(2);
            synchronized (server) {
                if (a.contacts.containsKey(id)) {
                    a.categories.add(category);
                    a.contacts.put(id, category);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /** A request from a to the id; one the other way already makes them contacts. */
    private void add(ChatSession from, Account a, String hex) throws IOException {
        Account b = hex.matches("[0-9a-fA-F]{8}") ? server.byPmid(Long.parseLong(hex, 16)) : null;
        if (b == null || b == a) {
            from.send("ERR" + PeeeMServer.ERR_NO_ACCOUNT);
            return;
        }
        if (take(b.pmid, a.pmid)) {
            befriend(a, b);
            server.deliver(a, "AOK" + server.nfo(b), PeeeMServer.same("AOK" + server.nfo(b)));
            server.deliver(b, "AOK" + server.nfo(a), PeeeMServer.same("AOK" + server.nfo(a)));
            return;
        }
        synchronized (server) {
            if (a.contacts.containsKey(b.pmid)) {
                return;
            }
            take(a.pmid, b.pmid);
            requests.add(new long[] { a.pmid, b.pmid, System.currentTimeMillis() * 1000 });
        }
        server.deliver(b, "ADD" + server.nfo(a), PeeeMServer.same("ADD" + server.nfo(a)));
    }

    /** Drops the pending request from one id to another; true if there was one. */
    private boolean take(long fromPmid, long toPmid) {
        synchronized (server) {
            for (Iterator<long[]> it = requests.iterator(); it.hasNext(); ) {
                long[] r = it.next();
                if (r[0] == fromPmid && r[1] == toPmid) {
                    it.remove();
                    return true;
                }
            }
            return false;
        }
    }

    private void befriend(Account a, Account b) {
        synchronized (server) {
            if (!a.contacts.containsKey(b.pmid)) {
                a.contacts.put(b.pmid, "default");
            }
            if (!b.contacts.containsKey(a.pmid)) {
                b.contacts.put(a.pmid, "default");
            }
        }
    }

    /** The requests to (incoming) or from the pmid, as IFR and OFR carry them. */
    private String list(long pmid, boolean incoming) {
        StringBuilder json = new StringBuilder("[");
        synchronized (server) {
            for (long[] r : requests) {
                if (r[incoming ? 1 : 0] != pmid) {
                    continue;
                }
                Account other = server.byPmid(r[incoming ? 0 : 1]);
                if (json.length() > 1) {
                    json.append(',');
                }
                json.append("{\"name\":").append(Frame.quote(other.name)).append(",\"status\":").append(Frame.quote(other.ss))
                        .append(",\"pmid\":\"").append(Frame.hex(other.pmid)).append("\",\"AddedFrom\":\"\",\"Time\":")
                        .append(r[2]).append('}');
            }
        }
        return json.append(']').toString();
    }
}
