// Stand-in for the messaging server's sealed nearby relay (the real one cannot be had here),
// written from the app's SealedCredentials, SealedCredentialEnrollment and SealedMailbox: it
// certifies helper keys and relay permits with its own EC key, and keeps a mailbox of sealed
// parcels for the recipients of the permits' direct chats. Tokens are ".<body>.<signature>" in
// standard base64, bodies newline-joined as the app's permit and helper classes build them.
package com.welrilio.stubserver;

import static com.welrilio.stubserver.StubServer.fail;
import static com.welrilio.stubserver.StubServer.now;
import static com.welrilio.stubserver.StubServer.o;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

final class Nearby {
    static final long LIFETIME = 86_400_000L;
    private final StubServer s;
    private final KeyPair issuer;
    private final String authority, issuerKey;
    /** permit id -> {owner, recipient, chat, context, revision} */
    private final Map<String, String[]> permits = new TreeMap<>();
    /** permit id -> stored parcel (base64), receipt (base64) or cancelled marker */
    private final Map<String, String> parcels = new TreeMap<>(), receipts = new TreeMap<>();
    private final Map<String, Boolean> cancelled = new TreeMap<>();

    Nearby(StubServer s) {
        this.s = s;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            issuer = generator.generateKeyPair();
            issuerKey = Base64.getEncoder().encodeToString(issuer.getPublic().getEncoded());
            authority = StubServer.sha256Hex(issuerKey);
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    Object route(StubServer.Req q, StubServer.Device me) throws Exception {
        if (StubServer.is(q, "GET /v2/nearby-relay/sealed/authority"))
            return o("version", 2, "authority", authority, "publicKey", issuerKey, "serverTime", now());
        if (StubServer.is(q, "POST /v2/nearby-relay/sealed/identity")) return identity(me, q.json());
        if (StubServer.is(q, "POST /v2/nearby-relay/sealed/permits")) return permits(me, q.json());
        if (StubServer.is(q, "POST /v2/nearby-relay/sealed/revoke")) { q.json().getString("operation"); return o("state", "revoked"); }
        if (StubServer.is(q, "POST /v2/nearby-relay/sealed/mailbox/transfer")) return transfer(q.json());
        if (StubServer.is(q, "POST /v2/nearby-relay/sealed/mailbox/inbox")) return inbox(me, q.json().getString("after"));
        if (StubServer.is(q, "POST /v2/nearby-relay/sealed/mailbox/receipt")) return receipt(me, q.json());
        if (StubServer.is(q, "POST /v2/nearby-relay/sealed/mailbox/cancel")) return cancel(q.json());
        throw fail(404, "not_found");
    }

    /** Certifies a helper key after checking the key signed its enrollment. */
    private JSONObject identity(StubServer.Device me, JSONObject body) throws Exception {
        String key = body.getString("publicKey");
        verify(key, join("shumim-sealed-helper-enroll-v2", authority, me.id, body.getString("operation"),
            body.getLong("created"), key), body.getString("signature"));
        long issued = now();
        String token = token(join("shumim-sealed-helper-v2", authority, StubServer.sha256Hex(StubServer.uuid()), issued, issued + LIFETIME, key));
        return o("identity", token);
    }

    /** Issues one permit per key pair of a direct chat, after each key proved possession. */
    private JSONObject permits(StubServer.Device me, JSONObject body) throws Exception {
        String chat = body.getString("chat"), context = body.getString("context"), operation = body.getString("operation");
        Chats.Conv c = s.chats.conversation(me, "direct", chat);
        JSONArray keys = body.getJSONArray("keys");
        if (keys.length() < 1 || keys.length() > 8) throw fail(400, "invalid_request");
        List<Object> fields = new ArrayList<>(List.of("shumim-sealed-batch-enroll-v2", authority, me.id, operation,
            body.getLong("created"), chat, context, keys.length()));
        for (int i = 0; i < keys.length(); i++) {
            fields.add(keys.getJSONObject(i).getString("sourceKey"));
            fields.add(keys.getJSONObject(i).getString("receiptKey"));
        }
        String binding = sha256(join(fields.toArray()));
        JSONArray issued = new JSONArray();
        long now = now();
        for (int i = 0; i < keys.length(); i++) {
            JSONObject pair = keys.getJSONObject(i);
            verify(pair.getString("sourceKey"), join("shumim-sealed-key-possession-v2", binding, i, "source"), pair.getString("sourceProof"));
            verify(pair.getString("receiptKey"), join("shumim-sealed-key-possession-v2", binding, i, "receipt"), pair.getString("receiptProof"));
            String id = StubServer.sha256Hex(StubServer.uuid());
            permits.put(id, new String[]{me.id, me.id.equals(c.a) ? c.b : c.a, chat, context, Long.toString(c.revision)});
            issued.put(token(join("shumim-sealed-relay-permit-v2", authority, id, now, now + LIFETIME, 4,
                pair.getString("sourceKey"), pair.getString("receiptKey"))));
        }
        return o("permits", issued);
    }

    private JSONObject transfer(JSONObject body) throws Exception {
        String parcel = body.getString("parcel");
        String permit = permitOf(Base64.getDecoder().decode(parcel), 0x534D5032);
        if (cancelled.containsKey(permit)) return o("state", "cancelled");
        if (receipts.containsKey(permit)) return o("state", "receipt", "receipt", receipts.get(permit));
        parcels.putIfAbsent(permit, parcel);
        s.touch(permits.get(permit)[1]);
        return o("state", "stored");
    }

    /** Up to eight parcels for this device, in permit order after the cursor. */
    private JSONObject inbox(StubServer.Device me, String after) throws Exception {
        JSONArray items = new JSONArray();
        String last = null;
        for (Map.Entry<String, String> entry : parcels.entrySet()) {
            String[] permit = permits.get(entry.getKey());
            if (entry.getKey().compareTo(after) <= 0 || !permit[1].equals(me.id) || receipts.containsKey(entry.getKey())
                || cancelled.containsKey(entry.getKey())) continue;
            if (items.length() == 8) break;
            items.put(o("permit", entry.getKey(), "chat", permit[2], "context", permit[3],
                "revision", Long.parseLong(permit[4]), "parcel", entry.getValue()));
            last = entry.getKey();
        }
        return new JSONObject().put("items", items).put("next", last == null ? JSONObject.NULL : last);
    }

    private JSONObject receipt(StubServer.Device me, JSONObject body) throws Exception {
        String permit = body.getString("permit");
        String[] known = permits.get(permit);
        if (known == null || !known[1].equals(me.id) || !parcels.containsKey(permit)) throw fail(404, "parcel_not_found");
        receipts.putIfAbsent(permit, body.getString("receipt"));
        s.touch(known[0]);
        return o("state", "stored");
    }

    private JSONObject cancel(JSONObject body) throws Exception {
        String permit = permitOf(Base64.getDecoder().decode(body.getString("cancel")), 0x53435832);
        cancelled.put(permit, true);
        parcels.remove(permit);
        return o("state", "cancelled");
    }

    /** The permit id inside a parcel or cancel: magic, then the permit token with a short length. */
    private String permitOf(byte[] bytes, int magic) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        if (in.readInt() != magic) throw fail(400, "invalid_request");
        byte[] token = in.readNBytes(in.readUnsignedShort());
        String[] parts = new String(token, StandardCharsets.US_ASCII).split("\\.");
        if (parts.length != 3) throw fail(400, "invalid_request");
        String[] fields = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.US_ASCII).split("\n");
        if (fields.length != 8 || !permits.containsKey(fields[2])) throw fail(404, "permit_not_found");
        return fields[2];
    }

    private String token(String body) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(issuer.getPrivate());
        signer.update(body.getBytes(StandardCharsets.US_ASCII));
        Base64.Encoder b64 = Base64.getEncoder();
        return "." + b64.encodeToString(body.getBytes(StandardCharsets.US_ASCII)) + "." + b64.encodeToString(signer.sign());
    }

    private static void verify(String key, String body, String signature) throws Exception {
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(body.getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(Base64.getDecoder().decode(signature))) throw fail(403, "invalid_proof");
    }

    private static String join(Object... fields) {
        StringBuilder out = new StringBuilder();
        for (Object field : fields) out.append(out.length() == 0 ? "" : "\n").append(field);
        return out.toString();
    }

    private static String sha256(String text) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII))) out.append(String.format("%02x", b & 255));
        return out.toString();
    }
}
