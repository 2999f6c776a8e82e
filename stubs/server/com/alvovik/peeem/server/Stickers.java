/*
 * Relays FLS sticker frames between contacts, serves a sticker catalogue API and the pack font
 * over its own HTTPS listener, and draws placeholder PNGs on the server's /stickers/ route. handle
 * delivers a frame only to recipients who list the sender as a contact; an offline recipient later
 * gets an FLT body carrying the elapsed wait. The API keeps per-user packs, recent lists and
 * per-domain send counts in maps guarded by this object's lock. Posting a recent sticker is what
 * feeds the popular ranking.
 */
package com.alvovik.peeem.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Replacement PeeeM server (stubs/), sticker part: FLS between contacts (FLT with the elapsed time
 * when the contact was offline), the sticker API on https://stickersapi.example/api/<domain>/...
 * (catalogue, popular stickers, each user's recent stickers and packs), the pack font on
 * https://static.stickers.example/fonts/ (the project's own font asset) and plain placeholder PNGs
 * (one solid disc each) for the sticker and logo URLs on stkr.example and stickers.example.
 */
final class Stickers implements PeeeMServer.Part {
    static final String API_HOST = "stickersapi.example";
    static final String FONT = "src/main/assets/fenravio_pack_font.ttf";
    private static final String STICKER_URL = "http://stkr.example/stickers/";
    private static final String LOGO_URL = "http://stickers.example/stickers/packs/";

    /** The catalogue: pack id, name, author, glyph in the pack font; each pack has four stickers. */
    private static final Object[][] PACKS = {
        { 1, "Faces", "PeeeM", 0x263A },
        { 2, "Hearts", "PeeeM", 0x2665 },
        { 3, "Stars", "PeeeM", 0x2605 },
    };
    private static final int PER_PACK = 4;
    private static final int POPULAR = 6;

    private final PeeeMServer server;
    /** Per "domain/user": user packs (user pack id to pack id) and recent sticker ids, newest first. */
    private final Map<String, Map<Integer, Integer>> userPacks = new HashMap<String, Map<Integer, Integer>>();
    private final Map<String, List<Integer>> recents = new HashMap<String, List<Integer>>();
    /** Times each sticker was sent, by domain and sticker id, for the popular list. */
    private final Map<String, Map<Integer, Integer>> uses = new HashMap<String, Map<Integer, Integer>>();
    private int nextUserPack = 1;

    Stickers(PeeeMServer server, SSLContext tls) throws IOException {
        this.server = server;
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(API_HOST), 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/api/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                api(x);
            }
        });
        https.createContext("/fonts/stickers/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                PeeeMServer.reply(x, 200, Files.readAllBytes(Paths.get(FONT)));
            }
        });
        https.start();
        server.route("/stickers/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                image(x);
            }
        });
    }

    /** FLS n R… adler tag: FLS A adler tag to each R that has A as a contact, FLT with the wait later. */
    public boolean handle(ChatSession from, Frame f) throws IOException {
        if (!"FLS".equals(f.code())) {
            return false;
        }
        final long a = from.account.pmid;
        List<Long> to = new ArrayList<Long>();
        for (int n = f.num(3); n > 0; n--) {
            to.add(f.hex());
        }
        final long adler = f.hex();
        final String tag = f.str(4);
        for (long pmid : to) {
            Account r = server.byPmid(pmid);
            boolean contact;
            synchronized (server) {
                contact = r != null && r.contacts.containsKey(a);
            }
            if (contact) {
                server.deliver(r, "FLS" + Frame.hex(a) + Frame.hex(adler) + Frame.s(4, tag), new PeeeMServer.Offline() {
                    public String body(long elapsedMs) {
                        return "FLT" + Frame.hex(a) + Frame.hex(adler) + Frame.hex(elapsedMs) + Frame.s(4, tag);
                    }
                });
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- the API

    /** /api/<domain>/sticker_packs, /stickers/popular, /users/<user>/stickers/recent, /users/<user>/user_sticker_packs[/<id>]. */
    private void api(HttpExchange x) throws IOException {
        String[] p = x.getRequestURI().getPath().substring("/api/".length()).split("/");
        String method = x.getRequestMethod();
        java.util.Scanner body = new java.util.Scanner(x.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String in = body.hasNext() ? body.next() : "";
        Object out = null;
        int status = 200;
        synchronized (this) {
            String domain = p[0];
            boolean users = p.length > 3 && "users".equals(p[1]);
            String user = users ? domain + "/" + p[2] : null;
            String path = String.join("/", java.util.Arrays.copyOfRange(p, users ? 3 : 1, p.length));
            if (!users && "GET".equals(method) && "sticker_packs".equals(path)) {
                List<Object> packs = new ArrayList<Object>();
                for (int i = 1; i <= PACKS.length; i++) {
                    packs.add(pack(i));
                }
                out = one("sticker_packs", packs);
            } else if (!users && "GET".equals(method) && "stickers/popular".equals(path)) {
                out = one("stickers", stickers(popular(domain)));
            } else if (users && "stickers/recent".equals(path) && "GET".equals(method)) {
                out = one("stickers", stickers(recent(user)));
            } else if (users && "stickers/recent".equals(path) && "POST".equals(method)) {
                int id = number(in, "\\{\\s*\"sticker\"\\s*:\\s*\\{.*?\"id\"");
                if (id < 1 || id > PACKS.length * PER_PACK) {
                    status = 404;
                } else {
                    recent(user).remove(Integer.valueOf(id));
                    recent(user).add(0, id);
                    Map<Integer, Integer> count = uses.get(domain);
                    if (count == null) {
                        uses.put(domain, count = new HashMap<Integer, Integer>());
                    }
                    count.put(id, count.containsKey(id) ? count.get(id) + 1 : 1);
                    out = one("sticker", sticker(id));
                }
            } else if (users && "user_sticker_packs".equals(path) && "GET".equals(method)) {
                List<Object> list = new ArrayList<Object>();
                for (Map.Entry<Integer, Integer> e : packs(user).entrySet()) {
                    list.add(userPack(e.getKey(), e.getValue()));
                }
                out = one("user_sticker_packs", list);
            } else if (users && "user_sticker_packs".equals(path) && "POST".equals(method)) {
                int pack = number(in, "\"sticker_pack_id\"");
                if (pack < 1 || pack > PACKS.length) {
                    status = 404;
                } else {
                    Integer id = null;
                    for (Map.Entry<Integer, Integer> e : packs(user).entrySet()) {
                        if (e.getValue() == pack) {
                            id = e.getKey();
                        }
                    }
                    if (id == null) {
                        packs(user).put(id = nextUserPack++, pack);
                        status = 201;
                    }
                    out = one("user_sticker_pack", userPack(id, pack));
                }
            } else if (users && path.startsWith("user_sticker_packs/") && "DELETE".equals(method)) {
                status = packs(user).remove(Integer.parseInt(p[4])) != null ? 204 : 404;
            } else {
                status = 404;
            }
        }
        if (out != null) {
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        PeeeMServer.reply(x, status, out == null ? new byte[0] : json(out).getBytes(Frame.UTF8));
    }

    /** The number after the key (a pattern) in a JSON body, or 0. */
    private static int number(String body, String key) {
        Matcher m = Pattern.compile(key + "\\s*:\\s*(\\d+)").matcher(body);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** JSON of the maps, lists, strings and numbers that the replies are made of. */
    private static String json(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof List) {
            for (Object e : (List<?>) o) {
                b.append(b.length() == 0 ? "[" : ",").append(json(e));
            }
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        if (o instanceof String) {
            return Frame.quote((String) o);
        }
        return String.valueOf(o);
    }

    private Map<Integer, Integer> packs(String user) {
        Map<Integer, Integer> m = userPacks.get(user);
        if (m == null) {
            userPacks.put(user, m = new LinkedHashMap<Integer, Integer>());
        }
        return m;
    }

    private List<Integer> recent(String user) {
        List<Integer> l = recents.get(user);
        if (l == null) {
            recents.put(user, l = new ArrayList<Integer>());
        }
        return l;
    }

    /** The most sent stickers of the domain, then the catalogue's first ones. */
    private List<Integer> popular(String domain) {
        final Map<Integer, Integer> count = uses.containsKey(domain) ? uses.get(domain) : new HashMap<Integer, Integer>();
        List<Integer> all = new ArrayList<Integer>();
        for (int id = 1; id <= PACKS.length * PER_PACK; id++) {
            all.add(id);
        }
        java.util.Collections.sort(all, new java.util.Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return (count.containsKey(b) ? count.get(b) : 0) - (count.containsKey(a) ? count.get(a) : 0);
            }
        });
        return all.subList(0, POPULAR);
    }

    private static Map<String, Object> one(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(key, value);
        return m;
    }

    private static Map<String, Object> sizes(String base) {
        Map<String, Object> s = new LinkedHashMap<String, Object>();
        for (String size : new String[] { "small", "medium", "large" }) {
            s.put(size, base + size + ".png");
        }
        return one("sizes", s);
    }

    /** Sticker ids run 1.. through the packs in order. */
    private static Map<String, Object> sticker(int id) {
        Map<String, Object> s = new LinkedHashMap<String, Object>();
        s.put("id", id);
        s.put("image_url", STICKER_URL + id + "/large.png");
        s.put("image", sizes(STICKER_URL + id + "/"));
        return s;
    }

    private static List<Object> stickers(List<Integer> ids) {
        List<Object> l = new ArrayList<Object>();
        for (int id : ids) {
            l.add(sticker(id));
        }
        return l;
    }

    private static Map<String, Object> pack(int id) {
        Object[] row = PACKS[id - 1];
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", id);
        m.put("name", row[1]);
        m.put("author", row[2]);
        m.put("icon_id", row[3]);
        m.put("logo", sizes(LOGO_URL + id + "/"));
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 1; i <= PER_PACK; i++) {
            ids.add((id - 1) * PER_PACK + i);
        }
        m.put("stickers", stickers(ids));
        return m;
    }

    private static Map<String, Object> userPack(int id, int pack) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", id);
        m.put("sticker_pack", pack(pack));
        return m;
    }

    // ---------------------------------------------------------------- images

    /** /stickers/<id>/<size>.png and /stickers/packs/<id>/<size>.png: a disc, coloured by id, on white. */
    private void image(HttpExchange x) throws IOException {
        String[] p = x.getRequestURI().getPath().split("/");
        int n = p.length;
        int side = p[n - 1].startsWith("small") ? 64 : p[n - 1].startsWith("medium") ? 128 : 256;
        int id;
        try {
            id = Integer.parseInt(p[n - 2]);
        } catch (NumberFormatException e) {
            PeeeMServer.reply(x, 404, new byte[0]);
            return;
        }
        int[] colours = { 0xe53935, 0x1e88e5, 0x43a047, 0xfb8c00, 0x8e24aa, 0x00897b };
        int colour = colours[(id + (p[n - 3].equals("packs") ? 3 : 0)) % colours.length];
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        double r = side / 2.0;
        for (int y = 0; y < side; y++) {
            for (int x0 = 0; x0 < side; x0++) {
                double dx = x0 + 0.5 - r, dy = y + 0.5 - r;
                img.setRGB(x0, y, dx * dx + dy * dy <= r * r * 0.8 ? colour : 0xffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        x.getResponseHeaders().set("Content-Type", "image/png");
        PeeeMServer.reply(x, 200, png.toByteArray());
    }
}
