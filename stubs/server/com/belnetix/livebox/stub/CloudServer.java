/*
 * Replacement for the LiveBox cloud: a small in-memory HTTPS server on 127.0.0.1 that answers
 * the app's calls under /lrvp/api/public/ (accounts, verify codes, sessions, boxes, events,
 * event images, user info and authentication, upgrade check, terms). It is written
 * from the app's own request classes (http/*.java): paths, form fields and the reply fields
 * they read. Every answer comes from the state it holds; nothing is canned.
 *
 * Replies: {"ret":int,"des":string,"data":...}; ret 1 ok, -100 no or unknown session cookie,
 * 0 any other error (des says why), always with HTTP 200: the clients read ret (the upload client
 * reads the data array).
 * Uploaded files, the terms page and the upgrade packs are served by GET;
 * servePhotos() also serves the user photos on the photo host (plain HTTP, 127.0.0.1:80).
 */
package com.belnetix.livebox.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {

    public static final String ROOT = "/lrvp/api/public/";
    public static final String SESSION_COOKIE = "PHPSESSID";
    /** The app builds photo URLs on this host itself (HttpUserInfo); uploads answer the same. */
    public static final String PHOTO_BASE = "http://photo-server.example";
    public static final String PHOTO_PATH = "/video/tmp/photo/";
    public static final int DEVICE_BOX = 1;
    public static final int DEVICE_ANDROID = 2;

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    // ---- state (public fields, so tests can look and adjust) ----

    public static class User {
        public final String id;
        public String mobile;
        public String password;            // md5 hex, as the app sends it
        public String nickname;
        public String photo = "";          // file name under PHOTO_PATH
        public int money;
        public Auth personAuth;            // null until submitted
        public Auth companyAuth;
        public final Map<String, Box> boxes = new LinkedHashMap<>();

        User(String id, String mobile, String password) {
            this.id = id;
            this.mobile = mobile;
            this.password = password;
            this.nickname = mobile;
        }
    }

    /** Personal: name = real_name, number = id_card. Corporate: name, number = license. */
    public static class Auth {
        public String name;
        public String number;
        public String imgPath;
        /** 0 pending / none, 1 accepted, -1 refused (UserInfo.Authentication). */
        public int status;
    }

    public static class Box {
        public final String code;
        public String name;
        /** "1" when the box is live. */
        public String status = "0";

        Box(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    public static class Event {
        public final String id;
        public final String boxCode;
        public String name;
        public String synopsis = "";
        public long startTime;             // seconds
        public long endTime;
        public String platformId = "";     // box_id
        public String site = "";
        public String pushUrl = "";
        public String maxClients = "0";
        public String inviteCode = "";
        public String inviteType = "0";
        public boolean stopped;
        /** kind (cover, lead) to served paths, in upload order. */
        public final Map<String, List<String>> images = new LinkedHashMap<>();

        Event(String id, String boxCode) {
            this.id = id;
            this.boxCode = boxCode;
        }

        public List<String> images(String kind) {
            return images.computeIfAbsent(kind, k -> new ArrayList<>());
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();         // by mobile
    private final Map<String, User> sessions = new HashMap<>();            // cookie value -> user
    private final Map<String, String> codes = new HashMap<>();             // mobile -> last code
    private final Map<String, Event> events = new LinkedHashMap<>();       // by id
    private final Map<String, byte[]> files = new HashMap<>();             // GET path -> bytes
    private final Map<Integer, String> latest = new HashMap<>();           // device -> version
    private static final SecureRandom random = new SecureRandom();
    private int nextUserId = 1001;
    private int nextEventId = 1;

    // ---- server ----

    private final int requestedPort;
    private final String keystore;
    private final char[] keystorePassword;
    private HttpsServer server;
    private HttpServer photoServer;
    private ExecutorService executor;
    private final Map<String, Route> routes = new HashMap<>();

    /** Key pair from the system properties stub.keystore and stub.keystore.password. */
    public CloudServer(int port) {
        this(port, System.getProperty("stub.keystore"), System.getProperty("stub.keystore.password", "changeit"));
    }

    public CloudServer(int port, String keystorePath, String keystorePassword) {
        if (keystorePath == null) {
            throw new IllegalArgumentException("no keystore (system property stub.keystore)");
        }
        this.requestedPort = port;
        this.keystore = keystorePath;
        this.keystorePassword = keystorePassword.toCharArray();
        routes();
    }

    public synchronized void start() throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance(new File(keystore), keystorePassword);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, keystorePassword);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot set up TLS from " + keystore, e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    /**
     * Also serves the stored photos over plain HTTP on 127.0.0.1:80, where PHOTO_BASE's host
     * points in the test JVM's hosts file. Call after start(); stop() ends it.
     */
    public synchronized void servePhotos() throws IOException {
        photoServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        photoServer.setExecutor(executor);
        photoServer.createContext(PHOTO_PATH, this::serve);
        photoServer.start();
    }

    public synchronized void stop() {
        if (photoServer != null) {
            photoServer.stop(0);
            photoServer = null;
        }
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for server_address in config.ini. */
    public String address() {
        return "127.0.0.1:" + getPort();
    }

    // ---- methods for tests ----

    /** Adds an account; the password is the plain one the user types. */
    public synchronized User addUser(String mobile, String password) {
        User u = new User(String.valueOf(nextUserId++), mobile, md5(password));
        users.put(mobile, u);
        return u;
    }

    public synchronized User user(String mobile) {
        return users.get(mobile);
    }

    public synchronized Box addBox(String mobile, String boxCode, String name) {
        Box b = new Box(boxCode, name);
        users.get(mobile).boxes.put(boxCode, b);
        return b;
    }

    /** Gives the user a photo, served at PHOTO_PATH + name. */
    public synchronized void setPhoto(String mobile, String name, byte[] image) {
        files.put(PHOTO_PATH + name, image);
        users.get(mobile).photo = name;
    }

    /** Names of the user's boxes, in binding order. */
    public synchronized List<String> boxes(String mobile) {
        List<String> names = new ArrayList<>();
        for (Box b : users.get(mobile).boxes.values()) names.add(b.name);
        return names;
    }

    /** Forgets every session: the next call needing one answers -100. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** The last code SendCode made for this mobile (null if none, or used). */
    public synchronized String lastCode(String mobile) {
        return codes.get(mobile);
    }

    /** Latest version the upgrade check offers: device 1 box, 2 the Android app. */
    public synchronized void setLatestVersion(int device, String version) {
        latest.put(device, version);
        files.put(packPath(device, version),
                ("upgrade pack " + device + " " + version + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** All events ever created, stopped ones too, in creation order. */
    public synchronized List<Event> events() {
        return new ArrayList<>(events.values());
    }

    public synchronized Event event(String id) {
        return events.get(id);
    }

    /** Adds an event to a box as CreateLsLive would (times in seconds); set its other fields after. */
    public synchronized Event addEvent(String boxCode, String name, long startTime, long endTime) {
        Event e = new Event(String.valueOf(nextEventId++), boxCode);
        e.name = name;
        e.startTime = startTime;
        e.endTime = endTime;
        events.put(e.id, e);
        return e;
    }

    /** Bytes served at a path (uploads, e.g. PHOTO_PATH + name, or an image URL's path). */
    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    // ---- request plumbing ----

    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int ret;

        Fail(int ret, String des) {
            super(des);
            this.ret = ret;
        }
    }

    static class Part {
        final String filename;
        final byte[] bytes;

        Part(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    class Req {
        final HttpExchange ex;
        final Map<String, String> form = new HashMap<>();
        final Map<String, Part> parts = new HashMap<>();
        boolean multipart;
        User user;

        Req(HttpExchange ex) {
            this.ex = ex;
        }

        String need(String key) throws Fail {
            String v = form.get(key);
            if (v == null || v.trim().isEmpty()) throw new Fail(0, "missing " + key);
            return v.trim();
        }

        String opt(String key) {
            return form.get(key);
        }

        Part file(String key) throws Fail {
            Part p = parts.get(key);
            if (p == null || p.bytes.length == 0) throw new Fail(0, "missing file " + key);
            return p;
        }

        String url(String path) {
            String host = ex.getRequestHeaders().getFirst("Host");
            return "https://" + (host == null || host.isEmpty() ? address() : host) + path;
        }
    }

    interface Handler {
        Object handle(Req r) throws Fail;
    }

    static class Route {
        final boolean session;
        final Handler h;

        Route(boolean session, Handler h) {
            this.session = session;
            this.h = h;
        }
    }

    private void open(String path, Handler h) {
        routes.put(ROOT + path, new Route(false, h));
    }

    private void auth(String path, Handler h) {
        routes.put(ROOT + path, new Route(true, h));
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Route route = routes.get(path);
            if (route == null) {
                byte[] f;
                synchronized (this) {
                    f = files.get(path);
                }
                if ("GET".equals(ex.getRequestMethod()) && f != null) {
                    send(ex, 200, contentType(path), f);
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req r = new Req(ex);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            boolean multipart = r.multipart = type.toLowerCase().startsWith("multipart/form-data");
            int ret = 1;
            String des = "ok";
            Object data = null;
            try {
                if (multipart) parseMultipart(type, body, r);
                else parseForm(new String(body, StandardCharsets.UTF_8), r.form);
                synchronized (this) {
                    r.user = sessions.get(cookie(ex.getRequestHeaders().getFirst("Cookie")));
                    if (route.session && r.user == null) throw new Fail(-100, "login expired, please log in again");
                    data = route.h.handle(r);
                }
            } catch (Fail f) {
                ret = f.ret;
                des = f.getMessage();
                data = null;
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("ret", ret);
            reply.put("des", des);
            reply.put("data", data);
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".html")) return "text/html; charset=utf-8";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private static String cookie(String header) {
        if (header == null) return null;
        for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) return kv[1];
        }
        return null;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The app Uri.encode()s URLs before the form encoding; undo that second layer. */
    private static String decodeTwice(String s) {
        if (s == null) return null;
        try {
            return decode(s);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static void parseForm(String body, Map<String, String> form) throws Fail {
        if (body.isEmpty()) return;
        try {
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                if (eq < 0) form.put(decode(pair), "");
                else form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        } catch (IllegalArgumentException e) {
            throw new Fail(0, "bad form encoding");
        }
    }

    static void parseMultipart(String contentType, byte[] body, Req r) throws Fail {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) throw new Fail(0, "no multipart boundary");
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) throw new Fail(0, "bad multipart body");
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4;
            int dataEnd = Math.max(dataStart, next - 2); // CRLF before the next delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
            Matcher name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("(?i)\\bfilename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (file.find()) r.parts.put(name.group(1), new Part(file.group(1), data));
                else r.form.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hex of that many random bytes: session ids and file names here, keys and codes in PlatformSites. */
    static String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private String store(String dir, Part p) {
        String ext = "jpg";
        int dot = p.filename.lastIndexOf('.');
        if (dot >= 0 && p.filename.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            ext = p.filename.substring(dot + 1).toLowerCase();
        }
        String path = dir + token(8) + "." + ext;
        files.put(path, p.bytes);
        return path;
    }

    private static String mobile(Req r, String key) throws Fail {
        String m = r.need(key);
        if (!MOBILE.matcher(m).matches()) throw new Fail(0, "invalid mobile number");
        return m;
    }

    private void checkCode(String mobile, String code) throws Fail {
        String expected = codes.get(mobile);
        if (expected == null) throw new Fail(0, "no verify code sent to this number");
        if (!expected.equals(code)) throw new Fail(0, "wrong verify code");
        codes.remove(mobile);
    }

    private static long seconds(Req r, String key) throws Fail {
        try {
            return Long.parseLong(r.need(key));
        } catch (NumberFormatException e) {
            throw new Fail(0, "bad " + key);
        }
    }

    private static Box box(Req r) throws Fail {
        Box b = r.user.boxes.get(r.need("box_code"));
        if (b == null) throw new Fail(0, "box not bound to this account");
        return b;
    }

    /** The event named by "id", if it is on one of the session user's boxes. */
    private Event event(Req r) throws Fail {
        Event e = events.get(r.need("id"));
        if (e == null || !r.user.boxes.containsKey(e.boxCode)) throw new Fail(0, "no such event");
        return e;
    }

    private Map<String, Object> eventJson(Req r, Event e) {
        List<String> cover = e.images("cover");
        return map("id", e.id, "name", e.name, "event_summary", e.synopsis,
                "event_cover", cover.isEmpty() ? "" : r.url(cover.get(0)),
                "h5_url", r.url("/lrvp/h5/" + e.id + ".html"), "push_url", e.pushUrl,
                "live_platform_url", e.site, "live_platform_id", e.platformId,
                "start_time", String.valueOf(e.startTime), "end_time", String.valueOf(e.endTime));
    }

    private static String packPath(int device, String version) {
        return "/lrvp/upgrade/" + device + "/" + version + ".bin";
    }

    // ---- endpoints ----

    private void routes() {
        files.put("/lrvp/terms.html", ("<html><body><h1>LiveBox terms of service</h1>"
                + "<p>Test service terms.</p></body></html>").getBytes(StandardCharsets.UTF_8));

        // accounts
        open("user/user/SendCode", r -> {
            String m = mobile(r, "mobile");
            String code = String.valueOf(100000 + random.nextInt(900000));
            codes.put(m, code);
            return map("phonecode", code);
        });
        open("user/user/Register", r -> {
            String m = mobile(r, "mobile");
            String pw = r.need("password");
            String code = r.need("phonecode");
            if (users.containsKey(m)) throw new Fail(0, "this number is already registered");
            checkCode(m, code);
            User u = new User(String.valueOf(nextUserId++), m, pw);
            users.put(m, u);
            return null;
        });
        open("user/user/Login", r -> {
            User u = users.get(r.need("username"));
            if (u == null) throw new Fail(0, "user does not exist");
            if (!u.password.equals(r.need("password"))) throw new Fail(0, "wrong password");
            String sid = token(16);
            sessions.put(sid, u);
            r.ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sid + "; path=/");
            return map("id", u.id, "username", u.mobile);
        });
        open("user/user/UpdatePassword", r -> {
            String m = mobile(r, "mobile");
            String pw = r.need("password");
            String code = r.need("phonecode");
            User u = users.get(m);
            if (u == null) throw new Fail(0, "user does not exist");
            checkCode(m, code);
            u.password = pw;
            return null;
        });

        // user info and authentication
        auth("user/user/getUserInfo", r -> {
            User u = r.user;
            Map<String, Object> d = map("nick_name", u.nickname, "money", String.valueOf(u.money),
                    "photo", u.photo, "cellphone", u.mobile, "box_count", String.valueOf(u.boxes.size()));
            if (u.companyAuth != null) {
                Auth a = u.companyAuth;
                d.put("company_auth", map("license", a.number, "name", a.name, "img", r.url(a.imgPath), "status", a.status));
            }
            if (u.personAuth != null) {
                Auth a = u.personAuth;
                d.put("person_auth", map("id_card", a.number, "real_name", a.name, "img", r.url(a.imgPath), "status", a.status));
            }
            return d;
        });
        auth("user/user/setUserInfo", r -> {
            User u = r.user;
            if (r.multipart) { // the photo upload (HttpUserPhotoSet) shares this path
                Part p = r.file("upload");
                String path = store(PHOTO_PATH, p);
                u.photo = path.substring(PHOTO_PATH.length());
                return Collections.singletonList(PHOTO_BASE + path);
            }
            String nick = r.opt("nick_name");
            if (nick == null || nick.trim().isEmpty()) throw new Fail(0, "nothing to change");
            u.nickname = nick.trim();
            return null;
        });
        auth("user/user/personalAuth", r -> {
            Auth a = new Auth();
            a.name = r.need("real_name");
            a.number = r.need("id_card");
            a.imgPath = store("/lrvp/upload/auth/" + r.user.id + "/", r.file("upload"));
            r.user.personAuth = a;
            return Collections.singletonList(r.url(a.imgPath));
        });
        auth("user/user/enterpriseAuth", r -> {
            Auth a = new Auth();
            a.name = r.need("name");
            a.number = r.need("license");
            a.imgPath = store("/lrvp/upload/auth/" + r.user.id + "/", r.file("upload"));
            r.user.companyAuth = a;
            return Collections.singletonList(r.url(a.imgPath));
        });

        // boxes
        auth("user/user/getUserBox", r -> {
            List<Object> list = new ArrayList<>();
            for (Box b : r.user.boxes.values()) list.add(map("box_code", b.code, "name", b.name, "status", b.status));
            return list;
        });
        auth("user/user/bindBox", r -> {
            String code = r.need("box_code");
            for (User u : users.values()) {
                if (u.boxes.containsKey(code)) {
                    throw new Fail(0, u == r.user ? "box already bound to this account" : "box bound to another account");
                }
            }
            String name = r.opt("name");
            Box b = new Box(code, name == null || name.trim().isEmpty() ? code : name.trim());
            r.user.boxes.put(code, b);
            return map("box_code", b.code, "name", b.name);
        });
        auth("user/user/unbindBox", r -> {
            String m = mobile(r, "mobile");
            String code = r.need("phonecode");
            Box b = box(r);
            if (!m.equals(r.user.mobile)) throw new Fail(0, "mobile does not match the account");
            checkCode(m, code);
            r.user.boxes.remove(b.code);
            return null;
        });
        auth("user/user/setBoxName", r -> {
            Box b = box(r);
            b.name = r.need("name");
            return map("name", b.name);
        });

        // events
        auth("Live/V1/CreateLsLive", r -> {
            Box b = box(r);
            String name = r.need("name");
            long start = seconds(r, "start_time");
            long end = seconds(r, "end_time");
            if (end <= start) throw new Fail(0, "end time must be after start time");
            Event e = addEvent(b.code, name, start, end);
            if (r.opt("synopsis") != null) e.synopsis = r.opt("synopsis");
            if (r.opt("box_id") != null) e.platformId = r.opt("box_id");
            if (r.opt("site") != null) e.site = r.opt("site");
            if (r.opt("push_url") != null) e.pushUrl = decodeTwice(r.opt("push_url"));
            return map("id", e.id);
        });
        auth("Live/V1/getEventsList", r -> {
            Box b = box(r);
            List<Event> list = new ArrayList<>();
            for (Event e : events.values()) if (e.boxCode.equals(b.code) && !e.stopped) list.add(e);
            list.sort(Comparator.comparingLong(e -> e.startTime));
            List<Object> param = new ArrayList<>();
            for (Event e : list) param.add(eventJson(r, e));
            return map("param", param);
        });
        auth("Live/V1/getActivityInfo", r -> eventJson(r, event(r)));
        auth("Live/V1/StopLsLive", r -> {
            Event e = event(r);
            if (e.stopped) throw new Fail(0, "event already finished");
            e.stopped = true;
            return null;
        });
        auth("Live/V1/setLiveTitle", r -> {
            Event e = event(r);
            e.name = r.need("name");
            return map("name", e.name);
        });
        auth("Live/V1/setSynopsis", r -> {
            Event e = event(r);
            String s = r.opt("synopsis");
            if (s == null) throw new Fail(0, "missing synopsis");
            e.synopsis = s;
            return map("synopsis", e.synopsis);
        });
        auth("Live/V1/setTerrace", r -> {
            Event e = event(r);
            String id = r.opt("box_id"), push = r.opt("push_url"), site = r.opt("site");
            if (id == null && push == null && site == null) throw new Fail(0, "nothing to change");
            if (id != null) {
                if (!id.matches("\\d+")) throw new Fail(0, "bad box_id");
                e.platformId = id;
            }
            if (push != null) e.pushUrl = decodeTwice(push);
            if (site != null) e.site = decodeTwice(site);
            return map("box_id", e.platformId, "push_url", e.pushUrl, "site", e.site);
        });
        auth("live/live/setMaxClients", r -> {
            Event e = event(r);
            String num = r.need("num");
            if (!num.matches("[1-9]\\d{0,8}")) throw new Fail(0, "bad num");
            e.maxClients = num;
            return map("num", e.maxClients);
        });
        auth("live/live/setInviteCode", r -> {
            Event e = event(r);
            String code = r.opt("invite_code"), type = r.opt("type");
            if (code == null && type == null) throw new Fail(0, "nothing to change");
            if (type != null && !type.equals("0") && !type.equals("1")) throw new Fail(0, "bad type");
            if (code != null) e.inviteCode = code;
            if (type != null) e.inviteType = type;
            if (e.inviteType.equals("1") && e.inviteCode.isEmpty()) throw new Fail(0, "missing invite_code");
            return map("invite_code", e.inviteCode, "type", e.inviteType);
        });
        auth("live/live/getInviteCode", r -> {
            Event e = event(r);
            return map("invite_code", e.inviteCode, "type", e.inviteType);
        });

        // event images: upload (multipart, field "upload" and "id"), get, delete ("name": "a,b,");
        // the cover is only uploaded, and replaces the last one
        images("lead", "Live/V1/uploadLeadImg", "Live/V1/getLeadImg", "Live/V1/deleteLeadImg");
        upload("cover", "Live/V1/uploadCoverPhotoImg");

        // system
        open("system/system/checkUpgrade", r -> {
            String current = r.need("version_code");
            int device;
            try {
                device = Integer.parseInt(r.need("device_id"));
            } catch (NumberFormatException e) {
                throw new Fail(0, "bad device_id");
            }
            if (device != DEVICE_BOX && device != DEVICE_ANDROID) throw new Fail(0, "unknown device_id");
            String v = latest.get(device);
            if (v == null) return map("version_code", current);
            String pack = packPath(device, v);
            return map("version_code", v, "upgrade_pack_url", r.url(pack),
                    "upgrade_log", "Version " + v, "upgrade_pack_size", files.get(pack).length);
        });
        open("Server/Server/ServiceTerms", r -> map("terms", r.url("/lrvp/terms.html")));
    }

    private void upload(String kind, String upload) {
        auth(upload, r -> {
            Event e = event(r);
            String path = store("/lrvp/upload/" + kind + "/" + e.id + "/", r.file("upload"));
            List<String> list = e.images(kind);
            if (kind.equals("cover")) {
                for (String old : list) files.remove(old);
                list.clear();
            }
            list.add(path);
            return Collections.singletonList(r.url(path));
        });
    }

    private void images(String kind, String upload, String get, String delete) {
        upload(kind, upload);
        auth(get, r -> {
            List<String> list = event(r).images(kind);
            List<String> urls = new ArrayList<>();
            for (String p : list) urls.add(r.url(p));
            return urls;
        });
        auth(delete, r -> {
            Event e = event(r);
            List<String> list = e.images(kind);
            List<String> gone = new ArrayList<>();
            for (String name : r.need("name").split(",")) {
                if (name.trim().isEmpty()) continue;
                String hit = null;
                for (String p : list) if (p.endsWith("/" + name.trim())) hit = p;
                if (hit == null) throw new Fail(0, "no such image: " + name.trim());
                gone.add(hit);
            }
            if (gone.isEmpty()) throw new Fail(0, "missing name");
            for (String p : gone) {
                list.remove(p);
                files.remove(p);
            }
            return null;
        });
    }
}
