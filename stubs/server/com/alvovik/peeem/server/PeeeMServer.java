package com.alvovik.peeem.server;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Replacement PeeeM server (stubs/, stands in for the product's gone servers): the TLS gateway
 * (SIG, LOG) and the chat session server (SES, then RC4 frames), with accounts, contact lists and
 * sessions kept in memory. Host names resolve through stubs/hosts (-Djdk.net.hosts.file); the TLS
 * key is stubs/peeem.p12. Run on its own with main, or in-process with start() and stop().
 */
public final class PeeeMServer {
    public static final String GATEWAY = "gateway.messaging.example";
    public static final String CHAT = "chat.messaging.example";
    public static final int GATEWAY_PORT = 443;
    public static final int CHAT_PORT = 5222;
    /** Host of the plain HTTP services (avatars, uploads, media, error texts), port 80. */
    public static final String HTTP = "upload.media-host.example";

    /**
     * One server part (contacts, messages, groups...): handles the codes it knows and returns true,
     * false for the others. Parts are asked in order after the session codes of handle().
     */
    interface Part {
        boolean handle(ChatSession from, Frame f) throws IOException;
    }

    /** A body for an offline account, built when it is delivered with the time it waited. */
    interface Offline {
        String body(long elapsedMs);
    }

    /** An offline form with binary fields (IMT's JPEG): deliver sends these bytes. */
    interface RawOffline extends Offline {
        byte[] bytes(long elapsedMs);
    }

    /** ERR codes of the gateway (the app fetches their texts from error.php). */
    static final String ERR_TAKEN = "001";
    static final String ERR_CREDENTIALS = "002";
    static final String ERR_REQUEST = "003";
    /** No account has that id (ADD, NFO...). */
    static final String ERR_NO_ACCOUNT = "004";
    /** The texts that error.php on app.example gives for each code. */
    private static final Map<String, String> ERROR_TEXTS = new HashMap<String, String>();
    static {
        ERROR_TEXTS.put(ERR_TAKEN, "This email is already registered.");
        ERROR_TEXTS.put(ERR_CREDENTIALS, "Wrong email or password.");
        ERROR_TEXTS.put(ERR_REQUEST, "The request could not be understood.");
        ERROR_TEXTS.put(ERR_NO_ACCOUNT, "No PeeeM user has this id.");
        ERROR_TEXTS.put(Groups.ERR_NO_GROUP, "This group does not exist.");
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<Long, Account> byPmid = new HashMap<Long, Account>();
    /** Sessions handed out by LOG and not used yet, the oldest dropped past 1000. */
    private final Map<String, Object[]> sessions = new LinkedHashMap<String, Object[]>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object[]> e) {
            return size() > 1000;
        }
    };
    private long nextPmid = 1;
    private final SecureRandom random = new SecureRandom();
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
    private ServerSocket gateway;
    private ServerSocket chat;
    private Thread chatThread;
    private HttpServer http;
    private final List<Part> parts = new ArrayList<Part>();

    public static void main(String[] args) throws Exception {
        PeeeMServer server = start();
        System.out.println("PeeeM server: gateway " + server.gateway.getLocalSocketAddress()
                + ", chat " + server.chat.getLocalSocketAddress());
        server.chatThread.join();
    }

    /**
     * Binds the gateway and the chat port. The key store is javax.net.ssl.keyStore, else
     * javax.net.ssl.trustStore, else stubs/peeem.p12, with the matching password property.
     */
    public static PeeeMServer start() throws IOException, GeneralSecurityException {
        PeeeMServer s = new PeeeMServer();
        String path = System.getProperty("javax.net.ssl.keyStore",
                System.getProperty("javax.net.ssl.trustStore", "stubs/peeem.p12"));
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword",
                System.getProperty("javax.net.ssl.trustStorePassword", "peeemstore")).toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(path);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        // The default provider and algorithm: forcing SunJSSE fails under Robolectric.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        s.gateway = tls.getServerSocketFactory().createServerSocket(GATEWAY_PORT, 50, InetAddress.getByName(GATEWAY));
        try {
            s.chat = new ServerSocket(CHAT_PORT, 50, InetAddress.getByName(CHAT));
        } catch (IOException e) {
            s.gateway.close();
            throw e;
        }
        s.http = HttpServer.create(new java.net.InetSocketAddress(InetAddress.getByName(HTTP), 80), 50);
        s.http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.http.start();
        s.route("/error.php", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String q = x.getRequestURI().getQuery();
                String text = q == null ? null : ERROR_TEXTS.get(q.replace("errorCode=", ""));
                reply(x, text == null ? 404 : 200, text == null ? new byte[0] : text.getBytes(Frame.UTF8));
            }
        });
        // The parts, in the order they are asked.
        s.parts.add(new Shouts(s));
        s.parts.add(new Social(s));
        s.parts.add(new PeerToPeer(s));
        s.parts.add(new Groups(s));
        s.parts.add(new Media(s));
        s.parts.add(new Messages(s));
        s.parts.add(new Stickers(s, tls));
        s.parts.add(new Contacts(s));
        s.acceptLoop(s.gateway, true);
        s.chatThread = s.acceptLoop(s.chat, false);
        return s;
    }

    /** Closes the ports and every open connection; the state goes with this object. */
    public void stop() {
        closeQuietly(gateway);
        closeQuietly(chat);
        http.stop(0);
        synchronized (sockets) {
            for (Socket s : sockets) {
                closeQuietly(s);
            }
        }
    }

    private Thread acceptLoop(final ServerSocket server, final boolean isGateway) {
        Thread t = new Thread("peeem-" + (isGateway ? "gateway" : "chat")) {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        sockets.add(s);
                        Thread worker = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    if (isGateway) {
                                        gatewayRequest(s);
                                    } else {
                                        new ChatSession(PeeeMServer.this, s).run();
                                    }
                                } finally {
                                    closeQuietly(s);
                                    sockets.remove(s);
                                }
                            }
                        }, getName() + "-conn");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // closed by stop(), or a failed accept
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    // ---------------------------------------------------------------- gateway (one request a connection)

    private void gatewayRequest(Socket s) {
        try {
            s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String code = new String(Frame.read(in, 3), Frame.UTF8);
            Frame.read(in, 3); // client version, "17c"
            String reply;
            if ("SIG".equals(code) || "LOG".equals(code)) {
                String login = Frame.readStr(in, 3);
                String password = Frame.readStr(in, 2);
                Frame.read(in, 1);
                reply = "SIG".equals(code) ? signUp(login, password) : logIn(login, password);
            } else if ("FBL".equals(code) || "GPL".equals(code)) {
                String token = Frame.readStr(in, 3);
                Frame.read(in, 1);
                reply = Social.of(this).signIn(code, token);
            } else {
                reply = "ERR" + ERR_REQUEST;
            }
            OutputStream out = s.getOutputStream();
            out.write((reply + "\n").getBytes(Frame.UTF8));
            out.flush();
        } catch (IOException e) {
            // broken request or handshake: just close
        } catch (RuntimeException e) {
            // a malformed length: same
        }
    }

    synchronized String signUp(String login, String password) {
        if (login.length() == 0 || password.length() == 0) {
            return "ERR" + ERR_REQUEST;
        }
        if (accounts.containsKey(login)) {
            return "ERR" + ERR_TAKEN;
        }
        Account a = new Account(login, password, nextPmid++);
        accounts.put(login, a);
        byPmid.put(a.pmid, a);
        return grant(a);
    }

    synchronized String logIn(String login, String password) {
        Account a = accounts.get(login);
        if (a == null || !a.password.equals(password)) {
            return "ERR" + ERR_CREDENTIALS;
        }
        return grant(a);
    }

    /** The LOG answer: chat host, a fresh session and its RC4 key. */
    private String grant(Account a) {
        String session = token(32);
        String key = token(16);
        sessions.put(session, new Object[] { a, key });
        return "LOG" + Frame.s(2, CHAT) + Frame.s(2, session) + Frame.s(2, key);
    }

    private String token(int n) {
        StringBuilder b = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            b.append("0123456789abcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(36)));
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- chat sessions

    /** Takes a session handed out by LOG (once) and gives the connection its account and key. */
    synchronized boolean openSession(String session, ChatSession cs) {
        Object[] grant = sessions.remove(session);
        if (grant == null) {
            return false;
        }
        cs.account = (Account) grant[0];
        cs.key = ((String) grant[1]).getBytes(Frame.UTF8);
        return true;
    }

    /**
     * The newest connection of an account is its live one. An older one from the same device is
     * closed silently; one from another device gets EXT (logged in elsewhere) and is left for the
     * app to close.
     */
    void attach(ChatSession cs) {
        ChatSession old;
        synchronized (this) {
            old = cs.account.session;
            cs.account.session = cs;
        }
        if (old != null) {
            if (cs.udid.equals(old.udid)) {
                old.close();
            } else {
                try {
                    old.send("EXT");
                } catch (IOException e) {
                    // gone already
                }
            }
        }
        List<Object[]> waiting;
        synchronized (this) {
            waiting = new ArrayList<Object[]>(cs.account.pending);
            cs.account.pending.clear();
        }
        for (Object[] w : waiting) {
            deliver(cs.account, null, (Offline) w[1], (Long) w[0]);
        }
    }

    /**
     * Sends a body to an account's live session; when it has none (or the send fails) keeps the
     * offline form, built with the elapsed time at its next LGD. A null online body means "always
     * the offline form"; a null offline form means "drop when offline".
     */
    void deliver(Account to, String online, Offline offline) {
        deliver(to, online, offline, System.currentTimeMillis());
    }

    private void deliver(Account to, String online, Offline offline, long since) {
        ChatSession cs;
        synchronized (this) {
            cs = to.session;
        }
        if (cs != null) {
            try {
                if (online == null && offline instanceof RawOffline) {
                    cs.send(((RawOffline) offline).bytes(System.currentTimeMillis() - since));
                } else {
                    cs.send(online != null ? online : offline.body(System.currentTimeMillis() - since));
                }
                return;
            } catch (IOException e) {
                cs.close();
            }
        }
        if (offline != null) {
            synchronized (this) {
                to.pending.add(new Object[] { since, offline });
            }
        }
    }

    /** The same body, online or late. */
    static Offline same(final String body) {
        return new Offline() {
            public String body(long elapsedMs) {
                return body;
            }
        };
    }

    /** The account with that pmid, or null. */
    synchronized Account byPmid(long pmid) {
        return byPmid.get(pmid);
    }

    synchronized void detach(ChatSession cs) {
        if (cs.account != null && cs.account.session == cs) {
            cs.account.session = null;
        }
    }

    synchronized boolean firstTime(Account a, String ack) {
        return a.firstTime(ack);
    }

    /** Carries out one frame from the app (protocol.md §4). */
    void handle(ChatSession from, Frame f) throws IOException {
        Account a = from.account;
        String code = f.code();
        synchronized (this) {
            a.received.add(f);
            if (a.received.size() > 1000) {
                a.received.remove(0);
            }
            notifyAll();
        }
        switch (code) {
            case "LGT":
                from.send("LGT");
                break;
            case "INF":
                String usr;
                synchronized (this) {
                    usr = "USR" + Frame.hex(a.pmid) + Frame.s(2, a.name) + Frame.s(3, a.ss);
                }
                from.send(usr);
                break;
            case "LST":
                for (String body : contactList(a)) {
                    from.send(body);
                }
                break;
            case "STP":
                String name = f.str(2);
                synchronized (this) {
                    a.name = name;
                }
                push(a, "STP" + Frame.hex(a.pmid) + Frame.s(2, name));
                break;
            case "STM":
                String ss = f.str(3);
                synchronized (this) {
                    a.ss = ss;
                }
                push(a, "STM" + Frame.hex(a.pmid) + Frame.s(3, ss));
                break;
            case "STT":
                int mode = f.num(1);
                synchronized (this) {
                    a.mode = mode;
                }
                push(a, "STT" + Frame.hex(a.pmid) + mode);
                break;
            case "STI":
                byte[] avatar = f.bytes(f.num(5));
                synchronized (this) {
                    a.avatar = avatar;
                }
                // The app ignores STI from the server; RUI makes contacts fetch the new picture.
                push(a, "RUI" + Frame.hex(a.pmid));
                break;
            case "SDT":
                String token = f.str(3);
                synchronized (this) {
                    a.pushToken = token;
                }
                break;
            case "NFO":
                Account c = byPmid(Long.parseLong(new String(f.body, 3, 8, Frame.UTF8), 16));
                if (c != null) {
                    from.send("NFO" + nfo(c));
                }
                break;
            default:
                // The parts; an unknown code has had its CCC and is dropped.
                for (Part p : parts) {
                    if (p.handle(from, f)) {
                        break;
                    }
                }
                break;
        }
    }

    /** pmid, mode, name and status text, as ADD, AOK, NFO and ADO carry them. */
    synchronized String nfo(Account c) {
        return Frame.hex(c.pmid) + c.mode + Frame.s(2, c.name) + Frame.s(3, c.ss);
    }

    /** AGP for each category, ADO for each contact, then ELS. */
    private synchronized List<String> contactList(Account a) {
        List<String> out = new ArrayList<String>();
        for (String category : a.categories) {
            out.add("AGP" + Frame.s(2, category));
        }
        for (Map.Entry<Long, String> e : a.contacts.entrySet()) {
            Account c = byPmid.get(e.getKey());
            if (c != null) {
                out.add("ADO" + Frame.s(2, e.getValue()) + nfo(c));
            }
        }
        out.add("ELS");
        return out;
    }

    /** Sends a body to every connected account that has a in its contacts. */
    private void push(Account a, String body) {
        List<ChatSession> to = new ArrayList<ChatSession>();
        synchronized (this) {
            for (Account other : accounts.values()) {
                if (other != a && other.session != null && other.contacts.containsKey(a.pmid)) {
                    to.add(other.session);
                }
            }
        }
        for (ChatSession cs : to) {
            try {
                cs.send(body);
            } catch (IOException e) {
                cs.close();
            }
        }
    }

    // ---------------------------------------------------------------- for tests

    /** Serves a path prefix on the HTTP host. */
    public void route(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    /** The part of that class, for tests to read back its state; null if none. */
    public synchronized <T> T part(Class<T> type) {
        for (Part p : parts) {
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        return null;
    }

    /** Answers an HTTP exchange with a status and a body. */
    static void reply(HttpExchange x, int status, byte[] body) throws IOException {
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            x.getResponseBody().write(body);
        }
        x.close();
    }

    /** The whole of a request body. */
    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Waits until the account has sent a frame with that code whose body (after the code) starts
     * with the prefix, in either case, and returns it; null after the timeout.
     */
    public synchronized Frame waitFrame(String login, String code, String prefix, long timeoutMs)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        Account a = accounts.get(login);
        while (true) {
            for (Frame f : a.received) {
                if (f.code().equals(code) && f.toString().regionMatches(true, 3, prefix, 0, prefix.length())) {
                    return f;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** Closes the account's live chat connection, as a server restart does. */
    public void closeSession(String login) {
        ChatSession cs;
        synchronized (this) {
            Account a = accounts.get(login);
            cs = a.session;
            a.session = null;
        }
        if (cs != null) {
            cs.close();
        }
    }

    /** Whether the account has a live chat connection. */
    public synchronized boolean online(String login) {
        return accounts.get(login).session != null;
    }

    /** The account of a login, or null, for tests to read back the state. */
    public synchronized Account account(String login) {
        return accounts.get(login);
    }

    /** Puts contactLogin in login's contact list under the category (one way; call twice for both). */
    public synchronized void addContact(String login, String contactLogin, String category) {
        Account a = accounts.get(login);
        a.categories.add(category);
        a.contacts.put(accounts.get(contactLogin).pmid, category);
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // nothing left to do
        }
    }
}
