// SatSet Merchant - LOCAL STAND-IN BACKEND for development and tests. This is NOT the real service.
//
// It imitates, in memory, the parts of the backend the app talks to:
//   * Firebase Realtime Database REST: /<path>.json with auth=, ETag / if-match, orderBy + equalTo,
//     push ids and {".sv":"timestamp"} server values;
//   * Firebase Auth: refresh-token exchange (/v1/token) and the Google sign-in exchange
//     (/v1/accounts:signInWithIdp, with stand-in Google ID tokens whose signature is not checked);
//   * the SatSet worker endpoints: the /v1/database envelope and /v1/orders/{id}/pin.
// Every answer is computed from one in-memory JSON tree (optionally seeded from a file) and the request.
//
// Run (JDK 17, no dependencies, from the repository root):  java stubs/Backend.java [seed.json]
// Listens with HTTPS on 127.0.0.1:443 using stubs/stub.p12 (password satset-stub) and prints "stub ready".
// Environment: STUB_SECRET (admin secret, default satset-stub-secret), STUB_PORT (443),
//              STUB_KEYSTORE (stubs/stub.p12), STUB_TOKEN_TTL (id token lifetime in seconds, 3600).

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.net.ssl.*;

/**
 * An in-memory HTTPS server answers each request through handle, which reads the body and query
 * and then calls route while holding the class lock. route picks the handler from the method and
 * path alone: Realtime Database style reads and writes, the two token exchanges, the order PIN, or
 * the worker envelope. The worker envelope passes on to registration, catalog, withdrawals, tools
 * or customer according to the first path segment, and any other path is read or written directly
 * on the tree. Every handler reads and changes the same static state: root and the maps of
 * sessions, refresh tokens and emails. A Fail becomes a JSON error reply with its status, and any
 * other exception becomes a 400 or 500 reply.
 */
public class Backend {
    static final String SECRET = env("STUB_SECRET", "satset-stub-secret");
    static final long TTL = Long.parseLong(env("STUB_TOKEN_TTL", "3600"));
    static final SecureRandom RND = new SecureRandom();
    static final ZoneId ZONE = ZoneId.systemDefault();
    static final Pattern PIN_PATH = Pattern.compile("/v1/orders/([^/]+)/pin");
    static final Pattern HOURS = Pattern.compile("([01]\\d|2[0-3]):[0-5]\\d\\s*[\u2013-]\\s*([01]\\d|2[0-3]):[0-5]\\d");
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final List<String> PROFILE_FIELDS = List.of("name", "ownerName", "phone", "address", "category",
            "merchantType", "hours", "latitude", "longitude");
    static final Set<String> CATALOG_ROOTS = Set.of("merchantMenus", "merchantCategories", "merchantToppings");
    static final Set<String> TOOLS_GET = Set.of("overview", "busy", "schedule", "staff", "orders", "analytics",
            "finance", "prep", "stage", "substitution", "qr", "receipt", "catalog", "promos", "reviews", "activity",
            "loyalty", "handover", "label");
    static final Set<String> TOOLS_PATCH = Set.of("busy", "schedule", "staff", "prep", "stage", "substitution", "qr",
            "catalog", "promos", "reviewReply", "loyalty", "handover");

    record Session(String uid, long expiresAt) {}
    record Caller(String uid, boolean admin) {}
    record Reply(int status, String body, Map<String, String> headers) {
        Reply(int status, String body) { this(status, body, new LinkedHashMap<>()); }
    }
    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    // All state; every request runs under the Backend.class lock.
    static Object root;                                              // the database tree
    static final Map<String, Session> ID_TOKENS = new HashMap<>();  // id token -> session
    static final Map<String, String> REFRESH = new HashMap<>();     // refresh token -> uid
    static final Map<String, String> EMAILS = new HashMap<>();      // uid -> lowercased email
    static final ThreadLocal<String> NOTE = new ThreadLocal<>();    // worker method + path for the log line
    static long lastPush;
    static int pushSeq;

    public static void main(String[] args) throws Exception {
        if (args.length > 0) root = copy(Json.parse(Files.readString(Path.of(args[0]))), true);
        char[] password = "satset-stub".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore())) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(env("STUB_PORT", "443"))), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stub ready");
    }

    static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? fallback : v;
    }
    static Path keystore() {
        if (System.getenv("STUB_KEYSTORE") != null) return Path.of(System.getenv("STUB_KEYSTORE"));
        for (String p : new String[] {"stubs/stub.p12", "stub.p12"}) if (Files.exists(Path.of(p))) return Path.of(p);
        throw new IllegalStateException("stub.p12 not found: run from the repository root or set STUB_KEYSTORE");
    }

    // ================================================================ HTTP plumbing

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT), path = ex.getRequestURI().getPath();
        NOTE.remove();
        Reply r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            synchronized (Backend.class) { r = route(method, path, query, ex.getRequestHeaders(), body); }
        } catch (Fail f) {
            r = new Reply(f.status, Json.write(obj("error", f.getMessage())));
        } catch (IllegalArgumentException e) {
            r = new Reply(400, Json.write(obj("error", "Permintaan tidak valid: " + e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, Json.write(obj("error", "Kesalahan server stub: " + e)));
        }
        byte[] out = r.body() == null ? new byte[0] : r.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        r.headers().forEach(ex.getResponseHeaders()::set);
        ex.sendResponseHeaders(r.status(), out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        System.out.println(method + " " + ex.getRequestHeaders().getFirst("Host") + " " + path + " " + r.status()
                + (NOTE.get() == null ? "" : " [" + NOTE.get() + "]"));
    }

    /** Routing ignores the host: method + path only. */
    static Reply route(String method, String path, Map<String, String> q, Headers h, String body) {
        if (path.endsWith(".json")) return rtdb(method, path.substring(0, path.length() - 5), q, h, body);
        if (method.equals("POST") && path.equals("/v1/accounts:signInWithIdp")) return signIn(body);
        if (method.equals("POST") && path.equals("/v1/token")) return refresh(body);
        Matcher pin = PIN_PATH.matcher(path);
        if (method.equals("GET") && pin.matches()) return pin(caller(bearer(h)), pin.group(1));
        if (method.equals("POST") && path.equals("/v1/database")) return worker(caller(bearer(h)), body);
        throw new Fail(404, "Endpoint tidak dikenal.");
    }

    static Reply ok(Object value) { return new Reply(200, Json.write(value)); }

    static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!pair.isEmpty()) out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    // ================================================================ sessions (Firebase Auth stand-in)

    static String bearer(Headers h) {
        String a = h.getFirst("Authorization");
        return a != null && a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : null;
    }

    /** The admin secret or a live id token; null otherwise. */
    static Caller caller(String token) {
        if (token == null || token.isEmpty()) return null;
        if (token.equals(SECRET)) return new Caller("admin", true);
        Session s = ID_TOKENS.get(token);
        if (s == null) return null;
        if (s.expiresAt() >= now()) return new Caller(s.uid(), false);
        ID_TOKENS.remove(token);
        return null;
    }

    static Caller requireSession(Caller c) {
        if (c == null) throw new Fail(401, "Sesi tidak valid. Login diperlukan.");
        return c;
    }

    static String[] issue(String uid) {
        // These tokens are random opaque strings looked up in ID_TOKENS. Firebase ID tokens are
        // signed JWTs whose claims a client can decode and a server can verify without asking
        // Firebase.
        String id = randomToken(), refresh = randomToken();
        ID_TOKENS.put(id, new Session(uid, now() + TTL * 1000));
        REFRESH.put(refresh, uid);
        return new String[] {id, refresh};
    }

    static Reply authError(String message) {
        return new Reply(400, Json.write(obj("error", obj("code", 400, "message", message))));
    }

    static Reply signIn(String body) {
        Map<String, Object> claims;
        try { // the stand-in Google ID token: base64url(header).base64url(payload).signature
            // Besides the unchecked signature, no issuer, audience or expiry claim is checked
            // here, and the API key query parameter is never read. Firebase Auth requires a key
            // and rejects a Google token that fails any of these checks.
            String jwt = form(str(map(Json.parse(body)).get("postBody"))).getOrDefault("id_token", "");
            String payload = jwt.split("\\.")[1].replace('+', '-').replace('/', '_').replace("=", "");
            claims = map(Json.parse(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            claims = null;
        }
        if (claims == null || str(claims.get("sub")).isEmpty() || !EMAIL.matcher(str(claims.get("email"))).matches())
            return authError("INVALID_IDP_RESPONSE");
        String sub = str(claims.get("sub")), email = str(claims.get("email")).toLowerCase(Locale.ROOT);
        String uid = hash("SHA-256", "google:" + sub).substring(0, 28);
        EMAILS.put(uid, email);
        String[] tokens = issue(uid);
        return ok(obj("kind", "identitytoolkit#VerifyAssertionResponse", "localId", uid, "email", email,
                "emailVerified", Boolean.TRUE.equals(claims.get("email_verified")) || "true".equals(claims.get("email_verified")),
                "displayName", str(claims.get("name")), "providerId", "google.com",
                "federatedId", "https://accounts.google.com/" + sub, "idToken", tokens[0], "refreshToken", tokens[1],
                "expiresIn", String.valueOf(TTL)));
    }

    static Reply refresh(String body) {
        Map<String, String> f = form(body.trim());
        // A refresh token works once here because remove drops it as it is exchanged. Firebase
        // refresh tokens stay valid for repeated exchanges until they are revoked.
        String uid = "refresh_token".equals(f.get("grant_type")) ? REFRESH.remove(f.getOrDefault("refresh_token", "")) : null;
        if (uid == null) return authError("INVALID_REFRESH_TOKEN");
        String[] tokens = issue(uid); // the old refresh token was removed above
        return ok(obj("user_id", uid, "id_token", tokens[0], "refresh_token", tokens[1], "expires_in", String.valueOf(TTL),
                "token_type", "Bearer"));
    }

    // ================================================================ Realtime Database REST

    static Reply rtdb(String method, String rawPath, Map<String, String> q, Headers h, String body) {
        // Any live id token or the admin secret grants every read and write on every path.
        // Firebase instead applies the database's security rules to each path and method.
        if (caller(q.get("auth")) == null) return new Reply(401, Json.write(obj("error", "Permission denied")));
        List<String> p = split(rawPath);
        String ifMatch = h.getFirst("if-match");
        Reply r;
        if (method.equals("GET")) {
            // filter only acts on orderBy together with equalTo. Other query parameters such as
            // startAt, endAt, limitToFirst, limitToLast and shallow are ignored, so the whole node
            // comes back, whereas Firebase applies them.
            r = ok(filter(get(root, p), q));
        } else {
            if (ifMatch != null && !method.equals("POST") && !etag(get(root, p)).equals(ifMatch.replace("\"", "").trim())) {
                Reply refused = new Reply(412, Json.write(get(root, p)));
                refused.headers().put("ETag", etag(get(root, p)));
                return refused;
            }
            r = ok(write(p, method, body.isBlank() ? null : copy(Json.parse(body), false)));
        }
        if ("true".equalsIgnoreCase(h.getFirst("X-Firebase-ETag")) && !method.equals("POST"))
            r.headers().put("ETag", etag(get(root, p)));
        return "silent".equals(q.get("print")) && !method.equals("GET") ? new Reply(204, null, r.headers()) : r;
    }

    /** PUT / PATCH / POST / DELETE on a tree path; shared by the REST API and the worker's plain paths. */
    static Object write(List<String> p, String method, Object in) {
        switch (method) {
            case "PUT": set(p, in); return get(root, p);
            case "PATCH":
                if (!(in instanceof Map)) throw bad("Data PATCH harus berupa objek JSON.");
                map(in).forEach((k, v) -> set(concat(p, split(k)), v)); // keys may be relative paths
                return in;
            case "POST": String id = pushId(); set(concat(p, List.of(id)), in); return obj("name", id);
            case "DELETE": set(p, null); return null;
            default: throw unsupported();
        }
    }

    /** orderBy + equalTo (both JSON values): the children whose value at orderBy equals equalTo. */
    static Object filter(Object node, Map<String, ?> q) {
        if (q == null || q.get("orderBy") == null || q.get("equalTo") == null) return node;
        String key = str(Json.parse(str(q.get("orderBy"))));
        Object want = Json.parse(str(q.get("equalTo")));
        Map<String, Object> out = new LinkedHashMap<>();
        mapOf(node).forEach((k, v) -> {
            if (same(key.equals("$key") ? k : key.equals("$value") ? v : get(v, split(key)), want)) out.put(k, v);
        });
        return out;
    }

    static String etag(Object node) { return node == null ? "null_etag" : hash("SHA-1", Json.canonical(node)); }

    // ================================================================ the tree

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }
    static List<String> concat(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    static Object get(Object node, List<String> path) {
        for (String k : path) {
            if (node instanceof Map<?, ?> m) node = m.get(k);
            else if (node instanceof List<?> l && k.matches("\\d{1,9}") && Integer.parseInt(k) < l.size()) node = l.get(Integer.parseInt(k));
            else return null;
            if (node == null) return null;
        }
        return node;
    }

    static Object node(String path) { return get(root, split(path)); }
    static void put(String path, Object value) { set(split(path), value); }

    /** Stores a deep copy of value at path (null deletes); lists on the way become objects; empty parents are pruned. */
    static void set(List<String> path, Object value) {
        value = copy(value, true);
        if (path.isEmpty()) { root = value; return; }
        if (value == null && get(root, path) == null) return;
        List<Map<String, Object>> chain = new ArrayList<>(List.of(mapOf(root)));
        root = chain.get(0);
        for (String k : path.subList(0, path.size() - 1)) {
            Map<String, Object> next = mapOf(chain.get(chain.size() - 1).get(k));
            chain.get(chain.size() - 1).put(k, next);
            chain.add(next);
        }
        String last = path.get(path.size() - 1);
        if (value != null) { chain.get(chain.size() - 1).put(last, value); return; }
        chain.get(chain.size() - 1).remove(last);
        for (int i = chain.size() - 1; i > 0 && chain.get(i).isEmpty(); i--) chain.get(i - 1).remove(path.get(i - 1));
        if (chain.get(0).isEmpty()) root = null;
    }

    /** Deep copy; {".sv":"timestamp"} becomes the current millis. For storage, nulls and empty objects are dropped
     *  (Firebase stores neither), and an object that ends up empty is itself null. */
    static Object copy(Object v, boolean forStorage) {
        if (v instanceof Map<?, ?> m) {
            // Only the timestamp server value is replaced. A {".sv":{"increment":n}} value is
            // stored as an ordinary nested object here, while Firebase adds n to the stored
            // number.
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return now();
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, x) -> { Object c = copy(x, forStorage); if (c != null || !forStorage) out.put(String.valueOf(k), c); });
            return forStorage && out.isEmpty() ? null : out;
        }
        if (!(v instanceof List<?> l)) return v;
        List<Object> out = new ArrayList<>();
        l.forEach(x -> out.add(copy(x, forStorage)));
        return forStorage && out.isEmpty() ? null : out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }

    /** The node itself when it is an object, a list as an index-keyed object, otherwise a new empty object. */
    static Map<String, Object> mapOf(Object o) {
        if (o instanceof Map) return map(o);
        Map<String, Object> out = new LinkedHashMap<>();
        if (o instanceof List<?> l) for (int i = 0; i < l.size(); i++) if (l.get(i) != null) out.put(String.valueOf(i), l.get(i));
        return out;
    }

    /** Object-valued children of the node at path. */
    static Map<String, Map<String, Object>> kids(String path) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        mapOf(node(path)).forEach((k, v) -> { if (v instanceof Map) out.put(k, map(v)); });
        return out;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A copy of m with key first. */
    static Map<String, Object> with(Map<String, Object> m, String key, Object value) {
        Map<String, Object> out = obj(key, value);
        m.forEach(out::putIfAbsent);
        return out;
    }

    // ================================================================ small value helpers

    static long now() { return System.currentTimeMillis(); }
    static Fail bad(String message) { return new Fail(400, message); }
    static Fail unsupported() { return bad("Metode tidak didukung."); }
    static void need(String method, String expected) { if (!method.equals(expected)) throw unsupported(); }
    static String pad(String s, int width) { return "0".repeat(Math.max(0, width - s.length())) + s; }
    static String digits(String s) { return s.replaceAll("\\D", ""); }
    static long dayStart(LocalDate d) { return d.atStartOfDay(ZONE).toInstant().toEpochMilli(); }
    static long lng(Object o) { return Math.round(num(o)); }
    static boolean yes(Object o) { return Boolean.TRUE.equals(o); }
    static String str(Object o) {
        if (o == null) return "";
        if (o instanceof Number n) return Json.number(n);
        return o instanceof Map || o instanceof List ? Json.write(o) : String.valueOf(o);
    }
    static double num(Object o) {
        if (o instanceof Number n) return n.doubleValue();
        return o instanceof String s && s.trim().matches("-?\\d+(\\.\\d+)?") ? Double.parseDouble(s.trim()) : 0;
    }

    /** A whole number (JSON integer, integral double or digit string), else null. */
    static Long whole(Object o) {
        if (o instanceof Long || o instanceof Integer) return ((Number) o).longValue();
        if (o instanceof Double d && Double.isFinite(d) && d == Math.rint(d)) return d.longValue();
        return o instanceof String s && s.trim().matches("-?\\d{1,18}") ? Long.valueOf(s.trim()) : null;
    }

    static Object numOut(double d) { return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d; }
    static boolean same(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) return Double.compare(x.doubleValue(), y.doubleValue()) == 0;
        return Objects.equals(a, b);
    }
    static long range(Object v, long lo, long hi, String message) {
        Long w = whole(v);
        if (w == null || w < lo || w > hi) throw bad(message);
        return w;
    }
    static String text(Object v, int min, int max, String message) {
        String s = v instanceof String x ? x.trim() : "";
        if (s.length() < min || s.length() > max) throw bad(message);
        return s;
    }
    static String hash(String algorithm, String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
    static String randomToken() {
        byte[] b = new byte[32];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Chronological push id: "-" + base36 millis (9) + base36 sequence within the milli (3) + 6 random chars. */
    static String pushId() {
        long t = Math.max(now(), lastPush);
        pushSeq = t == lastPush ? pushSeq + 1 : 0;
        lastPush = t;
        StringBuilder id = new StringBuilder("-").append(pad(Long.toString(t, 36), 9)).append(pad(Long.toString(pushSeq, 36), 3));
        for (int i = 0; i < 6; i++) id.append(Character.forDigit(RND.nextInt(36), 36));
        return id.toString();
    }

    static void newestFirst(List<Map<String, Object>> list, String timeKey) {
        list.sort((a, b) -> {
            int c = Double.compare(num(b.get(timeKey)), num(a.get(timeKey)));
            return c != 0 ? c : str(b.get("id")).compareTo(str(a.get("id")));
        });
    }

    // ================================================================ shared domain helpers: stores, orders, money

    static String tp(String mid) { return "merchantTools275/" + mid + "/"; }
    static Map<String, Object> merchant(String mid) {
        Map<String, Object> m = map(node("merchants/" + mid));
        return m == null ? new LinkedHashMap<>() : m;
    }
    static String storeName(Map<String, Object> m) { return str(m.containsKey("name") ? m.get("name") : m.get("merchantName")); }
    static List<String> storesOf(String uid) {
        List<String> out = new ArrayList<>();
        kids("merchants").forEach((id, m) -> { if (uid.equals(m.get("ownerUid"))) out.add(id); });
        return out;
    }
    static Map<String, Map<String, Object>> ordersOf(String mid) {
        Map<String, Map<String, Object>> out = kids("orders");
        out.values().removeIf(o -> !mid.equals(o.get("merchantUid")));
        return out;
    }
    static Map<String, Map<String, Object>> menus(String mid) {
        Map<String, Map<String, Object>> out = kids("merchantMenus/" + mid);
        out.values().removeIf(x -> yes(x.get("deleted")));
        return out;
    }
    static String status(Map<String, Object> o) { return str(o.get("status")).toUpperCase(Locale.ROOT); }
    static boolean completed(Map<String, Object> o) { return Set.of("COMPLETED", "DELIVERED", "SELESAI").contains(status(o)); }
    static boolean cancelled(Map<String, Object> o) { return status(o).matches(".*(CANCEL|BATAL|REJECT|TOLAK|EXPIRED).*"); }
    static boolean open(Map<String, Object> o) { return !completed(o) && !cancelled(o) && !status(o).matches(".*(DONE|FINISH|COMPLET).*"); }
    static boolean ready(Map<String, Object> o) { return "READY".equalsIgnoreCase(str(o.get("merchantStatus"))); }
    static double food(Map<String, Object> o) { return num(o.containsKey("foodTotal") ? o.get("foodTotal") : o.get("cartTotal")); }

    /** Store income of one completed order: merchantIncome, else the food total minus the 15% commission. */
    static long income(Map<String, Object> o) {
        if (o.get("merchantIncome") != null) return lng(o.get("merchantIncome"));
        long food = Math.round(food(o));
        return food - Math.round(food * 0.15);
    }

    static String customerName(Map<String, Object> o) {
        Object c = o.get("customer");
        return c instanceof Map<?, ?> m ? str(m.get("name")) : c instanceof String s ? s : str(o.get("customerName"));
    }

    /** order.items as a list of objects (an array or an index-keyed object). */
    static List<Map<String, Object>> items(Map<String, Object> o) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object it : mapOf(o.get("items")).values()) if (it instanceof Map) out.add(map(it));
        return out;
    }

    static long qty(Map<String, Object> item) {
        Long q = whole(item.get("qty"));
        return q == null || q < 1 ? 1 : q;
    }
    static boolean invited(String mid, String email) {
        if (email == null || email.isEmpty()) return false;
        return kids(tp(mid) + "staff").values().stream().anyMatch(s -> email.equalsIgnoreCase(str(s.get("email"))));
    }

    /** "owner", "staff" or null: the caller's relation to store mid. */
    static String access(Caller c, String mid) {
        Map<String, Object> m = map(node("merchants/" + mid));
        if (c.admin() || m != null && c.uid().equals(m.get("ownerUid"))) return "owner";
        return m != null && invited(mid, EMAILS.get(c.uid())) ? "staff" : null;
    }

    /** An order of store mid, or a refusal. */
    static Map<String, Object> orderOf(String mid, Object id) {
        if (str(id).isEmpty()) throw bad("ID pesanan wajib diisi.");
        Map<String, Object> o = map(node("orders/" + str(id)));
        if (o == null || !mid.equals(o.get("merchantUid"))) throw new Fail(404, "Pesanan tidak ditemukan.");
        return o;
    }

    /** Income of all the uid's stores, its withdrawals and the balance left. */
    static Map<String, Object> wallet(String uid) {
        long income = 0, withdrawn = 0;
        for (String mid : storesOf(uid))
            for (Map<String, Object> o : ordersOf(mid).values()) if (completed(o)) income += income(o);
        List<Map<String, Object>> history = new ArrayList<>();
        kids("merchantWithdrawals244/" + uid).forEach((id, w) -> history.add(with(w, "id", id)));
        for (Map<String, Object> w : history) if (!"REJECTED".equalsIgnoreCase(str(w.get("status")))) withdrawn += lng(w.get("amount"));
        newestFirst(history, "createdAt");
        return obj("balance", income - withdrawn, "income", income, "withdrawn", withdrawn, "history", history);
    }

    // ================================================================ PIN

    static Reply pin(Caller c, String id) {
        requireSession(c);
        Map<String, Object> o = map(node("orders/" + id));
        if (o == null) throw new Fail(404, "Pesanan tidak ditemukan.");
        if (!c.admin() && !c.uid().equals(merchant(str(o.get("merchantUid"))).get("ownerUid")))
            throw new Fail(403, "PIN hanya untuk pemilik toko.");
        Object stored = o.get("pickupPin");
        String pin = stored instanceof Number ? pad(str(stored), 6) : str(stored);
        if (!pin.matches("\\d{6}")) put("orders/" + id + "/pickupPin", pin = pad(String.valueOf(RND.nextInt(1_000_000)), 6));
        return ok(obj("pin", pin));
    }

    // ================================================================ worker envelope

    static Reply worker(Caller c, String text) {
        requireSession(c);
        Map<String, Object> envelope = map(Json.parse(text));
        if (envelope == null) throw bad("Permintaan tidak valid.");
        String method = str(envelope.get("method")).toUpperCase(Locale.ROOT), path = str(envelope.get("path"));
        NOTE.set(method + " " + path);
        List<String> seg = split(path.replaceAll("\\.json$", ""));
        Object raw = copy(envelope.get("body"), false);
        Map<String, Object> b = raw instanceof Map ? map(raw) : new LinkedHashMap<>();
        Object result = switch (seg.isEmpty() ? "" : seg.get(0)) {
            case "merchantRegistration123" -> registration(c, seg, method, b);
            case "merchantCatalog134" -> catalog(c, seg, method, b);
            case "merchantWithdrawalsV244" -> withdrawals(c, seg, method, b);
            case "merchantToolsV275" -> tools(c, seg, method, b);
            case "customerMerchantV277" -> customer(c, seg, method, b);
            default -> method.equals("GET") ? filter(get(root, seg), map(envelope.get("query"))) : write(seg, method, raw);
        };
        return ok(obj("code", 200, "body", Json.write(result), "etag", null));
    }

    // a) + b) registration
    static Object registration(Caller c, List<String> seg, String method, Map<String, Object> b) {
        String op = seg.size() == 2 ? seg.get(1) : "", id = str(b.get("id"));
        if (op.equals("profile")) {
            need(method, "GET");
            Map<String, Object> p = ownProfile(c, id);
            return obj("id", id, "profile", p, "revision", revision(p));
        }
        if (!op.equals("submit")) throw new Fail(404, "Fitur tidak ditemukan.");
        need(method, "POST");
        Map<String, Object> p;
        if (!id.isEmpty()) {
            p = ownProfile(c, id);
            if (!revision(p).equals(str(b.get("revision")))) throw new Fail(409, "Data pendaftaran sudah berubah. Muat ulang status.");
        } else { // first registration: the store id is the caller's uid
            id = c.uid();
            p = map(node("merchants/" + id));
            if (p != null && !id.equals(p.get("ownerUid"))) throw new Fail(409, "Toko ini sudah terdaftar untuk akun lain.");
            if (p == null && (str(b.get("name")).isBlank() || str(b.get("phone")).isBlank())) throw bad("Nama toko dan nomor HP wajib diisi.");
            p = p == null ? obj("ownerUid", id, "merchantId", id, "approved", false, "createdAt", now()) : new LinkedHashMap<>(p);
        }
        String phone = digits(str(b.get("phone"))), self = id;
        if (!phone.isEmpty() && kids("merchants").entrySet().stream()
                .anyMatch(e -> !e.getKey().equals(self) && phone.equals(digits(str(e.getValue().get("phone"))))))
            throw new Fail(409, "Nomor HP sudah dipakai resto lain.");
        for (String f : PROFILE_FIELDS) if (b.containsKey(f)) p.put(f, b.get(f));
        if (b.containsKey("name")) p.put("merchantName", b.get("name"));
        long revision = Long.parseLong(revision(p)) + 1;
        p.putAll(obj("status", "PENDING", "registrationStatus", "PENDING", "reason", "", "revision123", revision, "updatedAt", now()));
        put("merchants/" + id, p);
        return obj("saved", true, "id", id, "profile", node("merchants/" + id), "revision", String.valueOf(revision));
    }

    static Map<String, Object> ownProfile(Caller c, String id) {
        if (id.isEmpty()) throw bad("ID toko wajib diisi.");
        Map<String, Object> p = map(node("merchants/" + id));
        if (p == null || !(c.admin() || c.uid().equals(p.get("ownerUid")))) throw new Fail(403, "Toko ini bukan milik akun Anda.");
        return new LinkedHashMap<>(p);
    }

    static String revision(Map<String, Object> profile) {
        Long r = whole(profile.get("revision123"));
        return String.valueOf(r == null ? 0 : r);
    }

    // c) catalog
    static Object catalog(Caller c, List<String> seg, String method, Map<String, Object> b) {
        if (seg.size() < 3 || !CATALOG_ROOTS.contains(seg.get(1))) throw bad("Path katalog tidak valid.");
        if (access(c, seg.get(2)) == null) throw new Fail(403, "Akses katalog toko ditolak.");
        List<String> p = seg.subList(1, seg.size());
        if (method.equals("GET")) {
            Object v = get(root, p);
            return v instanceof Map || v instanceof List ? mapOf(v) : new LinkedHashMap<>();
        }
        if (!method.equals("PATCH") && !method.equals("DELETE")) throw unsupported();
        write(p, method, method.equals("PATCH") ? b : null);
        return obj("saved", true);
    }

    // d) withdrawals
    static Object withdrawals(Caller c, List<String> seg, String method, Map<String, Object> b) {
        if (seg.size() != 2) throw new Fail(404, "Fitur tidak ditemukan.");
        String uid = seg.get(1);
        if (!c.admin() && !uid.equals(c.uid())) throw new Fail(403, "Akses saldo ditolak.");
        if (method.equals("GET")) return wallet(uid);
        need(method, "PATCH");
        if (!yes(b.get("submit"))) throw bad("Permintaan penarikan tidak valid.");
        Long amount = whole(b.get("amount"));
        if (amount == null || amount < 10000) throw bad("Minimal penarikan Rp10.000.");
        if (amount > lng(wallet(uid).get("balance"))) throw bad("Saldo tidak cukup untuk penarikan ini.");
        String bank = str(b.get("bank")).trim(), number = str(b.get("number")).trim(), id = pushId();
        if (bank.isEmpty() || number.isEmpty()) throw bad("Bank dan nomor rekening wajib diisi.");
        Map<String, Object> w = obj("amount", amount, "bank", bank, "name", str(b.get("name")).trim(), "number", number,
                "status", "PENDING", "createdAt", now());
        put("merchantWithdrawals244/" + uid + "/" + id, w);
        Map<String, Object> out = wallet(uid);
        out.put("created", with(w, "id", id));
        return out;
    }

    // e) + f) merchant tools
    static Object tools(Caller c, List<String> seg, String method, Map<String, Object> b) {
        if (seg.size() == 2 && seg.get(1).equals("me")) {
            need(method, "GET");
            String email = EMAILS.getOrDefault(c.uid(), "");
            List<Map<String, Object>> stores = new ArrayList<>();
            kids("merchants").forEach((id, m) -> {
                boolean owner = c.uid().equals(m.get("ownerUid"));
                if (owner || invited(id, email))
                    stores.add(obj("id", id, "name", storeName(m), "role", owner ? "owner" : "staff", "open", yes(m.get("open"))));
            });
            return obj("uid", c.uid(), "email", email, "stores", stores);
        }
        String mid = seg.size() == 3 ? seg.get(1) : "", tool = seg.size() == 3 ? seg.get(2) : "", role = access(c, mid);
        if (!TOOLS_GET.contains(tool) && !TOOLS_PATCH.contains(tool)) throw new Fail(404, "Fitur toko tidak ditemukan.");
        if (role == null) throw new Fail(403, "Akses toko ditolak.");
        if (!(method.equals("GET") ? TOOLS_GET : method.equals("PATCH") ? TOOLS_PATCH : Set.of()).contains(tool)) throw unsupported();
        if (method.equals("PATCH")) {
            toolPatch(role, mid, tool, b);
            put(tp(mid) + "activity/" + pushId(), obj("at", now(), "action", tool, "by", c.uid()));
        }
        return toolGet(mid, tool.equals("reviewReply") ? "reviews" : tool, b);
    }

    static Object toolGet(String mid, String tool, Map<String, Object> b) {
        String t = tp(mid);
        Map<String, Object> m = merchant(mid);
        Map<String, Map<String, Object>> orders = ordersOf(mid);
        List<Map<String, Object>> items = new ArrayList<>();
        switch (tool) {
            case "overview": {
                LocalDate today = LocalDate.now(ZONE);
                long from = dayStart(today), to = dayStart(today.plusDays(1)), count = 0, done = 0, cancel = 0, active = 0;
                double revenue = 0;
                for (Map<String, Object> o : orders.values()) {
                    if (open(o)) active++;
                    if (lng(o.get("createdAt")) < from || lng(o.get("createdAt")) >= to) continue;
                    count++;
                    if (completed(o)) { done++; revenue += food(o); }
                    if (cancelled(o)) cancel++;
                }
                Collection<Map<String, Object>> menus = menus(mid).values();
                return obj("name", storeName(m), "open", yes(m.get("open")), "busy", busy(t).get("busy"),
                        "today", obj("orders", count, "completed", done, "cancelled", cancel, "revenue", numOut(revenue)),
                        "activeOrders", active, "menus", menus.size(), "soldOut", menus.stream().filter(x -> yes(x.get("soldOut"))).count());
            }
            case "busy": return busy(t);
            case "schedule": return obj("hours", m.get("hours"), "closedDays", new ArrayList<>(mapOf(node(t + "closedDays")).values()));
            case "staff":
                kids(t + "staff").forEach((id, s) -> items.add(obj("id", id, "email", s.get("email"),
                        "role", s.getOrDefault("role", "staff"), "invitedAt", s.get("invitedAt"))));
                return obj("staff", items);
            case "orders":
                orders.forEach((id, o) -> { if (open(o)) items.add(obj("id", id, "status", o.get("status"), "merchantStatus",
                        o.get("merchantStatus"), "total", numOut(food(o)), "createdAt", o.get("createdAt"), "customer", customerName(o))); });
                newestFirst(items, "createdAt");
                return obj("items", items);
            case "analytics": return analytics(orders);
            case "finance": {
                double gross = 0;
                long net = 0;
                for (Map<String, Object> o : orders.values()) if (completed(o)) { gross += food(o); net += income(o); }
                Map<String, Object> w = wallet(str(m.get("ownerUid")));
                return obj("gross", numOut(gross), "commissionPercent", 15, "commission", numOut(gross - net), "net", net,
                        "withdrawn", w.get("withdrawn"), "balance", w.get("balance"));
            }
            case "prep": return obj("prepMinutes", m.containsKey("prepMinutes") ? m.get("prepMinutes") : 15);
            case "stage":
                orders.forEach((id, o) -> { if (open(o)) items.add(obj("id", id, "merchantStatus", o.get("merchantStatus"),
                        "readyEstimatedAt275", o.get("readyEstimatedAt275"))); });
                return obj("items", items);
            case "substitution":
                orders.forEach((id, o) -> {
                    Map<String, Object> s = map(o.get("substitution275"));
                    if (s != null) items.add(obj("orderId", id, "item", s.get("item"), "replacement", s.get("replacement"),
                            "note", str(s.get("note")), "status", s.get("status"), "createdAt", s.get("createdAt")));
                });
                newestFirst(items, "createdAt");
                return obj("items", items);
            case "qr": { // creates the handover token once, then reuses it
                String id = str(b.get("orderId"));
                Map<String, Object> h = map(orderOf(mid, id).get("handover275"));
                if (h == null || str(h.get("token")).isEmpty()) put("orders/" + id + "/handover275", h = obj("token", randomToken(), "createdAt", now()));
                return obj("orderId", id, "payload", Json.write(obj("v", 275, "orderId", id, "token", h.get("token"))));
            }
            case "receipt": {
                Map<String, Object> o = orderOf(mid, b.get("orderId"));
                double sum = 0;
                for (Map<String, Object> it : items(o)) {
                    double price = num(it.get("price"));
                    sum += price * qty(it);
                    items.add(obj("name", str(it.get("name")), "qty", qty(it), "price", numOut(price), "subtotal", numOut(price * qty(it))));
                }
                return obj("orderId", str(b.get("orderId")), "store", storeName(m), "lines", items,
                        "total", o.containsKey("foodTotal") ? o.get("foodTotal") : numOut(sum),
                        "payment", o.containsKey("payment") ? o.get("payment") : o.get("paymentMethod"), "createdAt", o.get("createdAt"));
            }
            case "catalog":
                menus(mid).forEach((id, x) -> items.add(obj("id", id, "name", str(x.get("name")), "price", numOut(num(x.get("price"))),
                        "category", x.containsKey("category") ? x.get("category") : x.get("categoryId"),
                        "active", !Boolean.FALSE.equals(x.get("active")), "soldOut", yes(x.get("soldOut")))));
                return obj("menus", items);
            case "promos": return obj("promos", promos(mid, false));
            case "reviews": return reviews(mid);
            case "activity":
                kids(t + "activity").forEach((id, a) -> items.add(with(a, "id", id)));
                newestFirst(items, "at");
                return obj("items", items.subList(0, Math.min(50, items.size())));
            case "loyalty": return loyalty(mid);
            case "handover":
                orders.forEach((id, o) -> { if (ready(o)) items.add(obj("id", id, "merchantStatus", o.get("merchantStatus"),
                        "driverUid", o.get("driverUid"), "handedOverAt275", o.get("handedOverAt275"))); });
                return obj("items", items);
            case "label": {
                Map<String, Object> o = orderOf(mid, b.get("orderId"));
                for (Map<String, Object> it : items(o)) items.add(obj("name", str(it.get("name")), "qty", qty(it)));
                return obj("orderId", str(b.get("orderId")), "store", storeName(m), "customer", customerName(o), "items", items,
                        "createdAt", o.get("createdAt"), "note", str(o.containsKey("note") ? o.get("note") : o.get("notes")));
            }
            default: throw unsupported();
        }
    }

    /** Validates a tools PATCH and writes it; the caller answers with the tool's GET view. */
    static void toolPatch(String role, String mid, String tool, Map<String, Object> b) {
        String t = tp(mid), orderId = str(b.get("orderId"));
        long now = now();
        switch (tool) {
            case "busy": {
                if (!(b.get("busy") instanceof Boolean on)) throw bad("Status sibuk tidak valid.");
                long minutes = on ? range(b.get("minutes"), 1, 240, "Durasi sibuk harus 1-240 menit.") : 0;
                put(t + "busy", on ? obj("busy", true, "minutes", minutes, "until", now + minutes * 60000) : obj("busy", false));
                return;
            }
            case "schedule": {
                String hours = str(b.get("hours")).trim();
                if (!b.containsKey("hours") && !b.containsKey("closedDays")) throw bad("Tidak ada perubahan jadwal.");
                if (b.containsKey("hours") && !HOURS.matcher(hours).matches()) throw bad("Format jam buka harus HH:mm\u2013HH:mm.");
                if (b.containsKey("closedDays")) {
                    if (!(b.get("closedDays") instanceof List<?> list)) throw bad("Hari libur tidak valid.");
                    TreeSet<Long> days = new TreeSet<>();
                    for (Object d : list) days.add(range(d, 0, 6, "Hari libur harus angka 0-6."));
                    put(t + "closedDays", new ArrayList<>(days));
                }
                if (b.containsKey("hours")) put("merchants/" + mid + "/hours", hours);
                return;
            }
            case "staff": {
                if (!role.equals("owner")) throw new Fail(403, "Hanya pemilik toko yang dapat mengubah staf.");
                if (b.containsKey("remove")) {
                    String id = str(b.get("remove"));
                    if (id.isEmpty() || node(t + "staff/" + id) == null) throw new Fail(404, "Staf tidak ditemukan.");
                    put(t + "staff/" + id, null);
                    return;
                }
                String email = str(b.get("email")).trim().toLowerCase(Locale.ROOT);
                if (!EMAIL.matcher(email).matches()) throw bad("Email staf tidak valid.");
                if (invited(mid, email)) throw new Fail(409, "Email ini sudah diundang.");
                put(t + "staff/" + pushId(), obj("email", email, "role", "staff", "invitedAt", now));
                return;
            }
            case "prep":
                put("merchants/" + mid + "/prepMinutes", range(b.get("prepMinutes"), 1, 180, "Waktu persiapan harus 1-180 menit."));
                return;
            case "stage": {
                orderOf(mid, orderId);
                long minutes = range(b.get("minutes"), 1, 180, "Estimasi siap harus 1-180 menit.");
                put("orders/" + orderId + "/readyEstimatedAt275", now + minutes * 60000);
                return;
            }
            case "substitution":
                orderOf(mid, orderId);
                put("orders/" + orderId + "/substitution275", obj("item", text(b.get("item"), 1, 120, "Nama item wajib diisi."),
                        "replacement", text(b.get("replacement"), 1, 120, "Item pengganti wajib diisi."),
                        "note", b.get("note") == null ? "" : text(b.get("note"), 0, 300, "Catatan maksimal 300 karakter."),
                        "status", "PENDING", "createdAt", now));
                return;
            case "qr":
                orderOf(mid, orderId); // the token itself is created (or reused) by the GET view
                return;
            case "catalog": {
                String path = "merchantMenus/" + mid + "/" + str(b.get("id"));
                Map<String, Object> menu = str(b.get("id")).isEmpty() ? null : map(node(path));
                if (menu == null || yes(menu.get("deleted"))) throw new Fail(404, "Menu tidak ditemukan.");
                if (!b.containsKey("soldOut") && !b.containsKey("price")) throw bad("Tidak ada perubahan menu.");
                if (b.containsKey("soldOut") && !(b.get("soldOut") instanceof Boolean)) throw bad("Status habis tidak valid.");
                if (b.containsKey("price")) put(path + "/price", range(b.get("price"), 0, 100_000_000, "Harga harus Rp0 sampai Rp100.000.000."));
                if (b.containsKey("soldOut")) put(path + "/soldOut", b.get("soldOut"));
                return;
            }
            case "promos": { // without id: a new promo; with id: an update of the given fields
                String id = str(b.get("id"));
                Map<String, Object> p = id.isEmpty() ? obj("active", true, "createdAt", now) : map(node(t + "promos/" + id));
                if (p == null) throw new Fail(404, "Promo tidak ditemukan.");
                p = new LinkedHashMap<>(p);
                for (String f : List.of("title", "percent", "active")) if (b.containsKey(f)) p.put(f, b.get(f));
                p.put("title", text(p.get("title"), 3, 60, "Judul promo harus 3-60 karakter."));
                p.put("percent", range(p.get("percent"), 1, 90, "Diskon promo harus 1-90%."));
                if (!(p.get("active") instanceof Boolean)) throw bad("Status promo tidak valid.");
                p.put("updatedAt", now);
                put(t + "promos/" + (id.isEmpty() ? pushId() : id), p);
                return;
            }
            case "reviewReply": {
                String id = str(b.get("id"));
                if (id.isEmpty() || map(node(t + "reviews/" + id)) == null) throw new Fail(404, "Ulasan tidak ditemukan.");
                put(t + "reviews/" + id + "/reply", text(b.get("reply"), 1, 500, "Balasan harus 1-500 karakter."));
                put(t + "reviews/" + id + "/repliedAt", now);
                return;
            }
            case "loyalty": {
                if (!b.containsKey("enabled") && !b.containsKey("pointsPerOrder")) throw bad("Tidak ada perubahan loyalitas.");
                if (b.containsKey("enabled") && !(b.get("enabled") instanceof Boolean)) throw bad("Status loyalitas tidak valid.");
                if (b.containsKey("pointsPerOrder"))
                    put(t + "loyalty/pointsPerOrder", range(b.get("pointsPerOrder"), 1, 100, "Poin per pesanan harus 1-100."));
                if (b.containsKey("enabled")) put(t + "loyalty/enabled", b.get("enabled"));
                return;
            }
            case "handover": {
                Map<String, Object> o = orderId.isEmpty() ? null : map(node("orders/" + orderId));
                if (o == null || !mid.equals(o.get("merchantUid")) || !ready(o)) throw bad("Pesanan belum siap diserahkan.");
                put("orders/" + orderId + "/handedOverAt275", now);
                return;
            }
            default: throw unsupported();
        }
    }

    static Map<String, Object> busy(String t) {
        Map<String, Object> b = map(node(t + "busy"));
        boolean on = b != null && yes(b.get("busy")) && num(b.get("until")) > now();
        return obj("busy", on, "until", on ? b.get("until") : null);
    }

    static Map<String, Object> analytics(Map<String, Map<String, Object>> orders) {
        LocalDate today = LocalDate.now(ZONE);
        List<Map<String, Object>> days = new ArrayList<>(), top = new ArrayList<>();
        Map<String, Long> sold = new HashMap<>();
        for (LocalDate d = today.minusDays(6); !d.isAfter(today); d = d.plusDays(1)) {
            long from = dayStart(d), to = dayStart(d.plusDays(1)), count = 0;
            double revenue = 0;
            for (Map<String, Object> o : orders.values()) {
                if (lng(o.get("createdAt")) < from || lng(o.get("createdAt")) >= to) continue;
                count++;
                if (completed(o)) revenue += food(o);
                if (!cancelled(o)) for (Map<String, Object> it : items(o)) sold.merge(str(it.get("name")), qty(it), Long::sum);
            }
            days.add(obj("date", d.toString(), "orders", count, "revenue", numOut(revenue)));
        }
        sold.entrySet().stream().filter(e -> !e.getKey().isEmpty())
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .limit(5).forEach(e -> top.add(obj("name", e.getKey(), "count", e.getValue())));
        return obj("days", days, "topMenus", top);
    }

    static List<Map<String, Object>> promos(String mid, boolean activeOnly) {
        List<Map<String, Object>> out = new ArrayList<>();
        kids(tp(mid) + "promos").forEach((id, p) -> {
            if (!activeOnly || yes(p.get("active")))
                out.add(obj("id", id, "title", p.get("title"), "percent", p.get("percent"), "active", yes(p.get("active"))));
        });
        return out;
    }

    static Map<String, Object> reviews(String mid) {
        List<Map<String, Object>> list = new ArrayList<>();
        double sum = 0;
        for (Map.Entry<String, Map<String, Object>> e : kids(tp(mid) + "reviews").entrySet()) {
            Map<String, Object> r = e.getValue();
            sum += num(r.get("rating"));
            list.add(obj("id", e.getKey(), "rating", r.get("rating"), "text", str(r.get("text")), "reply", str(r.get("reply")),
                    "customerName", str(r.get("customerName")), "createdAt", r.get("createdAt")));
        }
        newestFirst(list, "createdAt");
        return obj("average", list.isEmpty() ? 0 : numOut(Math.round(sum / list.size() * 10) / 10.0), "count", list.size(), "reviews", list);
    }

    /** Members are the customers of completed orders; points = orders x pointsPerOrder - claimed points. */
    static Map<String, Object> loyalty(String mid) {
        String t = tp(mid);
        long perOrder = node(t + "loyalty/pointsPerOrder") == null ? 10 : lng(node(t + "loyalty/pointsPerOrder"));
        Map<String, Map<String, Object>> members = new LinkedHashMap<>();
        for (Map<String, Object> o : ordersOf(mid).values()) {
            String uid = str(o.get("customerUid"));
            if (!completed(o) || uid.isEmpty()) continue;
            Map<String, Object> mb = members.computeIfAbsent(uid, k -> obj("customerUid", k, "name", "", "orders", 0L, "points", 0L));
            mb.put("orders", lng(mb.get("orders")) + 1);
            if (!customerName(o).isEmpty()) mb.put("name", customerName(o));
        }
        List<Map<String, Object>> list = new ArrayList<>(members.values());
        for (Map<String, Object> mb : list)
            mb.put("points", Math.max(0, lng(mb.get("orders")) * perOrder - lng(node(t + "loyalty/claims/" + mb.get("customerUid")))));
        list.sort((a, b) -> Long.compare(lng(b.get("points")), lng(a.get("points"))));
        return obj("enabled", yes(node(t + "loyalty/enabled")), "pointsPerOrder", perOrder, "members", list);
    }

    @SuppressWarnings("unchecked")
    static long points(String mid, String uid) {
        return ((List<Map<String, Object>>) loyalty(mid).get("members")).stream()
                .filter(m -> uid.equals(m.get("customerUid"))).mapToLong(m -> lng(m.get("points"))).findFirst().orElse(0);
    }

    // g) customer-facing store features
    static Object customer(Caller c, List<String> seg, String method, Map<String, Object> b) {
        String op = seg.size() == 2 ? seg.get(1) : "", mid = str(b.get("mid")), t = tp(mid);
        if (!Set.of("reviews", "rate", "promos", "loyalty", "loyaltyClaim").contains(op)) throw new Fail(404, "Fitur tidak ditemukan.");
        if (mid.isEmpty() || map(node("merchants/" + mid)) == null) throw new Fail(404, "Toko tidak ditemukan.");
        need(method, op.equals("rate") || op.equals("loyaltyClaim") ? "PATCH" : "GET");
        switch (op) {
            case "reviews": return reviews(mid);
            case "promos": return obj("promos", promos(mid, true));
            case "loyalty": return obj("points", points(mid, c.uid()));
            case "loyaltyClaim": {
                if (!yes(node(t + "loyalty/enabled"))) throw bad("Program loyalitas toko ini belum aktif.");
                long want = range(b.get("points"), 1, Long.MAX_VALUE, "Jumlah poin tidak valid."), have = points(mid, c.uid());
                if (want > have) throw bad("Poin tidak cukup.");
                put(t + "loyalty/claims/" + c.uid(), lng(node(t + "loyalty/claims/" + c.uid())) + want);
                return obj("points", have - want, "claimed", want);
            }
            default: { // rate
                String oid = str(b.get("orderId"));
                Map<String, Object> o = oid.isEmpty() ? null : map(node("orders/" + oid));
                if (o == null || !mid.equals(o.get("merchantUid"))) throw new Fail(404, "Pesanan tidak ditemukan.");
                if (!c.admin() && !c.uid().equals(o.get("customerUid"))) throw new Fail(403, "Pesanan ini bukan milik Anda.");
                if (!completed(o)) throw bad("Ulasan hanya untuk pesanan yang sudah selesai.");
                long rating = range(b.get("rating"), 1, 5, "Rating harus 1-5.");
                String text = b.get("text") == null ? "" : text(b.get("text"), 0, 500, "Ulasan maksimal 500 karakter.");
                if (kids(t + "reviews").values().stream().anyMatch(r -> oid.equals(r.get("orderId"))))
                    throw new Fail(409, "Pesanan ini sudah diulas.");
                put(t + "reviews/" + pushId(), obj("orderId", oid, "customerUid", o.get("customerUid"), "rating", rating,
                        "text", text, "customerName", customerName(o), "createdAt", now()));
                return reviews(mid);
            }
        }
    }

    // ================================================================ JSON

    /** Minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Long or Double. */
    static final class Json {
        static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
        final String s;
        int i;
        Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            try {
                Object v = p.value();
                p.ws();
                if (p.i != text.length()) throw p.error();
                return v;
            } catch (IndexOutOfBoundsException e) { throw p.error(); }
        }

        IllegalArgumentException error() { return new IllegalArgumentException("JSON rusak di posisi " + i); }

        void ws() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }

        boolean eat(char c) { // skips whitespace, then consumes c if it comes next
            ws();
            if (i >= s.length() || s.charAt(i) != c) return false;
            i++;
            return true;
        }

        Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (!eat('}')) do {
                    if (!eat('"')) throw error();
                    String key = string();
                    if (!eat(':')) throw error();
                    m.put(key, value());
                } while (eat(','));
                if (!m.isEmpty() && !eat('}')) throw error();
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (!eat(']')) do l.add(value()); while (eat(','));
                if (!l.isEmpty() && !eat(']')) throw error();
                return l;
            }
            if (eat('"')) return string();
            for (String word : new String[] {"true", "false", "null"})
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : word.equals("true"); }
            Matcher m = NUMBER.matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw error();
            i = m.end();
            boolean integer = m.group(2) == null && m.group(3) == null && m.group().length() < 19;
            return integer ? (Object) Long.parseLong(m.group()) : (Object) Double.parseDouble(m.group());
        }

        String string() { // the opening quote is already consumed
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                int k = "\"\\/bfnrt".indexOf(e);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else if (k >= 0) b.append("\"\\/\b\f\n\r\t".charAt(k));
                else throw error();
            }
            return b.toString();
        }

        static String write(Object v) { StringBuilder b = new StringBuilder(); write(v, b, false); return b.toString(); }

        /** Keys sorted: the form hashed for ETags. */
        static String canonical(Object v) { StringBuilder b = new StringBuilder(); write(v, b, true); return b.toString(); }

        static String number(Number n) {
            if (!(n instanceof Double || n instanceof Float)) return n.toString();
            double d = n.doubleValue();
            if (!Double.isFinite(d)) return "null";
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
        }

        static void write(Object v, StringBuilder b, boolean sorted) {
            if (v == null || v instanceof Boolean) b.append(v);
            else if (v instanceof Number n) b.append(number(n));
            else if (v instanceof Map<?, ?> m) {
                List<String> keys = new ArrayList<>();
                m.keySet().forEach(k -> keys.add(String.valueOf(k)));
                if (sorted) Collections.sort(keys);
                b.append('{');
                for (int k = 0; k < keys.size(); k++) {
                    quote(keys.get(k), k > 0 ? b.append(',') : b);
                    write(m.get(keys.get(k)), b.append(':'), sorted);
                }
                b.append('}');
            } else if (v instanceof Collection<?> l) {
                b.append('[');
                int k = 0;
                for (Object x : l) write(x, k++ > 0 ? b.append(',') : b, sorted);
                b.append(']');
            } else quote(String.valueOf(v), b);
        }

        static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
