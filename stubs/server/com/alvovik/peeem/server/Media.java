package com.alvovik.peeem.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Replacement PeeeM server (stubs/): images, videos and voice memos (protocol.md §4.3, §4.9). The
 * HTTP uploads (upload-image.php, upload-video.php, upload-memo.php) take the file part of the
 * multipart form that PMTools.upload sends, keep its bytes under their md5 and answer the md5;
 * images/<md5>.jpg, videos/<md5>.mov and memos/<md5>.caf serve them, delete-media.php?type=&md5=
 * removes one (type 2 image, 4 video, 6 memo). IMG, VDO and MEO go to the recipient; late ones as
 * IMT, VDO and MET.
 */
public final class Media implements PeeeMServer.Part {
    private final PeeeMServer server;
    /** Stored media by "images/<md5>", "videos/<md5>", "memos/<md5>", with the uploaded file name. */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, String> names = new HashMap<String, String>();

    Media(PeeeMServer server) {
        this.server = server;
        upload("/upload-image.php", "images/");
        upload("/upload-video.php", "videos/");
        upload("/upload-memo.php", "memos/");
        serve("/images/", ".jpg");
        serve("/videos/", ".mov");
        serve("/memos/", ".caf");
        server.route("/delete-media.php", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String type = null, md5 = null;
                String query = x.getRequestURI().getRawQuery();
                for (String kv : query == null ? new String[0] : query.split("&")) {
                    if (kv.startsWith("type=")) {
                        type = kv.substring(5);
                    } else if (kv.startsWith("md5=")) {
                        md5 = kv.substring(4);
                    }
                }
                String dir = "2".equals(type) ? "images/" : "4".equals(type) ? "videos/" : "6".equals(type) ? "memos/" : null;
                boolean gone;
                synchronized (Media.this) {
                    gone = dir != null && md5 != null && files.remove(dir + md5) != null;
                }
                PeeeMServer.reply(x, gone ? 200 : 404, new byte[0]);
            }
        });
    }

    /** The bytes stored under "images/<md5>" (or videos/, memos/), or null. */
    public synchronized byte[] file(String key) {
        return files.get(key);
    }

    /** The name of the file uploaded under that key, or null. */
    public synchronized String uploadedName(String key) {
        return names.get(key);
    }

    private void upload(String path, final String dir) {
        server.route(path, new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                byte[] body = PeeeMServer.readAll(x.getRequestBody());
                String type = x.getRequestHeaders().getFirst("Content-Type");
                int b = type == null ? -1 : type.indexOf("boundary=");
                String[] part = b < 0 ? null : filePart(body, type.substring(b + 9).trim());
                if (!"POST".equals(x.getRequestMethod()) || part == null) {
                    PeeeMServer.reply(x, 400, "no file".getBytes(Frame.UTF8));
                    return;
                }
                byte[] data = part[1].getBytes(StandardCharsets.ISO_8859_1);
                String md5 = md5(data);
                synchronized (Media.this) {
                    files.put(dir + md5, data);
                    names.put(dir + md5, part[0]);
                }
                PeeeMServer.reply(x, 200, md5.getBytes(Frame.UTF8));
            }
        });
    }

    private void serve(final String path, final String ext) {
        server.route(path, new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String name = x.getRequestURI().getPath().substring(1);
                byte[] data = null;
                if (name.endsWith(ext)) {
                    data = file(name.substring(0, name.length() - ext.length()));
                }
                if (data == null) {
                    PeeeMServer.reply(x, 404, new byte[0]);
                } else {
                    // Typed as plain bytes: the viewers read URLConnection.getContent() as a stream.
                    x.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    PeeeMServer.reply(x, 200, data);
                }
            }
        });
    }

    /** The first part of the form that carries a file: {file name, bytes as Latin-1 chars}, or null. */
    static String[] filePart(byte[] body, String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String sep = "--" + boundary;
        for (int at = all.indexOf(sep); at >= 0; ) {
            int next = all.indexOf("\r\n" + sep, at + sep.length());
            if (next < 0) {
                return null;
            }
            int head = all.indexOf("\r\n\r\n", at);
            if (head > 0 && head < next) {
                String headers = all.substring(at, head);
                int fn = headers.indexOf("filename=\"");
                if (fn >= 0) {
                    String file = headers.substring(fn + 10, headers.indexOf('"', fn + 10));
                    return new String[] { file, all.substring(head + 4, next) };
                }
            }
            at = next + 2;
        }
        return null;
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte d : MessageDigest.getInstance("MD5").digest(data)) {
                s.append(String.format("%02x", d & 0xff));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean handle(ChatSession from, Frame f) throws IOException {
        String code = f.code();
        if (!"IMG".equals(code) && !"VDO".equals(code) && !"MEO".equals(code)) {
            return false;
        }
        f.num(3); // one recipient
        final Account to = server.byPmid(f.hex());
        final String adler = new String(f.bytes(8), Frame.UTF8);
        final Account a = from.account;
        synchronized (server) {
            if (to == null || !to.contacts.containsKey(a.pmid)) {
                return true;
            }
        }
        final String sender = Frame.hex(a.pmid);
        if ("IMG".equals(code)) {
            // D5 length of md5 + JPEG, then the md5 and the JPEG thumbnail: binary, sent as bytes.
            final byte[] item = f.bytes(f.num(5));
            final String len = Frame.pad(item.length, 5);
            ChatSession cs;
            synchronized (server) {
                cs = to.session;
            }
            if (cs != null) {
                try {
                    cs.send(concat("IMG" + sender + adler + len, item));
                    return true;
                } catch (IOException e) {
                    cs.close();
                }
            }
            server.deliver(to, null, new PeeeMServer.RawOffline() {
                public String body(long elapsedMs) {
                    return null;
                }

                public byte[] bytes(long elapsedMs) {
                    return concat("IMT" + sender + adler + Frame.hex(elapsedMs) + len, item);
                }
            });
        } else {
            final String md5 = f.str(3);
            // A late VDO stays VDO (the app's VDT is no VDO); a late MEO is MET.
            String body = code + sender + adler + Frame.s(3, md5);
            server.deliver(to, body, "VDO".equals(code) ? PeeeMServer.same(body) : new PeeeMServer.Offline() {
                public String body(long elapsedMs) {
                    return "MET" + sender + adler + Frame.hex(elapsedMs) + Frame.s(3, md5);
                }
            });
        }
        return true;
    }

    private static byte[] concat(String head, byte[] tail) {
        byte[] h = head.getBytes(Frame.UTF8);
        byte[] all = new byte[h.length + tail.length];
        System.arraycopy(h, 0, all, 0, h.length);
        System.arraycopy(tail, 0, all, h.length, tail.length);
        return all;
    }
}
