// Stand-in for the app's messaging server and, plainly, for its web client (the browser), which can't
// be had here: a browser opens a pairing (a fresh device key and a pairing secret, shown to the phone
// as a QR text), the account's phone reviews and approves it with a signed roster, and the server then
// lists the browser among the account's linked devices until the phone revokes it. A linked browser may
// ask for one contact chat's history, which the phone seals and uploads here. Written from the app's
// client code (network/BrowserLinkClient, BrowserLinkController, BrowserLinkQr, BrowserHistoryArchive).
package com.welrilio.stubserver;

import static com.welrilio.stubserver.StubServer.fail;
import static com.welrilio.stubserver.StubServer.now;
import static com.welrilio.stubserver.StubServer.o;

import com.welrilio.stubserver.StubServer.Device;
import com.welrilio.stubserver.StubServer.Req;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class Browser {
    /** The web client's origin, as the app's settings screen expects it. */
    static final String ORIGIN = "https://web.messenger.example";
    static final long PAIRING_MILLIS = 5 * 60_000L;

    /** A browser's pairing and, once a phone approves it, that browser as the account's linked device. */
    static final class Pairing {
        final String id = StubServer.uuid(), deviceId = StubServer.uuid(), secret = StubServer.newSecret(), label;
        final String identityKey, credentialHash;
        final long expires = now() + PAIRING_MILLIS;
        String owner, approval;
        long linkedAt;
        boolean revoked;
        Pairing(String label, String identityKey, String credentialHash) { this.label = label; this.identityKey = identityKey; this.credentialHash = credentialHash; }
        String code() { return ORIGIN + "#" + id + "." + secret; }
    }

    private final StubServer s;
    final Map<String, Pairing> pairings = new HashMap<>(); // by request id
    final Map<String, JSONObject> histories = new HashMap<>(); // history requests by id
    final Map<String, byte[]> payloads = new HashMap<>(); // sealed history packets the phones uploaded, by request id

    Browser(StubServer s) { this.s = s; }

    /** A browser opens a pairing: a fresh identity key and credential; returns the QR text it shows. */
    String open(String label) throws Exception {
        byte[] encoded = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded();
        String key = b64(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
        Pairing p = new Pairing(label, key, hex(StubServer.newSecret().getBytes()));
        pairings.put(p.id, p);
        return p.code();
    }

    /** The browser that showed pairing code asks its phone for the history of chat; returns the QR text it shows. */
    String askHistory(String code, String chat) throws Exception {
        Pairing p = pairings.get(code.substring(ORIGIN.length() + 1, code.lastIndexOf('.')));
        if (p == null || p.owner == null || p.revoked) throw new IllegalArgumentException("browser not linked");
        Chats.Conv c = s.chats.conversation(s.devices.get(p.owner), "direct", chat);
        if (c.direct == null || !c.direct.optBoolean("ready")) throw new IllegalArgumentException("chat not protected");
        boolean initiator = c.direct.getString("initiator").equals(p.owner);
        JSONObject pin = o("server", s.url, "conversationId", c.id, "contextId", c.direct.getString("contextId"),
            "contactRevision", c.direct.getLong("contactRevision"), "accountId", c.direct.getString(initiator ? "responder" : "initiator"),
            "conversationKey", b64(Base64.getDecoder().decode(c.direct.getString(initiator ? "responderKey" : "initiatorKey"))));
        String id = StubServer.uuid(), secret = StubServer.newSecret();
        histories.put(id, o("id", id, "server", s.url, "ownerId", p.owner, "deviceId", p.deviceId, "deviceKey", p.identityKey,
            "from", 0, "to", now(), "expiresAt", now() + PAIRING_MILLIS, "pin", pin));
        return ORIGIN + "#" + id + "." + secret;
    }

    Object route(Req q, Device me) throws Exception {
        if (StubServer.is(q, "POST /v3/link/pairings/*/review")) {
            Pairing p = pairing(q.args[0], q.json());
            if (p.owner != null) throw fail(404, "pairing_not_found");
            return o("origin", ORIGIN, "id", p.id, "commitment", commitment(p), "deviceId", p.deviceId, "identityKey", p.identityKey,
                "credentialHash", p.credentialHash, "label", p.label, "expiresAt", p.expires);
        }
        if (StubServer.is(q, "POST /v3/link/pairings/*/approve")) {
            JSONObject body = q.json();
            Pairing p = pairing(q.args[0], body);
            if (p.owner != null && !p.owner.equals(me.id)) throw fail(404, "pairing_not_found");
            JSONObject signed = body.getJSONObject("signedRoster");
            JSONArray listed = signed.getJSONObject("body").getJSONArray("devices");
            boolean admitted = false;
            for (int i = 0; i < listed.length(); i++) {
                JSONObject d = listed.getJSONObject(i);
                admitted |= d.getString("id").equals(p.deviceId) && d.getString("key").equals(p.identityKey) && d.getString("kind").equals("browser");
            }
            if (!admitted) throw fail(409, "pairing_device_missing");
            append(me, signed);
            p.owner = me.id;
            p.approval = body.getString("approvalEnvelope");
            p.linkedAt = now();
            return o();
        }
        if (StubServer.is(q, "POST /v3/link/rosters/cancel-approval") || StubServer.is(q, "POST /v3/link/devices/*/revoke")) {
            JSONObject body = q.json();
            String device = q.args.length > 0 ? q.args[0] : body.getString("deviceId");
            append(me, body.getJSONObject("signedRoster"));
            for (Pairing p : pairings.values()) if (p.deviceId.equals(device) && me.id.equals(p.owner)) p.revoked = true;
            return o();
        }
        if (StubServer.is(q, "GET /v3/link/devices")) {
            JSONArray devices = new JSONArray();
            for (Pairing p : pairings.values())
                if (me.id.equals(p.owner) && !p.revoked) devices.put(o("deviceId", p.deviceId, "ownerId", p.owner,
                    "identityKey", p.identityKey, "label", p.label, "createdAt", p.linkedAt));
            return o("devices", devices);
        }
        if (StubServer.is(q, "GET /v3/link/history/*")) return o("request", history(me, q.args[0]));
        if (StubServer.is(q, "PUT /v3/link/history/*/payload")) {
            history(me, q.args[0]);
            payloads.put(q.args[0], q.body);
            return o("sha256", hex(q.body), "size", q.body.length);
        }
        throw fail(404, "not_found");
    }

    /** An open pairing whose commitment (the hash of its secret) the request names; else not found. */
    private Pairing pairing(String id, JSONObject body) throws Exception {
        Pairing p = pairings.get(id);
        if (p == null || p.revoked || p.expires <= now() || !commitment(p).equals(body.optString("commitment"))) throw fail(404, "pairing_not_found");
        return p;
    }

    /** A live history request of this account from a browser still linked to it. */
    private JSONObject history(Device me, String id) throws Exception {
        JSONObject request = histories.get(id);
        if (request == null || !request.getString("ownerId").equals(me.id) || request.getLong("expiresAt") <= now()) throw fail(404, "history_request_not_found");
        for (Pairing p : pairings.values()) if (p.deviceId.equals(request.getString("deviceId")) && !p.revoked) return request;
        throw fail(404, "history_request_not_found");
    }

    /** Keeps the account's next signed roster: one of its own, later than the last one kept. */
    private void append(Device me, JSONObject signed) throws Exception {
        JSONObject body = signed.getJSONObject("body");
        long last = me.rosters.isEmpty() ? 0 : me.rosters.get(me.rosters.size() - 1).getJSONObject("body").getLong("generation");
        if (!me.id.equals(body.getString("accountId")) || body.getLong("generation") <= last) throw fail(409, "roster_conflict");
        me.rosters.add(signed);
    }

    private static String commitment(Pairing p) throws Exception { return hex(Base64.getUrlDecoder().decode(p.secret)); }

    private static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

    private static String hex(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b & 255));
        return out.toString();
    }
}
