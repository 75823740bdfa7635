// Stand-in for the app's messaging server (the real one cannot be had here). Written from the app's
// client code: HTTP plumbing, Bearer <deviceId>.<secret> credentials, routing and the /v2/changes
// long poll. State lives in memory only. Listens on 127.0.0.1 alone, over https with its own certificate (Tls).
package com.welrilio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    static final Pattern DEVICE_ID = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
    static final Pattern SECRET = Pattern.compile("[A-Za-z0-9_-]{43}");
    static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final long POLL_MILLIS = 25_000;
    static final SecureRandom RANDOM = new SecureRandom();

    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String code) { super(code, null, false, false); this.status = status; }
    }

    static final class Device {
        final String id;
        String secret, name, avatar, role, number, moodId, pushToken, recoveryHash, recoveryOp;
        boolean canInvite, revoked, discoverable = true;
        long moodUntil, recoveryRevision, lastSeen, mark;
        JSONObject recoveryReply;
        final Set<String> blocks = new LinkedHashSet<>();
        final Map<String, Boolean> sessions = new HashMap<>();
        final Map<String, JSONObject> ops = new HashMap<>();
        final List<JSONObject> rosters = new ArrayList<>(); // signed browser-link rosters of this account, oldest first
        final Map<String, JSONObject> keyPackages = new HashMap<>(); // uploaded browser-link key packages by id
        Device(String id) { this.id = id; }
    }

    static final class Invite {
        final String creator; final boolean canInvite; final long expires; boolean used;
        Invite(String creator, boolean canInvite, long expires) { this.creator = creator; this.canInvite = canInvite; this.expires = expires; }
    }

    static final class Req {
        String method, path, auth;
        String[] args;
        final Map<String, String> query = new HashMap<>();
        byte[] body;
        JSONObject json() throws JSONException {
            return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Invite> invites = new HashMap<>();
    final Map<String, String[]> migrationCodes = new HashMap<>(); // code -> {deviceId, expiry, secret used}
    final Map<String, JSONObject> bridges = new HashMap<>(); // "chatId|accountId" -> that account's signed bridge for the chat
    final Accounts accounts = new Accounts(this);
    final Chats chats = new Chats(this);
    final Keys keys = new Keys(this);
    final Calls calls = new Calls(this);
    final Nearby nearby = new Nearby(this);
    final Touch touch = new Touch(this);
    final Assist.Listening listening = new Assist.Listening();
    final Browser browser = new Browser(this);
    final Legacy legacy = new Legacy(this);
    /** The social protocol /v1/capabilities offers (-Dstub.server.socialProtocol, default 1); 0 leaves the app's social mode off. */
    public volatile int socialProtocol = Integer.getInteger("stub.server.socialProtocol", 1);
    long sequence, changes;
    boolean stopped;
    /** A reusable invite an operator hands out; each device that redeems it becomes a node owner. */
    public final String bootstrapInvite;
    public final String url;
    /** The certificate it serves (its host trusts it), that certificate as a PEM file, and TLS with its key. */
    public final X509Certificate certificate;
    public final java.nio.file.Path certificateFile;
    public final SSLContext tls;
    private final HttpServer http;
    private final ExecutorService pool;

    private StubServer(int port, String invite) throws IOException {
        bootstrapInvite = invite.trim().toUpperCase();
        Tls identity = Tls.get();
        certificate = identity.certificate;
        certificateFile = identity.pem;
        tls = identity.context;
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = https;
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        url = "https://127.0.0.1:" + http.getAddress().getPort();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port, System.getProperty("stub.server.invite", "WELCOME1"));
    }

    public static StubServer start() throws IOException { return start(Integer.getInteger("stub.server.port", 0)); }

    public void stop() {
        synchronized (this) { stopped = true; notifyAll(); }
        http.stop(0);
        pool.shutdownNow();
    }

    /** A one-time invite, as an owner would create with POST /v1/invites. */
    public synchronized String createInvite(boolean canInvite) { return accounts.newInvite(null, canInvite); }

    /** A one-time 12-character code that moves deviceId onto a new credential (operator side). */
    public synchronized String migrationCode(String deviceId) {
        if (!devices.containsKey(deviceId.toLowerCase())) throw new IllegalArgumentException("unknown device");
        String code = code(12);
        migrationCodes.put(code, new String[]{deviceId.toLowerCase(), Long.toString(now() + 15 * 60_000L), null});
        return code;
    }

    /** A browser labelled label opens a pairing; returns the QR text it shows for a phone to scan. */
    public synchronized String openBrowserPairing(String label) throws Exception { return browser.open(label); }

    /** The browser that showed pairingCode, once linked, asks for the history of chatId; returns the QR text it shows. */
    public synchronized String askBrowserHistory(String pairingCode, String chatId) throws Exception { return browser.askHistory(pairingCode, chatId); }

    public static void main(String[] args) throws Exception {
        StubServer server = start();
        System.out.println(server.url);
        System.out.println("invite " + server.bootstrapInvite);
        System.out.println("certificate " + server.certificateFile);
        String browser = System.getProperty("stub.server.browser");
        if (browser != null) System.out.println("browser pairing " + server.openBrowserPairing(browser));
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req q = new Req();
            q.method = exchange.getRequestMethod();
            q.path = exchange.getRequestURI().getPath();
            q.auth = exchange.getRequestHeaders().getFirst("Authorization");
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) q.query.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
            q.body = exchange.getRequestBody().readNBytes(Chats.MEDIA_LIMIT + 1);
            Object result;
            synchronized (this) { result = route(q); }
            if (result instanceof byte[]) { out = (byte[]) result; type = "application/octet-stream"; }
            else out = result.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            // {"error": code}: the code of a refusal, else a malformed request, else a fault here.
            Fail fail = error instanceof Fail ? (Fail) error : error instanceof JSONException || error instanceof RuntimeException
                ? fail(400, "invalid_request") : fail(500, "internal_error");
            status = fail.status;
            out = ("{\"error\":\"" + fail.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream body = exchange.getResponseBody()) { body.write(out); }
    }

    /** True when q is "METHOD /path" (each "*" segment goes to q.args). */
    static boolean is(Req q, String route) {
        int space = route.indexOf(' ');
        String[] want = route.substring(space + 1).split("/"), have = q.path.split("/");
        if (!q.method.equals(route.substring(0, space)) || want.length != have.length) return false;
        List<String> args = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) args.add(have[i]);
            else if (!want[i].equals(have[i])) return false;
        }
        q.args = args.toArray(new String[0]);
        return true;
    }

    private Object route(Req q) throws Exception {
        if (is(q, "GET /v1/capabilities")) return o("socialProtocol", socialProtocol, "directEncryption", 1,
            "messageDeletes", 1, "messageEdits", 1, "groupEncryption", 1, "groupEncryptionTransitions", 1,
            "encryptedMedia", 1, "shumNumber", 1, "audioCalls", 2, "callRestarts", 1,
            "nearbySealedMailbox", 2);
        boolean v2 = q.path.startsWith("/v2/");
        if (is(q, "POST /v1/invites/redeem") || is(q, "POST /v2/invites/redeem")) return accounts.redeem(q.json(), v2);
        if (is(q, "POST /v1/device-credentials/migrate") || is(q, "POST /v2/device-credentials/migrate")) return accounts.migrate(q.json(), v2);
        if (is(q, "GET /v2/shum-number/recovery-capabilities")) return o("recovery", 1, "codeFormat", "SHUM1");
        if (is(q, "POST /v2/shum-number/recover")) return accounts.recover(q.json());
        Device me = authenticate(q.auth);
        if (is(q, "GET /v2/changes")) return awaitChanges(me, q.query.getOrDefault("cursor", ""));
        if (is(q, "GET /v1/me")) return accounts.me(me);
        Object legacyAnswer = legacy.route(q, me);
        if (legacyAnswer != null) return legacyAnswer;
        if (is(q, "GET /v2/me")) return o("participant", o("deviceId", me.id, "displayName", me.name, "avatarId", me.avatar));
        if (is(q, "POST /v1/invites")) return accounts.createInvite(me, q.json());
        if (is(q, "PUT /v2/me/mood")) return accounts.mood(me, q.json());
        if (is(q, "PUT /v1/participants/*/*") && q.args[1].matches("name|avatar")) return accounts.profile(me, q.args[0], q.args[1], q.json());
        if (is(q, "DELETE /v1/participants/*")) return accounts.revoke(me, q.args[0]);
        if (is(q, "PUT /v1/devices/push-token")) return accounts.pushToken(me, q.json());
        if (is(q, "POST /v2/presence")) return accounts.presence(me, q.json());
        if (is(q, "GET /v2/presence/*")) return accounts.presenceOf(me, q.args[0]);
        if (is(q, "GET /v2/me/shum-number")) return accounts.ownNumber(me);
        if (is(q, "POST /v2/shum-number/search")) return accounts.search(me, q.json());
        if (is(q, "GET /v2/me/shum-number/blocks")) return accounts.blocks(me);
        if (is(q, "PUT /v2/me/shum-number/blocks")) return accounts.block(me, q.json());
        if (is(q, "PUT /v2/me/shum-number/privacy")) return accounts.privacy(me, q.json());
        if (is(q, "POST /v2/shum-number/requests")) return chats.operation(me, q.json());
        if (is(q, "GET /v2/me/shum-number/recovery")) return o("revision", me.recoveryRevision, "enabled", me.recoveryRevision > 0);
        if (is(q, "PUT /v2/me/shum-number/recovery")) return accounts.setUpRecovery(me, q.json());
        if (is(q, "GET /v2/me/text-style")) return Assist.textStyles();
        if (is(q, "POST /v2/me/text-style")) return Assist.rewrite(q.json());
        if (is(q, "POST /v2/me/music-discovery")) return Assist.music(q.json(), listening);
        if (is(q, "GET /v2/contacts")) return o("contacts", chats.contacts(me));
        if (is(q, "GET /v2/conversations")) return o("conversations", chats.conversations(me));
        if (is(q, "POST /v2/social/operations")) return chats.operation(me, q.json());
        if (is(q, "GET /v2/groups/*/members")) return chats.members(me, q.args[0]);
        if (is(q, "GET /v2/groups/*/events")) return chats.events(me, q.args[0], q.query);
        if (is(q, "POST /v2/*/*/messages")) return chats.post(me, q.args[0], q.args[1], q.json());
        if (is(q, "GET /v2/*/*/messages")) return chats.page(me, q.args[0], q.args[1], q.query);
        if (is(q, "GET /v2/*/*/outgoing/*")) return chats.outgoing(me, q.args[0], q.args[1], q.args[2]);
        if (is(q, "GET /v2/*/*/encryption")) return keys.handle(me, q.args[0], q.args[1], null, q.query.get("contextId"));
        if (is(q, "POST /v2/*/*/encryption")) return keys.handle(me, q.args[0], q.args[1], q.json(), null);
        if (q.path.startsWith("/v2/calls") || is(q, "POST /v2/direct/*/calls")) return calls.route(q, me);
        if (q.path.startsWith("/v2/nearby-relay/sealed/")) return nearby.route(q, me);
        if (q.path.startsWith("/v2/touch") || is(q, "POST /v2/direct/*/touch")) return touch.route(q, me);
        if (is(q, "PUT /v2/media/*")) return chats.putMedia(me, q.args[0], q.query, q.body);
        if (is(q, "GET /v2/media/*")) return chats.getMedia(me, q.args[0]);
        if (is(q, "POST /v2/media/*/received")) return chats.mediaReceived(me, q.args[0]);
        if (is(q, "DELETE /v2/media/*")) return chats.deleteMedia(me, q.args[0]);
        // Browser links: the account's signed rosters, key packages and chat bridges are kept; browsers pair, are listed,
        // ask for history and are revoked in Browser. No browser here sets up a device context, request or self-chat note.
        if (is(q, "POST /v3/link/rosters")) { me.rosters.add(q.json().getJSONObject("signedRoster")); return o(); }
        if (is(q, "GET /v3/link/rosters")) {
            JSONArray after = new JSONArray();
            for (JSONObject r : me.rosters) if (r.getJSONObject("body").getLong("generation") > Long.parseLong(q.query.getOrDefault("after", "0"))) after.put(r);
            return o("rosters", after);
        }
        if (q.path.matches("/v3/link/(pairings|history|devices)(/.*)?|/v3/link/rosters/cancel-approval")) return browser.route(q, me);
        if (is(q, "POST /v3/link/key-packages")) return keyPackages(me, q.json().getJSONArray("packages"));
        if (is(q, "GET /v3/link/contexts") || is(q, "GET /v3/link/contexts/backlog")) return o("contexts", new JSONArray(), "nextAfter", JSONObject.NULL);
        if (is(q, "GET /v3/link/contact-requests") || is(q, "GET /v3/link/group-requests")) return o("requests", new JSONArray());
        if (is(q, "GET /v3/link/notes")) throw fail(404, "notes_not_found");
        if (is(q, "POST /v3/link/*/*/bridge") && q.args[0].matches("direct|groups")) {
            JSONObject bridge = q.json().getJSONObject("bridge"), body = bridge.getJSONObject("body");
            chats.conversation(me, q.args[0], q.args[1]);
            if (!me.id.equals(body.getString("accountId")) || !q.args[1].equals(body.getString("conversationId"))) throw fail(400, "invalid_bridge");
            bridges.put(q.args[1] + "|" + me.id, bridge);
            return o();
        }
        if (is(q, "GET /v3/link/direct/*/devices")) {
            Chats.Conv c = chats.conversation(me, "direct", q.args[0]);
            return bridged(c.id, me.id.equals(c.a) ? c.b : c.a, q.query);
        }
        if (is(q, "GET /v3/link/groups/*/members/*/devices")) { chats.conversation(me, "groups", q.args[0]); return bridged(q.args[0], q.args[1], q.query); }
        throw fail(404, "not_found");
    }

    /** Keeps the device's key packages for a browser to claim (expired ones are dropped); every uploaded one is accepted. */
    private JSONObject keyPackages(Device me, JSONArray packages) throws Exception {
        me.keyPackages.values().removeIf(p -> p.optLong("expiresAt") <= now());
        JSONArray accepted = new JSONArray();
        for (int i = 0; i < packages.length(); i++) {
            JSONObject p = packages.getJSONObject(i);
            Base64.getDecoder().decode(p.getString("keyPackage"));
            me.keyPackages.put(p.getString("id"), p);
            accepted.put(p.getString("id"));
        }
        return o("accepted", accepted);
    }

    /** An account's bridge for a chat and its rosters after the caller's checkpoint (from the bridged one when it has none). */
    private JSONObject bridged(String chat, String account, Map<String, String> query) throws Exception {
        JSONObject bridge = bridges.get(chat + "|" + account);
        JSONArray rosters = new JSONArray();
        if (bridge == null) return o("bridge", JSONObject.NULL, "rosters", rosters, "hasMore", false);
        long after = Long.parseLong(query.getOrDefault("after", "0"));
        if (after == 0) after = bridge.getJSONObject("body").getLong("generation") - 1;
        boolean more = false;
        for (JSONObject r : devices.get(account).rosters)
            if (r.getJSONObject("body").getLong("generation") > after) { if (rosters.length() < 64) rosters.put(r); else more = true; }
        return o("bridge", bridge, "rosters", rosters, "hasMore", more);
    }

    Device authenticate(String header) {
        if (header == null || !header.startsWith("Bearer ")) throw fail(401, "unauthorized");
        String token = header.substring(7);
        int dot = token.indexOf('.');
        Device device = dot < 0 ? null : devices.get(token.substring(0, dot).toLowerCase());
        if (device == null || !MessageDigest.isEqual(device.secret.getBytes(StandardCharsets.UTF_8),
            token.substring(dot + 1).getBytes(StandardCharsets.UTF_8))) throw fail(401, "unauthorized");
        if (device.revoked) throw fail(403, "device_revoked");
        return device;
    }

    /** Holds the request (inside the monitor, which wait releases) until a change reaches this device. */
    private JSONObject awaitChanges(Device me, String cursor) throws Exception {
        long seen;
        try { seen = Long.parseLong(cursor); } catch (NumberFormatException error) { seen = -1; }
        long deadline = now() + POLL_MILLIS;
        while (me.mark == seen && !stopped && now() < deadline) wait(Math.max(1, deadline - now()));
        if (me.revoked) throw fail(403, "device_revoked");
        return o("cursor", Long.toString(me.mark));
    }

    /** Records a change for these devices and wakes their long polls. */
    void touch(Iterable<String> ids) {
        changes++;
        for (String id : ids) { Device d = devices.get(id); if (d != null) d.mark = changes; }
        notifyAll();
    }

    void touch(String... ids) { touch(List.of(ids)); }

    void touchAll() { touch(devices.keySet()); }

    JSONObject participant(Device d) throws JSONException {
        JSONObject json = o("deviceId", d.id, "displayName", d.name, "role", d.role, "canInvite", d.canInvite,
            "avatarId", d.avatar, "active", !d.revoked);
        if (d.moodId != null && d.moodUntil > now()) json.put("mood", o("id", d.moodId, "expiresAt", iso(d.moodUntil)));
        return json;
    }

    static Fail fail(int status, String code) { return new Fail(status, code); }

    /** A JSON object from key/value pairs; null values are left out. */
    static JSONObject o(Object... pairs) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) if (pairs[i + 1] != null) json.put((String) pairs[i], pairs[i + 1]);
        return json;
    }

    /** The string at key, or null when it is absent, JSON null or not a string. */
    static String str(JSONObject json, String key) {
        Object value = json.opt(key);
        return value instanceof String ? (String) value : null;
    }

    static JSONArray array(Iterable<?> values) { JSONArray array = new JSONArray(); for (Object v : values) array.put(v); return array; }

    static long now() { return System.currentTimeMillis(); }

    static String iso(long millis) { return Instant.ofEpochMilli(millis).toString(); }

    static String uuid() { return UUID.randomUUID().toString(); }

    static String code(int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length())));
        return out.toString();
    }

    static String newSecret() { byte[] raw = new byte[32]; RANDOM.nextBytes(raw); return Base64.getUrlEncoder().withoutPadding().encodeToString(raw); }

    static String sha256Hex(String text) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", b & 255));
        return out.toString();
    }
}
