/*
 * Answers the gateway's FBL/GPL sign-in and the session's social-id frames, and serves a small
 * Twitter REST imitation on the server's HTTP route. signIn reads emails registered through vouch
 * and creates any missing account. handle keeps social-id-to-pmid bindings in one map. The Twitter
 * handler answers only tokens registered through twitterUser, under this object's lock.
 */
package com.alvovik.peeem.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Replacement PeeeM server (stubs/): the social part (protocol.md §4.1, §4.2, §5.3). On the gateway,
 * FBL and GPL take a sign-in service's token that a test vouched for (standing in for the
 * provider's own check, test-only) and answer the account of that email, made when new, with its
 * password for the LOG that follows. On the session, FBS, SGP and STW bind social ids to the
 * account; FBG, GGP and GTW tell which ids belong to accounts; ADM is sent by the server.
 * Also a plain stand-in for Twitter's REST service (who the user is, friends list, status update)
 * under http://upload.media-host.example/twitter/1.1/, answering only tokens a test signed in.
 */
public final class Social implements PeeeMServer.Part {
    /** The REST base URL for twitter4j's restBaseURL setting. */
    public static final String TWITTER_BASE = "http://" + PeeeMServer.HTTP + "/twitter/1.1/";
    private static final Map<PeeeMServer, Social> OF = Collections.synchronizedMap(new WeakHashMap<PeeeMServer, Social>());

    private final PeeeMServer server;
    /** Token to email, as the sign-in service would vouch for it. */
    private final Map<String, String> vouched = new HashMap<String, String>();
    /** "FBS"/"SGP"/"STW" + social id to pmid. */
    private final Map<String, Long> bound = new HashMap<String, Long>();
    /** Twitter stand-in: users by id ({screenName, name}), who follows whom, tokens, tweets. */
    private final Map<Long, String[]> twitterUsers = new LinkedHashMap<Long, String[]>();
    private final Map<Long, long[]> follows = new HashMap<Long, long[]>();
    private final Map<String, Long> twitterTokens = new HashMap<String, Long>();
    private final Map<Long, List<String>> tweets = new HashMap<Long, List<String>>();
    private long nextTweet = 1;

    Social(PeeeMServer server) {
        this.server = server;
        OF.put(server, this);
        server.route("/twitter/1.1/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                twitter(x);
            }
        });
    }

    /** The social part of that server. */
    public static Social of(PeeeMServer server) {
        return OF.get(server);
    }

    /** Test hook: the sign-in service (Facebook or Google) vouches that the token is this email's. */
    public synchronized void vouch(String token, String email) {
        vouched.put(token, email);
    }

    /** Gateway FBL/GPL: the vouched email's account (made when new) and its password; else ERR. */
    String signIn(String code, String token) {
        String email;
        synchronized (this) {
            email = vouched.get(token);
        }
        if (email == null) {
            return "ERR" + PeeeMServer.ERR_CREDENTIALS;
        }
        synchronized (server) {
            Account a = server.account(email);
            if (a == null) {
                server.signUp(email, Long.toHexString(new SecureRandom().nextLong()));
                a = server.account(email);
            }
            return code + Frame.hex(a.pmid) + Frame.s(2, a.password);
        }
    }

    /** Server-initiated ADM: the app sends ADD for each 8-hex id in the JSON (kept while offline). */
    public void adm(String login, String json) {
        String body = "ADM" + Frame.s(3, json);
        server.deliver(server.account(login), body, PeeeMServer.same(body));
    }

    public boolean handle(ChatSession from, Frame f) throws IOException {
        String code = f.code();
        long me = from.account.pmid;
        if ("FBS".equals(code) || "FBG".equals(code)) {
            String id = new String(f.bytes(Integer.parseInt(new String(f.bytes(2), Frame.UTF8), 16)), Frame.UTF8);
            if ("FBS".equals(code)) {
                bind("FBS" + id, me);
            } else {
                from.send("FBG" + Frame.hex(pmidOf("FBS" + id)));
            }
        } else if ("SGP".equals(code) || "STW".equals(code)) {
            bind(code + f.str(2), me);
        } else if ("GGP".equals(code) || "GTW".equals(code)) {
            String bind = "GGP".equals(code) ? "SGP" : "STW";
            StringBuilder json = new StringBuilder();
            Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(f.str(5));
            while (m.find()) {
                long pmid = pmidOf(bind + m.group(1));
                if (pmid != 0) {
                    json.append(json.length() == 0 ? "{" : ",").append('"').append(m.group(1)).append("\":\"")
                            .append(Frame.hex(pmid)).append('"');
                }
            }
            from.send(code + Frame.s(5, json.length() == 0 ? "[]" : json + "}"));
        } else {
            return false;
        }
        return true;
    }

    private synchronized void bind(String key, long pmid) {
        bound.put(key, pmid);
    }

    private synchronized long pmidOf(String key) {
        Long pmid = bound.get(key);
        return pmid == null ? 0 : pmid;
    }

    // ---------------------------------------------------------------- Twitter REST stand-in

    /** Test hook: a Twitter user following the given ids; a non-null access token signs it in. */
    public synchronized void twitterUser(long id, String screenName, String name, String accessToken, long... following) {
        twitterUsers.put(id, new String[] { screenName, name });
        follows.put(id, following);
        if (accessToken != null) {
            twitterTokens.put(accessToken, id);
        }
    }

    /** The statuses a Twitter user posted, oldest first. */
    public synchronized List<String> tweets(long id) {
        List<String> t = tweets.get(id);
        return t == null ? new ArrayList<String>() : new ArrayList<String>(t);
    }

    private void twitter(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        Matcher token = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
        String path = x.getRequestURI().getPath();
        String json;
        int status = 200;
        synchronized (this) {
            // Only the oauth_token value is looked up here; Twitter also checks the OAuth request
            // signature, but this stub accepts any signature or none.
            Long me = token.find() ? twitterTokens.get(URLDecoder.decode(token.group(1), "UTF-8")) : null;
            if (me == null) {
                status = 401;
                json = "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}";
            } else if (path.endsWith("/account/verify_credentials.json")) {
                json = userJson(me);
            } else if (path.endsWith("/friends/list.json")) {
                // Only user_id is read from the query, so a request naming screen_name gets an
                // empty list here; Twitter accepts screen_name.
                Matcher who = Pattern.compile("user_id=(\\d+)").matcher(String.valueOf(x.getRequestURI().getQuery()));
                long[] ids = who.find() && follows.containsKey(Long.parseLong(who.group(1)))
                        ? follows.get(Long.parseLong(who.group(1))) : new long[0];
                StringBuilder users = new StringBuilder();
                for (long id : ids) {
                    users.append(users.length() == 0 ? "" : ",").append(userJson(id));
                }
                // Every followed user comes back in one page with next_cursor 0, whereas Twitter
                // splits friends/list into pages by cursor.
                json = "{\"users\":[" + users + "],\"next_cursor\":0,\"previous_cursor\":0}";
            } else if (path.endsWith("/statuses/update.json") && "POST".equals(x.getRequestMethod())) {
                Matcher text = Pattern.compile("(?:^|&)status=([^&]*)").matcher(new String(PeeeMServer.readAll(x.getRequestBody()), Frame.UTF8));
                if (!text.find()) {
                    status = 400;
                    json = "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}";
                } else {
                    String tweet = URLDecoder.decode(text.group(1), "UTF-8");
                    if (!tweets.containsKey(me)) {
                        tweets.put(me, new ArrayList<String>());
                    }
                    // Repeated identical statuses are all stored and answered here, where Twitter
                    // rejects a duplicate status.
                    tweets.get(me).add(tweet);
                    json = "{\"id\":" + nextTweet++ + ",\"text\":" + Frame.quote(tweet) + ",\"created_at\":" + Frame.quote(now())
                            + ",\"user\":" + userJson(me) + "}";
                }
            } else {
                status = 404;
                json = "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}";
            }
        }
        x.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        PeeeMServer.reply(x, status, json.getBytes(Frame.UTF8));
    }

    private String userJson(long id) {
        String[] u = twitterUsers.get(id);
        // created_at here is the current time on every call, not the fixed account creation time
        // that Twitter returns.
        return "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"screen_name\":" + Frame.quote(u[0]) + ",\"name\":" + Frame.quote(u[1])
                + ",\"profile_image_url\":\"http://" + PeeeMServer.HTTP + "/icons/none.jpg\",\"created_at\":"
                + Frame.quote(now()) + "}";
    }

    private static String now() {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date());
    }
}
