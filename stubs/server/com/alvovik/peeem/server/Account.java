package com.alvovik.peeem.server;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Replacement PeeeM server (stubs/): one account as the server keeps it in memory. Guarded by
 * the server's lock.
 */
public final class Account {
    public final String login;
    final String password;
    public final long pmid;
    /** Display name (a new account's is its hex pmid), status text, mode (0 online, 1 busy, 2 offline). */
    public String name;
    public String ss = "";
    public int mode;
    public boolean premium;
    /** The push registration id from SDT, or null. */
    public String pushToken;
    /** Last picture sent with STI (PNG bytes), or null. */
    public byte[] avatar;
    /** The account's contact list: categories in order, and each contact's category by pmid. */
    public final Set<String> categories = new LinkedHashSet<String>();
    public final Map<Long, String> contacts = new LinkedHashMap<Long, String>();

    /** Bodies waiting for the next LGD: {Long since, PeeeMServer.Offline}. */
    final java.util.List<Object[]> pending = new java.util.ArrayList<Object[]>();
    /** Every frame the account's app sent, in order, for tests to read back. */
    public final java.util.List<Frame> received = new java.util.ArrayList<Frame>();

    /** The live chat connection, or null. */
    ChatSession session;
    /** Ack ids of queued frames already carried out, so a resent frame runs once. */
    private final Set<String> done = new LinkedHashSet<String>();

    Account(String login, String password, long pmid) {
        this.login = login;
        this.password = password;
        this.pmid = pmid;
        this.name = Frame.hex(pmid);
        categories.add("default");
    }

    /** True the first time an ack id is seen; keeps the last 1000. */
    boolean firstTime(String ack) {
        if (!done.add(ack)) {
            return false;
        }
        if (done.size() > 1000) {
            Iterator<String> it = done.iterator();
            it.next();
            it.remove();
        }
        return true;
    }
}
