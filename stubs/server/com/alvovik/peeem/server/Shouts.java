package com.alvovik.peeem.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Replacement PeeeM server (stubs/): the shout part. SHTADS, SHTADR, SHTLIS, SHTLIR, SHTRMS, SHTRMR,
 * SHTSIG, SHTGAC and SHTCAT (protocol.md §2.5, §4.8), with shouts, reactions, likes, reports,
 * activities and category subscriptions kept in memory, keyed by pmid; the lists the app reads over
 * HTTP on port 4444 of the shout hosts (/list/<category>, /shout/<id>, /categories/sub/<country>,
 * /search/<text>), built from that state; and ipinfo.io/json (port 80), which answers COUNTRY.
 * Dates are in seconds, as the app shows them.
 */
final class Shouts implements PeeeMServer.Part {
    /** The host of the :4444 lists (shout.messenger.example, shout.chatapp.example, service.example). */
    static final String HOST = "shout.messenger.example";
    static final int PORT = 4444;
    /** The country ipinfo.io/json answers. */
    static final String COUNTRY = "FR";
    /** The category catalogue: code, name, parent (the country, or "" for a country itself). */
    static final String[][] CATALOGUE = {
        { "FR", "France", "" }, { "FR-rock", "Rock", "FR" }, { "FR-food", "Cuisine", "FR" },
        { "FR-football", "Football", "FR" }, { "US", "United States", "" }, { "US-rock", "Rock", "US" },
        { "US-movies", "Movies", "US" }, { "PeeeM", "PeeeM", "" }, { "PeeeM-news", "News", "PeeeM" },
    };

    private final PeeeMServer server;
    private int nextId = 1;
    /** Shouts and reactions by id, in posting order: {id, pmid, category or shout id, text, type, date}. */
    private final Map<String, String[]> shouts = new LinkedHashMap<String, String[]>();
    private final Map<String, String[]> reacts = new LinkedHashMap<String, String[]>();
    /** The pmids that like a shout or a reaction, by its id. */
    private final Map<String, Set<Long>> likes = new HashMap<String, Set<Long>>();
    /** Reports: {reporter pmid, id, shout id}. */
    final List<String[]> reports = new ArrayList<String[]>();
    /** Subscribed category codes, and activities not sent yet (SGA items), by pmid. */
    private final Map<Long, Set<String>> subscribed = new HashMap<Long, Set<String>>();
    private final Map<Long, List<String>> activities = new HashMap<Long, List<String>>();
    private final Set<Long> greeted = new HashSet<Long>();

    Shouts(PeeeMServer server) throws IOException {
        this.server = server;
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 50);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String body = list(URLDecoder.decode(x.getRequestURI().getRawPath(), "UTF-8"));
                PeeeMServer.reply(x, body == null ? 404 : 200, body == null ? new byte[0] : body.getBytes(Frame.UTF8));
            }
        });
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        server.route("/json", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String ip = x.getRemoteAddress().getAddress().getHostAddress();
                // Every caller gets the fixed COUNTRY and only the ip and country fields, unlike
                // ipinfo.io, whose /json answer looks the country up from the caller's address and
                // also carries fields such as city and region.
                PeeeMServer.reply(x, 200, ("{\"ip\":\"" + ip + "\",\"country\":\"" + COUNTRY + "\"}").getBytes(Frame.UTF8));
            }
        });
    }

    public boolean handle(ChatSession from, Frame f) throws IOException {
        if (!"SHT".equals(f.code())) {
            return false;
        }
        Account a = from.account;
        String sub = new String(f.bytes(3), Frame.UTF8);
        String json = "GAC".equals(sub) ? "" : f.str(12);
        List<String> replies = new ArrayList<String>();
        Set<Account> owners = new HashSet<Account>();
        synchronized (this) {
            String id = field(json, "Id", null);
            String shoutId = field(json, "ShoutId", "ADR".equals(sub) ? "Description" : null);
            if ("ADS".equals(sub)) {
                id = Integer.toString(nextId++);
                shouts.put(id, new String[] { id, Long.toString(a.pmid), field(json, "Category", "Description"),
                        field(json, "Description", null), "", now() });
                replies.add(sht("Shout", id, "added"));
            } else if ("ADR".equals(sub) && shouts.containsKey(shoutId)) {
                id = Integer.toString(nextId++);
                reacts.put(id, new String[] { id, Long.toString(a.pmid), shoutId,
                        field(json, "Description", "Type"), field(json, "Type", null), now() });
                replies.add(sht("Shout", shoutId, "added"));
                // The owner and the earlier repliers follow the shout.
                Set<String> followers = new LinkedHashSet<String>();
                followers.add(shouts.get(shoutId)[1]);
                for (String[] r : reacts.values()) {
                    if (r[2].equals(shoutId)) {
                        followers.add(r[1]);
                    }
                }
                for (String pmid : followers) {
                    activity(a, Long.parseLong(pmid), "pm_shout_react", shoutId, owners);
                }
            } else if ("LIS".equals(sub) || "LIR".equals(sub)) {
                String[] liked = ("LIS".equals(sub) ? shouts : reacts).get(id);
                if (liked != null) {
                    Set<Long> by = likes.get(id);
                    if (by == null) {
                        likes.put(id, by = new HashSet<Long>());
                    }
                    boolean added = by.add(a.pmid);
                    if (!added) {
                        by.remove(a.pmid);
                    }
                    replies.add(sht("LIS".equals(sub) ? "LikeShout" : "LikeReact", id, added ? "added" : "removed"));
                    if (added) {
                        activity(a, Long.parseLong(liked[1]), "LIS".equals(sub) ? "pm_shout_like" : "pm_react_like",
                                "LIS".equals(sub) ? id : liked[2], owners);
                    }
                }
            } else if ("RMS".equals(sub) && own(shouts.get(id), a)) {
                shouts.remove(id);
                replies.add(sht("Shout", id, "removed"));
            } else if ("RMR".equals(sub) && own(reacts.get(field(json, "ReactId", "ShoutId")), a)) {
                reacts.remove(field(json, "ReactId", "ShoutId"));
                replies.add(sht("Shout", shoutId, "removed"));
            } else if ("SIG".equals(sub)) {
                reports.add(new String[] { Long.toString(a.pmid), shoutId.length() > 0
                        ? field(json, "ReactId", "ShoutId") : id, shoutId.length() > 0 ? shoutId : id });
            } else if ("GAC".equals(sub)) {
                replies.add(sga(a.pmid));
            } else if ("CAT".equals(sub)) {
                String code = field(json, "Category", "Action");
                String action = field(json, "Action", null);
                Set<String> mine = subscribed.get(a.pmid);
                if (mine == null) {
                    subscribed.put(a.pmid, mine = new LinkedHashSet<String>());
                }
                // The first Get with a country subscribes the user to that country.
                if ("Get".equals(action) && category(code) != null && "".equals(category(code)[2]) && greeted.add(a.pmid)) {
                    action = "Add";
                }
                if ("Add".equals(action) && category(code) != null) {
                    mine.add(code);
                } else if ("Delete".equals(action)) {
                    mine.remove(code);
                }
                StringBuilder list = new StringBuilder();
                for (String c : mine) {
                    list.append(list.length() == 0 ? "" : ",").append(category(category(c)));
                }
                replies.add("CAT" + Frame.s(12, "[" + list + "]"));
            }
        }
        for (String r : replies) {
            from.send(r);
        }
        for (Account owner : owners) {
            String sga;
            synchronized (this) {
                sga = sga(owner.pmid);
            }
            server.deliver(owner, sga, null);
        }
        return true;
    }

    /** Keeps an activity for pmid (not the doer's own) and adds pmid to those to tell when online. */
    private void activity(Account by, long pmid, String type, String shoutId, Set<Account> owners) {
        Account owner = server.byPmid(pmid);
        if (pmid == by.pmid || owner == null) {
            return;
        }
        List<String> list = activities.get(pmid);
        if (list == null) {
            activities.put(pmid, list = new ArrayList<String>());
        }
        list.add("{\"type\":\"" + type + "\",\"action\":\"added\",\"date\":" + now() + ",\"pmid\":\""
                + Frame.hex(by.pmid) + "\",\"Id\":\"" + shoutId + "\",\"name\":\"" + esc(name(by.pmid)) + "\"}");
        synchronized (server) {
            if (owner.session != null) {
                owners.add(owner);
            }
        }
    }

    /** SGA with the activities not sent yet, which then count as sent. */
    private String sga(long pmid) {
        List<String> list = activities.remove(pmid);
        StringBuilder b = new StringBuilder();
        for (int i = 0; list != null && i < list.size(); i++) {
            b.append(i == 0 ? "" : ",").append(list.get(i));
        }
        return "SGA" + Frame.s(12, "[" + b + "]");
    }

    private static String sht(String type, String id, String action) {
        return "SHT" + Frame.s(12, "{\"Type\":\"" + type + "\",\"id\":\"" + id + "\",\"Action\":\"" + action + "\"}");
    }

    private static boolean own(String[] item, Account a) {
        return item != null && item[1].equals(Long.toString(a.pmid));
    }

    /** An HTTP list as JSON, or null for an unknown path. */
    synchronized String list(String path) {
        String[] p = path.split("/", 4);
        StringBuilder b = new StringBuilder();
        if (p.length == 3 && "list".equals(p[1])) {
            List<String[]> newestFirst = new ArrayList<String[]>(shouts.values());
            java.util.Collections.reverse(newestFirst);
            for (String[] s : newestFirst) {
                if (s[2].equals(p[2])) {
                    b.append(b.length() == 0 ? "" : ",").append(shout(s));
                }
            }
        } else if (p.length == 3 && "shout".equals(p[1]) && shouts.containsKey(p[2])) {
            for (String[] r : reacts.values()) {
                if (r[2].equals(p[2])) {
                    b.append(b.length() == 0 ? "" : ",").append("{\"Id\":\"").append(r[0]).append("\",\"Shout_Id\":\"")
                            .append(r[2]).append("\",\"PMiD\":\"").append(Frame.hex(Long.parseLong(r[1])))
                            .append("\",\"Name\":\"").append(esc(name(Long.parseLong(r[1])))).append("\",\"Desc\":\"")
                            .append(esc(r[3])).append("\",\"Type\":\"").append(r[4]).append("\",\"Date\":")
                            .append(r[5]).append(",\"Likes\":").append(count(r[0])).append("}");
                }
            }
            return "{\"Shout\":" + shout(shouts.get(p[2])) + ",\"Reacts\":[" + b + "]}";
        } else if (p.length == 4 && "categories".equals(p[1]) && "sub".equals(p[2])
                || p.length == 3 && "search".equals(p[1])) {
            String q = p[p.length - 1].toLowerCase();
            for (String[] c : CATALOGUE) {
                if (p.length == 4 ? c[2].equals(p[3]) : c[1].toLowerCase().contains(q) || c[0].toLowerCase().contains(q)) {
                    b.append(b.length() == 0 ? "" : ",").append(category(c));
                }
            }
        } else {
            return null;
        }
        return "[" + b + "]";
    }

    private String shout(String[] s) {
        int replies = 0;
        for (String[] r : reacts.values()) {
            replies += r[2].equals(s[0]) ? 1 : 0;
        }
        long pmid = Long.parseLong(s[1]);
        return "{\"Id\":\"" + s[0] + "\",\"PMiD\":\"" + Frame.hex(pmid) + "\",\"Name\":\"" + esc(name(pmid))
                + "\",\"Desc\":\"" + esc(s[3]) + "\",\"Date\":" + s[5] + ",\"Category\":\"" + esc(s[2])
                + "\",\"LoveNb\":" + count(s[0]) + ",\"ReactNb\":" + replies + "}";
    }

    private static String category(String[] c) {
        return "{\"Creator\":\"PeeeM\",\"Name\":\"" + c[1] + "\",\"Code\":\"" + c[0] + "\",\"ImgUrl\":\"\",\"Parent\":\""
                + c[2] + "\"}";
    }

    /** The catalogue entry of a code, or null. */
    private static String[] category(String code) {
        for (String[] c : CATALOGUE) {
            if (c[0].equals(code)) {
                return c;
            }
        }
        return null;
    }

    private int count(String id) {
        Set<Long> by = likes.get(id);
        return by == null ? 0 : by.size();
    }

    private String name(long pmid) {
        Account a = server.byPmid(pmid);
        synchronized (server) {
            return a == null ? "" : a.name;
        }
    }

    private static String now() {
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    /**
     * A string field of the app's JSON, unescaped: it runs to the last `", "next":"`, or to the
     * last `"}` when next is null; "" when the key is absent.
     */
    static String field(String json, String key, String next) {
        int start = json.indexOf("\"" + key + "\":\"");
        int end = next == null ? json.lastIndexOf("\"}") : json.lastIndexOf("\", \"" + next + "\":\"");
        return start < 0 || end < start + key.length() + 4 ? ""
                : new Gson().fromJson(json.substring(start + key.length() + 3, end + 1), String.class);
    }

    /** The text as inside a JSON string. */
    private static String esc(String s) {
        String q = Frame.quote(s);
        return q.substring(1, q.length() - 1);
    }
}
