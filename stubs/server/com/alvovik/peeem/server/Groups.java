package com.alvovik.peeem.server;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


/**
 * Replacement PeeeM server (stubs/), groups part (protocol.md §4.4): GRC creates a group with a
 * server-chosen id, AGR and INV invite a user (INV/INT), JGR joins (GRC to the joiner, AGR/AGT to
 * the others, ERR 010 for an unknown id), GRM goes to the other members (GRT when late), RGR
 * leaves (RGR/RGT to the rest). Also the text of ERR 010 on http://app.example/error.php.
 */
final class Groups implements PeeeMServer.Part {
    /** ERR code for a group id that the server does not know. */
    static final String ERR_NO_GROUP = "010";

    private final PeeeMServer server;
    private final SecureRandom random = new SecureRandom();
    /** Group name and members (pmids, in joining order) by gid; guarded by this. */
    private final Map<Long, String> names = new HashMap<Long, String>();
    private final Map<Long, Set<Long>> members = new HashMap<Long, Set<Long>>();

    Groups(PeeeMServer server) {
        this.server = server;
    }

    public boolean handle(ChatSession from, Frame f) throws IOException {
        Account a = from.account;
        String code = f.code();
        if ("GRC".equals(code)) {
            // The name's length counts characters (name.trim().length()), so read it as text.
            String s = f.toString();
            int n = Integer.parseInt(s.substring(3, 6));
            String name = s.substring(6, 6 + n);
            int count = Integer.parseInt(s.substring(6 + n, 9 + n));
            Set<Long> group = new LinkedHashSet<Long>();
            group.add(a.pmid);
            for (int i = 0; i < count; i++) {
                long pmid = Long.parseLong(s.substring(9 + n + 8 * i, 17 + n + 8 * i), 16);
                if (server.byPmid(pmid) != null) {
                    group.add(pmid);
                }
            }
            long gid;
            synchronized (this) {
                do {
                    gid = random.nextInt() & 0xffffffffL;
                } while (gid == 0 || names.containsKey(gid));
                names.put(gid, name);
                members.put(gid, group);
            }
            String grc = grc(gid);
            for (long pmid : group) {
                server.deliver(server.byPmid(pmid), grc, PeeeMServer.same(grc));
            }
            return true;
        }
        if ("AGR".equals(code) || "INV".equals(code)) {
            final long gid = f.hex();
            Account to = server.byPmid(f.hex());
            final String name;
            synchronized (this) {
                Set<Long> group = members.get(gid);
                if (to == null || group == null || !group.contains(a.pmid) || group.contains(to.pmid)) {
                    return true;
                }
                name = names.get(gid);
            }
            final String inviter = Frame.hex(a.pmid);
            server.deliver(to, "INV" + Frame.hex(gid) + inviter + Frame.s(3, name), new PeeeMServer.Offline() {
                public String body(long elapsedMs) {
                    return "INT" + Frame.hex(gid) + inviter + Frame.hex(elapsedMs) + Frame.s(3, name);
                }
            });
            return true;
        }
        if ("JGR".equals(code)) {
            long gid = f.hex();
            boolean joined;
            synchronized (this) {
                Set<Long> group = members.get(gid);
                joined = group != null && group.add(a.pmid);
                if (group == null) {
                    from.send("ERR" + ERR_NO_GROUP);
                    return true;
                }
            }
            from.send(grc(gid));
            if (joined) {
                toOthers(gid, a, "AGR", "AGT", Frame.hex(gid) + Frame.hex(a.pmid));
            }
            return true;
        }
        if ("GRM".equals(code)) {
            long gid = f.hex();
            String text = f.str(4);
            toOthers(gid, a, "GRM", "GRT", Frame.hex(gid) + Frame.hex(a.pmid) + Frame.s(4, text));
            return true;
        }
        if ("RGR".equals(code)) {
            long gid = f.hex();
            synchronized (this) {
                Set<Long> group = members.get(gid);
                if (group == null || !group.remove(a.pmid)) {
                    return true;
                }
                if (group.isEmpty()) {
                    members.remove(gid);
                    names.remove(gid);
                    return true;
                }
            }
            toOthers(gid, null, "RGR", "RGT", Frame.hex(gid) + Frame.hex(a.pmid));
            return true;
        }
        return false;
    }

    /** GRC with the group's id, name and every member. */
    private synchronized String grc(long gid) {
        Set<Long> group = members.get(gid);
        StringBuilder b = new StringBuilder("GRC").append(Frame.hex(gid)).append(Frame.s(3, names.get(gid)))
                .append(Frame.pad(group.size(), 3));
        for (long pmid : group) {
            b.append(Frame.hex(pmid));
        }
        return b.toString();
    }

    /**
     * Sends code+fields to every member but the sender (who must be one, when given); offline ones
     * get the late code with the elapsed time in front of the fields.
     */
    private void toOthers(long gid, Account sender, String code, final String late, final String fields) {
        List<Account> to = new ArrayList<Account>();
        synchronized (this) {
            Set<Long> group = members.get(gid);
            if (group == null || (sender != null && !group.contains(sender.pmid))) {
                return;
            }
            for (long pmid : group) {
                if (sender == null || pmid != sender.pmid) {
                    to.add(server.byPmid(pmid));
                }
            }
        }
        for (Account m : to) {
            server.deliver(m, code + fields, new PeeeMServer.Offline() {
                public String body(long elapsedMs) {
                    return late + Frame.hex(elapsedMs) + fields;
                }
            });
        }
    }
}
