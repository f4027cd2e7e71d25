// Stand-in for the platform's API server (not available here): a small working replacement that
// answers the app's requests for the hosts api.platform.example, platform.example and
// static.example (pointed at 127.0.0.1), on 127.0.0.1:443 (https) and 127.0.0.1:80 (http).
// Its state lives in memory, seeded from the files in stubs/server/data/, and every answer is
// computed from that state and the request.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * start seeds the in-memory state through reset, then binds HTTPS on port 443 and HTTP on port 80.
 * The HTTPS side loads its key store from the tls.store and tls.pass system properties. The
 * servers are parked in system properties, so a later start in another class loader only swaps in
 * its own handler. Each exchange goes from serve, which parses a Request, to answer, which logs it
 * and picks media, the archive, an org found by code, or orgApi for an org found by id. orgApi
 * handles login, the sidebar, feed pages and favourites, and a ClassCastException or
 * IllegalArgumentException becomes a 400. The public static methods are synchronized like answer,
 * so test changes to orgs, tokens or passwords never interleave with a request being answered.
 */
@SuppressWarnings("unchecked")
public final class PlatformServer {

    public static final String ALREADY_ACTIVE =
            "User is already an active user. Please use password instead of token to login.";
    private static final String DATA = "stubs/server/data/";
    // The running servers are kept in the system properties: a second Robolectric sandbox (another
    // class loader) then takes them over instead of failing to bind the ports again.
    private static final String SERVERS = "platform.server.instances";

    private static PlatformServer instance;
    private static Map<String, Map<String, Object>> orgs;
    private static List<Map<String, Object>> users;
    private static Map<String, Object> sidebar;
    private static List<Map<String, Object>> feed;
    private static List<Object> favorites;
    private static Map<String, Object> archive;
    private static Map<String, Object> media;
    private static final Map<String, String> tokens = new HashMap<>(); // auth token -> email
    private static final java.util.Set<String> forcedOut = new java.util.HashSet<>(); // tokens told to log out
    private static final List<Request> log = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();

    private PlatformServer() {
    }

    /** Starts the server once per JVM (seeding the state) and returns it. */
    public static synchronized PlatformServer start() {
        if (instance != null) return instance;
        reset();
        try {
            HttpHandler handler = new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    serve(ex);
                }
            };
            HttpServer[] servers = (HttpServer[]) System.getProperties().get(SERVERS);
            if (servers == null) {
                char[] pass = System.getProperty("tls.pass").toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(System.getProperty("tls.store"))) {
                    ks.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pass);
                SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                servers = new HttpServer[]{https, HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0)};
                for (HttpServer s : servers) {
                    s.createContext("/", handler);
                    s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool()); // a stalled client holds up no other
                    s.start();
                }
                System.getProperties().put(SERVERS, servers);
            } else {
                for (HttpServer s : servers) {
                    s.removeContext("/");
                    s.createContext("/", handler);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Platform server did not start", e);
        }
        instance = new PlatformServer();
        return instance;
    }

    /** Stops the servers (frees the ports). */
    public static synchronized void stop() {
        HttpServer[] servers = (HttpServer[]) System.getProperties().remove(SERVERS);
        if (servers != null) for (HttpServer s : servers) s.stop(0);
        instance = null;
    }

    /** Reloads the seed state from the data files; forgets auth tokens and the request log. */
    public static synchronized void reset() {
        Map<String, Object> org = (Map<String, Object>) read("org.json");
        orgs = new LinkedHashMap<>();
        orgs.put((String) org.get("code"), org);
        users = (List<Map<String, Object>>) read("users.json");
        sidebar = (Map<String, Object>) read("sidebar.json");
        feed = (List<Map<String, Object>>) ((Map<String, Object>) read("feed.json")).get("items");
        favorites = (List<Object>) ((Map<String, Object>) read("favorites.json")).get("items");
        archive = (Map<String, Object>) read("feed.storytests.json");
        media = (Map<String, Object>) read("media.json");
        tokens.clear();
        forcedOut.clear();
        log.clear();
    }

    /** Sets every org's minimum app version; a request with a lower pver gets meta.action "logout". */
    public static synchronized void setMinVersion(String version) {
        for (Map<String, Object> org : orgs.values()) org.put("min_version", version);
    }

    /** Removes an org: its code and its API answer 404 from now on. */
    public static synchronized void removeOrg(String code) {
        orgs.remove(code);
    }

    /** Forgets every auth token issued so far: requests carrying one answer 401. */
    public static synchronized void expireTokens() {
        tokens.clear();
    }

    /** Forces every session issued so far out: their next answers carry meta.action "logout" and the org's message. */
    public static synchronized void forceLogout() {
        forcedOut.addAll(tokens.keySet());
    }

    /** Changes a user's password (e.g. so that a background re-login is refused). */
    public static synchronized void setPassword(String email, String password) {
        findUser(email).put("password", password);
    }

    /** The feed's cards (the live state: a test may add or remove cards), oldest first as seeded. */
    public static synchronized List<Map<String, Object>> feed() {
        return feed;
    }

    /** The requests received since the last reset, oldest first. */
    public static synchronized List<Request> requests() {
        return new ArrayList<>(log);
    }

    /** The latest request whose path, or path below the org base /api/v1/orgs/{id}, starts with
     *  pathPrefix; null when there is none. */
    public static synchronized Request lastRequest(String pathPrefix) {
        for (int i = log.size() - 1; i >= 0; i--) {
            String p = log.get(i).path;
            if (p.startsWith(pathPrefix) || p.matches("/api/v1/orgs/[^/]+/.*")
                    && p.substring(p.indexOf('/', 13)).startsWith(pathPrefix)) return log.get(i);
        }
        return null;
    }

    private static Object read(String name) {
        try {
            return Json.parse(new String(Files.readAllBytes(Paths.get(DATA + name)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DATA + name, e);
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            Request r = new Request(ex);
            Reply reply;
            try {
                reply = answer(r);
            } catch (ClassCastException | IllegalArgumentException e) { // bad numbers, bad JSON
                reply = error(400, "Bad request", r, null);
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static synchronized Reply answer(Request r) throws Exception {
        log.add(r);
        String p = r.path;
        if (p.startsWith("/media/") && media.containsKey(p.substring(7))) {
            String name = p.substring(7);
            return new Reply(200, Media.contentType(name), Media.make(name, (Map<String, Object>) media.get(name)));
        }
        if (p.equals("/json/feed.storytests.json")) return json(200, archive);
        if (p.startsWith("/api/v1/orgs/code/")) {
            Map<String, Object> org = orgs.get(p.substring(18));
            if (org == null) return error(404, "Organization not found", r, null);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("_id", org.get("id"));
            data.put("code", org.get("code"));
            data.put("name", org.get("name"));
            data.putAll((Map<String, Object>) org.get("config"));
            return ok(r, org, "data", data);
        }
        if (p.matches("/api/v1/orgs/[^/]+/.+")) {
            String orgId = p.substring(13, p.indexOf('/', 13));
            Map<String, Object> org = null;
            for (Map<String, Object> o : orgs.values()) if (o.get("id").equals(orgId)) org = o;
            if (org == null) return error(404, "Organization not found", r, null);
            return orgApi(r, org, p.substring(p.indexOf('/', 13)));
        }
        return error(404, "Not found", r, null);
    }

    private static Reply orgApi(Request r, Map<String, Object> org, String sub) {
        boolean post = r.method.equals("POST");
        String[] s = sub.split("/"); // "", users, me, feed, {page|last}, {n}
        if (sub.equals("/users/me/login")) {
            return post ? login(r, org) : error(405, "Method not allowed", r, org);
        }
        if (sub.equals("/sidebar")) {
            if (post) return error(405, "Method not allowed", r, org);
            if (authUser(r) == null) return error(401, "Authentication token is missing or expired", r, org);
            return ok(r, org, "items", sidebar.get("items"));
        }
        if (sub.startsWith("/users/me/feed/") && s.length == 6) {
            int n = Integer.parseInt(s[5]);
            if (n <= 0) return error(400, "Bad page size", r, org);
            if (post && s[4].equals("0")) return favourites(r, org, n);
            if (authUser(r) == null) return error(401, "Authentication token is missing or expired", r, org);
            Map<String, Object> filter = null;
            if (post && !r.body.trim().isEmpty()) {
                filter = (Map<String, Object>) ((Map<String, Object>) Json.parse(r.body)).get("filter");
            }
            return feedPage(r, org, s[4], n, r.param("text"), filter, post);
        }
        return error(404, "Not found", r, org);
    }

    private static Reply login(Request r, Map<String, Object> org) {
        String email = r.param("email") == null ? "" : r.param("email").trim();
        String password = r.param("password");
        String token = r.param("token");
        Map<String, Object> u = findUser(email);
        boolean active = u != null && "active".equals(u.get("status"));
        if (token != null && !token.isEmpty()) {
            if (active) return error(401, ALREADY_ACTIVE, r, org);
            if (u == null || !token.equals(u.get("token"))) return error(401, "Invalid invitation token", r, org);
            if (password == null || password.isEmpty()) return error(400, "Password is required", r, org);
            u.put("password", password);
            u.put("status", "active");
        } else if (!active || !Objects.equals(password, u.get("password"))) {
            return error(401, "Invalid email or password", r, org);
        }
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        tokens.put(t.toString(), ((String) u.get("email")).toLowerCase());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", t.toString());
        data.put("_id", u.get("id"));
        data.put("name", u.get("name"));
        data.put("email", u.get("email"));
        data.put("partner", u.get("partner"));
        return ok(r, org, "data", data);
    }

    /** Pages of n counted from the oldest matching card (page 1); "last" is the newest page. */
    private static Reply feedPage(Request r, Map<String, Object> org, String page, int n, String text,
                                  Map<String, Object> filter, boolean filtered) {
        String q = text == null ? "" : text.trim().toLowerCase();
        List<Map<String, Object>> cards = new ArrayList<>();
        for (Map<String, Object> c : feed) {
            Map<String, Object> d = (Map<String, Object>) c.get("data");
            String words = Objects.toString(d.get("title"), "") + " " + Objects.toString(d.get("description"), "");
            if (words.toLowerCase().contains(q) && matches(c, filter)) cards.add(c);
        }
        cards.sort(Comparator.comparing(c -> (String) c.get("date")));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("meta", meta(r, org, 200, null));
        if (cards.isEmpty() && (filtered || !q.isEmpty())) {
            body.put("data", new ArrayList<>());
            return json(200, body);
        }
        int pages = Math.max(1, (cards.size() + n - 1) / n);
        int p = page.equals("last") ? pages : Integer.parseInt(page);
        List<Map<String, Object>> items = new ArrayList<>();
        if (p >= 1 && p <= pages) items.addAll(cards.subList((p - 1) * n, Math.min(p * n, cards.size())));
        Collections.reverse(items);
        body.put("page", p);
        body.put("data", Collections.singletonMap("items", items));
        return json(200, body);
    }

    /** A card matches a filter when each filter key equals the card's field of that name (top
     *  level, else in data); a list value matches when it shares an element with the field. */
    private static boolean matches(Map<String, Object> card, Map<String, Object> filter) {
        if (filter == null) return true;
        for (Map.Entry<String, Object> f : filter.entrySet()) {
            Object v = card.containsKey(f.getKey()) ? card.get(f.getKey())
                    : ((Map<String, Object>) card.get("data")).get(f.getKey());
            List<Object> have = v instanceof List ? (List<Object>) v : Collections.singletonList(v);
            List<Object> want = f.getValue() instanceof List ? (List<Object>) f.getValue()
                    : Collections.singletonList(f.getValue());
            if (Collections.disjoint(have, want)) return false;
        }
        return true;
    }

    private static Reply favourites(Request r, Map<String, Object> org, int n) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> c : feed) if (favorites.contains(c.get("_id"))) items.add(c);
        items.sort(Comparator.comparing(c -> (String) c.get("date")));
        Collections.reverse(items);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("meta", meta(r, org, 200, null));
        body.put("page", 0);
        body.put("data", Collections.singletonMap("items", items.subList(0, Math.min(n, items.size()))));
        return json(200, body);
    }

    private static Map<String, Object> findUser(String email) {
        for (Map<String, Object> u : users) if (((String) u.get("email")).equalsIgnoreCase(email)) return u;
        return null;
    }

    private static Map<String, Object> authUser(Request r) {
        String h = r.header("authorization");
        if (h == null) return null;
        String email = tokens.get(h.startsWith("Bearer ") ? h.substring(7).trim() : h.trim());
        return email == null ? null : findUser(email);
    }

    /** meta.code; error_message on errors; action "logout" + message when pver is below the org's minimum. */
    private static Map<String, Object> meta(Request r, Map<String, Object> org, int code, String error) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", String.valueOf(code));
        if (error != null) m.put("error_message", error);
        String pver = r.param("pver");
        String auth = r.header("authorization");
        boolean forced = auth != null && forcedOut.contains(auth.replace("Bearer ", "").trim());
        if (code == 200 && org != null && (forced || pver != null && older(pver, (String) org.get("min_version")))) {
            m.put("action", "logout");
            m.put("message", org.get("upgrade"));
        }
        return m;
    }

    private static boolean older(String version, String min) {
        String[] a = version.split("\\."), b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static Reply ok(Request r, Map<String, Object> org, String key, Object value) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("meta", meta(r, org, 200, null));
        body.put(key, value);
        return json(200, body);
    }

    private static Reply error(int status, String message, Request r, Map<String, Object> org) {
        return json(status, Collections.singletonMap("meta", meta(r, org, status, message)));
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** A request as received: method, decoded path, raw query, headers (lower-case names), body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;
        private final Map<String, String> params = new LinkedHashMap<>();

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = ex.getRequestURI().getRawQuery();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parse(query);
            if (String.valueOf(header("content-type")).startsWith("application/x-www-form-urlencoded")) parse(body);
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        /** A query or form-body parameter, or null. */
        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }
}
