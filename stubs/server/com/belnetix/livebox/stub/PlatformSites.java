/*
 * Stand-in for the sign-in sites of the five live platforms the app fetches a push address from
 * (Douyu, Panda, Bilibili, LeCloud, BfCloud): an HTTP server on 127.0.0.1:80, answering only
 * LeCloud's open API (the one platform host the app calls in plain HTTP), and an HTTPS server on
 * 127.0.0.1:443 (the platforms' host names reach 127.0.0.1 through stubs/server/hosts; the key
 * pair's SANs name the HTTPS ones), dispatching on the Host header to one small handler per
 * platform. It is written from the requests of ui/Platform*Login, http/HttpLeCloud*.java and
 * http/HttpBfCloudChannelCreate.java and the reply fields, pages and cookies they read.
 *
 * It keeps accounts with their passwords, sessions (cookies), one captcha per captcha request
 * (checked once at login), and each account's room or channel with its RTMP address, live code
 * and page. A room gets its live code when the app opens it; a LeCloud activity or BfCloud
 * channel when the app creates it. Nothing is canned.
 */
package com.belnetix.livebox.stub;

import static com.belnetix.livebox.stub.CloudServer.md5;
import static com.belnetix.livebox.stub.CloudServer.token;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request is parsed into a Req (Host without its port, query and form fields, cookies). A
 * request whose path equals dropPath gets no answer. Every other request is handled under the
 * instance lock, which add, createChannel and captcha also hold, so they never interleave. Plain
 * HTTP gets 403 unless the host ends in letvcloud.com; other hosts go by suffix to one platform
 * handler, which switches on host plus path. Sessions are found by cookie name and value, the
 * first login check clears a session's captcha, and a caught exception is answered with status 500
 * and its text.
 */
public class PlatformSites {

    public static final String DOUYU = "douyu";
    public static final String PANDA = "panda";
    public static final String BILIBILI = "bilibili";
    public static final String LECLOUD = "lecloud";
    public static final String BFCLOUD = "bfcloud";

    private static final Gson GSON = new Gson();
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    /** An account on one platform and its room or channel. */
    public static class Account {
        public final String platform;
        public final String user;
        public final String password;
        /** The user id, also the room id. */
        public final int id;
        public String rtmpUrl;
        /** The live code: null until the room is opened or the channel / activity made. */
        public String code;
        public String page;
        /** LeCloud's userKey, BfCloud's secret key. */
        public String key;
        /** BfCloud's access key and the channel's gcid. */
        public String accessKey;
        public String gcid;

        Account(String platform, String user, String password, int id) {
            this.platform = platform;
            this.user = user;
            this.password = password;
            this.id = id;
        }
    }

    private static class Session {
        Account account;
        String captcha;
        /** Panda's AES key, Bilibili's password salt, Douyu's ctn, Panda's token. */
        String secret;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();   // platform + ":" + user
    private final Map<String, Session> sessions = new HashMap<>();         // cookie "name=value"
    private final Map<String, Account> grants = new HashMap<>();           // Douyu's one-time login codes
    private final Map<String, Account> activities = new HashMap<>();       // LeCloud activity id -> owner
    private final Map<String, String[]> activityInfo = new HashMap<>();    // activity id -> rtmp, code, page
    private final SecureRandom random = new SecureRandom();
    private final KeyPair rsa;                                             // Bilibili's login key
    private int nextId = 10001;
    private String lastCaptcha;
    /** A path whose requests are dropped unanswered, as by a failed network; null for none. */
    public volatile String dropPath;

    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    public PlatformSites() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        rsa = generator.generateKeyPair();
    }

    /** Listens on 127.0.0.1:80 and :443, the key pair from the system property stub.keystore. */
    public synchronized void start() throws Exception {
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance(new File(System.getProperty("stub.keystore")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform-stub");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.setExecutor(executor);
            s.createContext("/", this::serve);
            s.start();
        }
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    // ---- for tests ----

    /** Adds an account on a platform with its room (BfCloud: with no channel yet). */
    public synchronized Account add(String platform, String user, String password) {
        Account a = new Account(platform, user, password, nextId++);
        switch (platform) {
            case DOUYU:
                a.rtmpUrl = "rtmp://send1.douyu.com/live";
                a.page = "https://www.douyu.com/" + a.id;
                break;
            case PANDA:
                a.rtmpUrl = "rtmp://ps3.live.panda.tv/live_panda";
                a.page = "https://www.panda.tv/" + a.id;
                break;
            case BILIBILI:
                a.rtmpUrl = "rtmp://txy.live-send.acg.tv/live-txy";
                a.page = "http://live.bilibili.com/" + a.id;
                break;
            case BFCLOUD:
                a.rtmpUrl = "rtmp://livesrc.baofengcloud.com/bfclive";
                a.accessKey = token(8);
                a.key = token(16);
                break;
            default:
                a.key = token(16);
        }
        accounts.put(platform + ":" + user, a);
        return a;
    }

    /** Makes a BfCloud channel for the account: its channel id is the live code. */
    public synchronized void createChannel(Account a) {
        a.code = token(16);
        a.gcid = token(20);
        a.page = "servicetype=2&uid=" + a.id + "&gcid=" + a.gcid;
    }

    /** The text of the last captcha issued. */
    public synchronized String captcha() {
        return lastCaptcha;
    }

    // ---- plumbing ----

    private class Req {
        final HttpExchange ex;
        final String host;
        final String path;
        final String body;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            path = ex.getRequestURI().getPath();
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parse(ex.getRequestURI().getRawQuery());
            if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
                for (String pair : header.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2) cookies.put(kv[0], kv[1]);
                }
            }
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) return;
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(decode(kv[0]), kv.length == 2 ? decode(kv[1]) : "");
            }
        }

        String p(String key) {
            return params.get(key);
        }

        /** The session of the cookie, null if none; created (and the cookie set) if asked. */
        Session session(String cookie, boolean create) {
            Session s = sessions.get(cookie + "=" + cookies.get(cookie));
            if (s == null && create) {
                s = new Session();
                String value = token(12);
                sessions.put(cookie + "=" + value, s);
                setCookie(cookie, value);
            }
            return s;
        }

        Account account(String cookie) {
            Session s = session(cookie, false);
            return s == null ? null : s.account;
        }

        void setCookie(String name, String value) {
            ex.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
        }

        /** A new captcha for the session of the cookie, as a PNG. */
        void captcha(String cookie) throws IOException {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 4; i++) code.append(random.nextInt(10));
            session(cookie, true).captcha = lastCaptcha = code.toString();
            send(200, "image/png", png(lastCaptcha));
        }

        void json(Object... keyValues) throws IOException {
            text(200, "application/json; charset=utf-8", GSON.toJson(map(keyValues)));
        }

        void text(int status, String type, String text) throws IOException {
            send(status, type, text.getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String type, byte[] bytes) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            // No kept-alive connection outlives a stop: the next test's servers take the same ports.
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            if (r.path.equals(dropPath)) {
                return;
            }
            synchronized (this) {
                if (!(ex instanceof HttpsExchange) && !r.host.endsWith("letvcloud.com")) {
                    r.text(403, "text/plain", "https only");
                } else if (r.host.endsWith("douyu.com")) {
                    douyu(r);
                } else if (r.host.endsWith("panda.tv")) {
                    panda(r);
                } else if (r.host.endsWith("bilibili.com")) {
                    bilibili(r);
                } else if (r.host.endsWith("lecloud.com") || r.host.endsWith("letvcloud.com")) {
                    leCloud(r);
                } else if (r.host.endsWith("baofengcloud.com")) {
                    bfCloud(r);
                } else {
                    r.text(404, "text/plain", "unknown host");
                }
            }
        } catch (Exception e) {
            byte[] b = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    /** 0 ok, 1 the captcha is wrong (each captcha is good for one try), 2 the account or password. */
    private static int check(Session s, String captcha, boolean passwordOk) {
        String expected = s == null ? null : s.captcha;
        if (s != null) s.captcha = null;
        if (expected == null || !expected.equalsIgnoreCase(String.valueOf(captcha))) return 1;
        return passwordOk ? 0 : 2;
    }

    private Account account(String platform, String user) {
        return accounts.get(platform + ":" + user);
    }

    private Account accountById(String platform, String id) {
        for (Account a : accounts.values()) {
            if (a.platform.equals(platform) && String.valueOf(a.id).equals(id)) return a;
        }
        return null;
    }

    // ---- Douyu: passport.douyu.com (captcha, login), www.douyu.com (session, room) ----

    private void douyu(Req r) throws Exception {
        switch (r.host + r.path) {
            case "passport.douyu.com/api/captcha":
                // v names the image. A space in the URL ends the path on the request line, and
                // com.sun.net.httpserver then drops what follows: the query is lost, v missing.
                if (r.p("v") == null) {
                    r.text(400, "text/plain", "bad request");
                } else {
                    r.captcha("dy_did");
                }
                return;
            case "passport.douyu.com/iframe/login": {
                Account a = account(DOUYU, r.p("username"));
                int c = check(r.session("dy_did", false), r.p("captcha_word"),
                        a != null && md5(a.password).equals(r.p("password")));
                if (c == 0) {
                    String code = token(8);
                    grants.put(code, a);
                    r.text(200, "text/plain", "(" + GSON.toJson(map("error", 0, "data",
                            map("url", "//www.douyu.com/api/passport/login?code=" + code + "&uid=" + a.id))) + ")");
                } else {
                    r.text(200, "text/plain", "(" + GSON.toJson(map("error", c == 1 ? -5 : -2,
                            "msg", c == 1 ? "Wrong captcha" : "Wrong user name or password")) + ")");
                }
                return;
            }
            case "www.douyu.com/api/passport/login": {
                Account a = grants.remove(String.valueOf(r.p("code")));
                if (a == null || !String.valueOf(a.id).equals(r.p("uid"))) {
                    r.text(403, "text/plain", "invalid code");
                    return;
                }
                r.session("acf_auth", true).account = a;
                r.text(200, "text/plain", "ok");
                return;
            }
            case "www.douyu.com/room/my": {
                Session s = r.session("acf_auth", false);
                if (s == null || s.account == null) {
                    r.text(403, "text/plain", "not signed in");
                    return;
                }
                Account a = s.account;
                s.secret = token(8);
                r.setCookie("acf_ccn", s.secret);
                r.text(200, "text/html; charset=utf-8", a.code == null
                        ? "<html><body><a id=\"js_start_show\">Open my room</a></body></html>"
                        : "<html><body><input id=\"rtmp_url\" value=\"" + a.rtmpUrl + "\"><input id=\"rtmp_val\" value=\""
                        + a.code + "\"><p>Room: <span class=\"nowurl\">" + a.page + "</span></p></body></html>");
                return;
            }
            case "www.douyu.com/room/my/first_show": {
                Session s = r.session("acf_auth", false);
                if (s == null || s.account == null || s.secret == null || !s.secret.equals(r.p("ctn"))) {
                    r.json("error", 1, "msg", "invalid ctn");
                    return;
                }
                s.account.code = s.account.id + "r" + token(6);
                r.json("error", 0);
                return;
            }
            default:
                r.text(404, "text/plain", "not found");
        }
    }

    // ---- Panda: u.panda.tv (AES key, login), www.panda.tv (setting page, live switch), panda.tv (token) ----

    private void panda(Req r) throws Exception {
        Session s = r.session("pdft", false);
        Account a = s == null ? null : s.account;
        switch (r.host + r.path) {
            case "u.panda.tv/ajax_aeskey":
                s = r.session("pdft", true);
                s.secret = token(8);
                r.json("errno", 0, "data", s.secret);
                return;
            case "u.panda.tv/ajax_login": {
                Account user = account(PANDA, r.p("account"));
                String password = null;
                try {
                    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(s.secret.getBytes(StandardCharsets.UTF_8), "AES"));
                    password = new String(cipher.doFinal(Base64.getDecoder().decode(r.p("password"))), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    // no key handed out, or not encrypted with it
                }
                if (user == null || !user.password.equals(password)) {
                    r.json("errno", 1001, "errmsg", "Wrong account or password");
                    return;
                }
                s.account = user;
                s.secret = null;
                r.json("errno", 0);
                return;
            }
            case "www.panda.tv/setting":
                r.text(200, "text/html; charset=utf-8", a == null ? "<html><body><form id=\"login\"></form></body></html>"
                        : a.code == null ? "<html><body><a id=\"close-live-btn\" style=\"display:none;\">Stop</a></body></html>"
                        : "<html><body><a id=\"close-live-btn\">Stop</a><input id=\"rtmp-address\" value=\"" + a.rtmpUrl
                        + "\"><input id=\"live-code\" value=\"" + a.code + "\"><div class=\"domain-link\"><a>" + a.page
                        + "</a></div></body></html>");
                return;
            case "panda.tv/ajax_get_myinfo":
                if (a == null) {
                    r.json("errno", 200, "errmsg", "Not signed in");
                    return;
                }
                s.secret = token(8);
                r.json("errno", 0, "data", map("rid", a.id, "token", s.secret));
                return;
            case "www.panda.tv/live_status_set":
                if (a == null || s.secret == null || !s.secret.equals(r.p("token")) || !"2".equals(r.p("status"))) {
                    r.json("errno", 1, "errmsg", "Invalid token");
                    return;
                }
                a.code = "ad" + token(8) + "a" + a.id;
                r.json("errno", 0);
                return;
            default:
                r.text(404, "text/plain", "not found");
        }
    }

    // ---- Bilibili: passport.bilibili.com (login page, captcha, RSA key, login), live.bilibili.com (room) ----

    private void bilibili(Req r) throws Exception {
        Account a = r.account("SESSDATA");
        switch (r.host + r.path) {
            case "passport.bilibili.com/login": {
                Session s = r.session("sid", true);
                if ("getkey".equals(r.p("act"))) {
                    s.secret = token(8);
                    String key = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(rsa.getPublic().getEncoded());
                    r.json("hash", s.secret, "key", "-----BEGIN PUBLIC KEY-----\n" + key + "\n-----END PUBLIC KEY-----\n");
                } else {
                    r.text(200, "text/html; charset=utf-8", "<html><body><form id=\"login-form\"></form></body></html>");
                }
                return;
            }
            case "passport.bilibili.com/captcha":
                r.captcha("sid");
                return;
            case "passport.bilibili.com/login/dologin": {
                Session s = r.session("sid", false);
                Account user = account(BILIBILI, r.p("userid"));
                String password = null;
                try {
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
                    password = new String(cipher.doFinal(Base64.getMimeDecoder().decode(r.p("pwd"))), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    // not encrypted with this key
                }
                int c = check(s, r.p("vdcode"), user != null && s != null && s.secret != null && (s.secret + user.password).equals(password));
                if (c != 0) {
                    r.text(200, "text/html; charset=utf-8", "<html><body>"
                            + (c == 1 ? "Wrong captcha" : "Wrong user name or password") + "</body></html>");
                    return;
                }
                r.setCookie("DedeUserID", String.valueOf(user.id));
                r.session("SESSDATA", true).account = user;
                r.ex.getResponseHeaders().set("Location", String.valueOf(r.p("gourl")));
                r.send(302, "text/html", new byte[0]);
                return;
            }
            case "live.bilibili.com/i/room":
                r.text(200, "text/html; charset=utf-8", a == null ? "<html><body>Please sign in</body></html>"
                        : "<html><body><div class=\"room-info-wrap\"><p>Room <span>" + a.id + "</span></p></div></body></html>");
                return;
            case "live.bilibili.com/live/getInfo": {
                Account room = accountById(BILIBILI, r.p("roomid"));
                if (room == null) {
                    r.json("code", -400, "msg", "No such room");
                } else {
                    r.json("code", 0, "data", map("roomid", room.id, "_status", room.code == null ? "off" : "on"));
                }
                return;
            }
            case "live.bilibili.com/liveact/live_status_mng":
            case "live.bilibili.com/liveact/getrtmp":
                if (a == null || !String.valueOf(a.id).equals(r.p("roomid"))) {
                    r.json("code", -403, "msg", "Not your room");
                } else if (r.path.endsWith("getrtmp")) {
                    r.json("code", 0, "data", map("addr", a.rtmpUrl, "code", a.code));
                } else {
                    if ("1".equals(r.p("status")) && a.code == null) a.code = "live_" + a.id + "_" + token(6);
                    r.json("code", 0, "msg", "");
                }
                return;
            default:
                r.text(404, "text/plain", "not found");
        }
    }

    // ---- LeCloud: uc.lecloud.com (captcha, login, user), api.open.letvcloud.com (signed open API) ----

    private void leCloud(Req r) throws Exception {
        Session s = r.session("JSESSIONID", false);
        switch (r.host + r.path) {
            case "uc.lecloud.com/captcha/createCaptcha.do":
                r.captcha("JSESSIONID");
                return;
            case "uc.lecloud.com/captcha/yzmCheck.do":
                r.text(200, "text/plain", s != null && s.captcha != null && s.captcha.equals(r.p("captchaCode")) ? "ok" : "error");
                return;
            case "uc.lecloud.com/login.do": {
                Account user = account(LECLOUD, r.p("username"));
                int c = check(s, r.p("captchaCode"), user != null && user.password.equals(r.p("password")));
                if (c == 0) {
                    s.account = user;
                    r.text(200, "text/html; charset=utf-8", "<html><body><div class=\"bg-gray\">Console</div></body></html>");
                } else {
                    String code = c == 1 ? "1001" : user == null ? "1002" : "1005";
                    String error = c == 1 ? "Wrong captcha" : user == null ? "No such user" : "Wrong account or password";
                    r.text(200, "text/html; charset=utf-8", "<html><body><img class=\"sm-img\"><input id=\"errorCode\" value=\""
                            + code + "\"><input id=\"error\" value=\"" + error + "\"></body></html>");
                }
                return;
            }
            case "uc.lecloud.com/user/searchCurrentUser.do":
                if (s == null || s.account == null) {
                    r.json();
                } else {
                    r.json("id", s.account.id, "userKey", s.account.key);
                }
                return;
            case "api.open.letvcloud.com/live/execute":
                leCloudApi(r);
                return;
            default:
                r.text(404, "text/plain", "not found");
        }
    }

    private void leCloudApi(Req r) throws Exception {
        Account a = accountById(LECLOUD, r.p("userid"));
        StringBuilder signed = new StringBuilder();
        List<String> keys = new ArrayList<>(r.params.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            if (!key.equals("sign")) signed.append(key).append(r.params.get(key));
        }
        if (a == null || !md5(signed + a.key).equals(r.p("sign"))) {
            r.text(400, "application/json", GSON.toJson(map("code", 10001, "message", "sign error")));
            return;
        }
        String activity = r.p("activityId");
        if (!"lecloud.cloudlive.activity.create".equals(r.p("method")) && activities.get(activity) != a) {
            r.text(400, "application/json", GSON.toJson(map("code", 10002, "message", "no such activity")));
            return;
        }
        switch (r.p("method")) {
            case "lecloud.cloudlive.activity.create":
                activity = "A" + nextId++;
                activities.put(activity, a);
                activityInfo.put(activity, new String[]{"rtmp://" + a.id + ".mpush.lecloud.com/live",
                        activity + "_" + token(4), "http://live.lecloud.com/live/playerPage/getView?activityId=" + activity});
                r.json("activityId", activity);
                return;
            case "lecloud.cloudlive.activity.sercurity.config":
                r.json();
                return;
            case "lecloud.cloudlive.activity.getPushUrl": {
                String[] info = activityInfo.get(activity);
                a.rtmpUrl = info[0];
                a.code = info[1];
                r.json("lives", Collections.singletonList(map("pushUrl", info[0] + "/" + info[1])));
                return;
            }
            case "lecloud.cloudlive.activity.playerpage.getUrl":
                a.page = activityInfo.get(activity)[2];
                r.json("playPageUrl", a.page);
                return;
            default:
                r.text(400, "application/json", GSON.toJson(map("code", 10003, "message", "unknown method")));
        }
    }

    // ---- BfCloud: www.baofengcloud.com (captcha, login, channels, keys), channelmgr.baofengcloud.com ----

    private void bfCloud(Req r) throws Exception {
        Account a = r.account("bfc_user");
        switch (r.host + r.path) {
            case "www.baofengcloud.com/util/getCaptcha":
                r.captcha("bfc_sid");
                return;
            case "www.baofengcloud.com/user/login": {
                Account user = account(BFCLOUD, r.p("email"));
                int c = check(r.session("bfc_sid", false), r.p("captcha"), user != null && user.password.equals(r.p("password")));
                if (c != 0) {
                    r.json("status", -1, "errcode", c);
                    return;
                }
                r.session("bfc_user", true).account = user;
                r.json("status", 0);
                return;
            }
            case "www.baofengcloud.com/live/getchannellist":
                if (a == null) {
                    r.json("status", -1);
                } else if (a.code == null) {
                    r.json("status", 0, "total", 0, "list", new ArrayList<>());
                } else {
                    r.json("status", 0, "total", 1, "list", Collections.singletonList(
                            map("userid", a.id, "gcid", a.gcid, "channelid", a.code)));
                }
                return;
            case "www.baofengcloud.com/live/getLivePlayUrl":
                if (a == null || a.gcid == null || !a.gcid.equals(r.p("gcid"))) {
                    r.json("status", -1);
                } else {
                    r.json("status", 0, "url", a.page);
                }
                return;
            case "www.baofengcloud.com/user/userinfo":
                r.text(200, "text/html; charset=utf-8", a == null ? "<html><body><form id=\"login\"></form></body></html>"
                        : "<html><body><span class=\"js_accesskey1\">" + a.accessKey + "</span><span class=\"js_secretkey1\">"
                        + a.key + "</span></body></html>");
                return;
            case "channelmgr.baofengcloud.com/createchannel": {
                String[] token = GSON.fromJson(r.body, JsonObject.class).get("token").getAsString().split(":");
                Account owner = null;
                for (Account x : accounts.values()) {
                    if (BFCLOUD.equals(x.platform) && x.accessKey.equals(token[0])) owner = x;
                }
                Mac mac = Mac.getInstance("HmacSHA1");
                if (owner != null) mac.init(new SecretKeySpec(owner.key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                if (owner == null || token.length != 3 || !Base64.getEncoder().encodeToString(
                        mac.doFinal(token[2].getBytes(StandardCharsets.UTF_8))).equals(token[1])) {
                    r.json("status", 1, "errmsg", "invalid token");
                    return;
                }
                JsonObject body = GSON.fromJson(new String(Base64.getDecoder().decode(token[2]), StandardCharsets.UTF_8), JsonObject.class);
                if (body.get("deadline").getAsLong() < System.currentTimeMillis() / 1000 || !body.has("channelname")) {
                    r.json("status", 2, "errmsg", "token expired");
                    return;
                }
                createChannel(owner);
                r.json("status", 0, "channelid", owner.code, "gcid", owner.gcid, "url", owner.page);
                return;
            }
            default:
                r.text(404, "text/plain", "not found");
        }
    }

    // ---- helpers ----

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The digits drawn as seven-segment figures. */
    private static byte[] png(String digits) throws IOException {
        BufferedImage img = new BufferedImage(24 * digits.length() + 8, 40, BufferedImage.TYPE_INT_RGB);
        fill(img, 0, 0, img.getWidth(), img.getHeight(), 0xFFFFFF);
        for (int i = 0; i < digits.length(); i++) {
            int bits = SEGMENTS[digits.charAt(i) - '0'];
            int x = 6 + 24 * i;
            int[][] segments = {{x, 4, 14, 3}, {x + 13, 4, 3, 16}, {x + 13, 19, 3, 16}, {x, 33, 14, 3},
                    {x - 2, 19, 3, 16}, {x - 2, 4, 3, 16}, {x, 18, 14, 3}};
            for (int s = 0; s < 7; s++) {
                if ((bits & (1 << s)) != 0) fill(img, segments[s][0], segments[s][1], segments[s][2], segments[s][3], 0x303030);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void fill(BufferedImage img, int x, int y, int w, int h, int rgb) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) img.setRGB(i, j, rgb);
        }
    }
}
