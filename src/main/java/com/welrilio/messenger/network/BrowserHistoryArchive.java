package com.welrilio.messenger.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** A browser's request for the history of one contact chat, as the server relays it. */
public final class BrowserHistoryArchive {
    private static final SecureRandom RANDOM = new SecureRandom();

    private BrowserHistoryArchive() {}

    /** The history code a browser shows, in the pairing code's form: origin + "#" + id + "." + base64url(secret). */
    public static final class Qr {
        public final String id, origin;
        final byte[] secret;

        private Qr(String id, String origin, byte[] secret) {
            this.id = id;
            this.origin = origin;
            this.secret = secret;
        }
    }

    public static Qr scan(String code, String origin, boolean lenient) {
        BrowserLinkQr parsed = BrowserLinkQr.parse(code, origin, lenient);
        return new Qr(parsed.requestId, parsed.origin, parsed.secret);
    }

    /**
     * The request must be the scanned one, still live, from a browser the current roster admits
     * under the same key, for the conversation the stored contact pin names.
     */
    public static void authorize(Request request, Qr qr, BrowserDeviceRoster roster, BrowserContactTrust.Pin pin,
            long now) {
        request.requireLive(now);
        boolean admitted = false;
        for (BrowserDeviceRoster.Device device : roster.devices) {
            admitted = admitted || device.id.equals(request.deviceId) && device.key.equals(request.deviceKey)
                && device.kind.equals("browser") && device.expiresAt != null && device.expiresAt > now;
        }
        if (!request.id.equals(qr.id) || !roster.accountId.equals(request.ownerId) || !roster.server.equals(request.server)
                || !admitted || !pin.server.equals(request.pin.server) || !pin.conversationId.equals(request.pin.conversationId)
                || !pin.contextId.equals(request.pin.contextId) || pin.contactRevision != request.pin.contactRevision
                || !pin.accountId.equals(request.pin.accountId) || !pin.conversationKey.equals(request.pin.conversationKey))
            throw new IllegalStateException("history_authorization_changed");
    }

    /**
     * The packet, AES-256-GCM under a key derived from the code's secret, with the request digest
     * as associated data: nonce and ciphertext.
     */
    public static byte[] seal(Request request, Qr qr, JSONObject packet, long now) {
        request.requireLive(now);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(qr.secret, "HmacSHA256"));
            byte[] key = mac.doFinal("shumim-history-request-v1".getBytes(StandardCharsets.UTF_8));
            byte[] nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(request.digest().getBytes(StandardCharsets.UTF_8));
            byte[] sealed = cipher.doFinal(packet.toString().getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array();
        } catch (Exception e) {
            throw new IllegalStateException("history_seal_failed", e);
        }
    }

    public static final class Request {
        public final String id, server, ownerId, deviceId, deviceKey;
        public final long from, to, expiresAt;
        public final BrowserContactTrust.Pin pin;

        /** Keys must match exactly; the range must be ordered and the pin must name the same server. */
        public Request(JSONObject json) {
            try {
                BrowserDeviceRoster.exact(json, "id", "server", "ownerId", "deviceId", "deviceKey", "from", "to",
                    "expiresAt", "pin");
                JSONObject p = json.getJSONObject("pin");
                BrowserDeviceRoster.exact(p, "server", "conversationId", "contextId", "contactRevision", "accountId",
                    "conversationKey");
                id = BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(json, "id"));
                server = BrowserDeviceRoster.server(BrowserDeviceRoster.string(json, "server"));
                ownerId = BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(json, "ownerId"));
                deviceId = BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(json, "deviceId"));
                deviceKey = BrowserDeviceRoster.key(BrowserDeviceRoster.string(json, "deviceKey"), 32);
                from = BrowserDeviceRoster.integer(json.get("from"));
                to = BrowserDeviceRoster.integer(json.get("to"));
                expiresAt = BrowserDeviceRoster.integer(json.get("expiresAt"));
                pin = new BrowserContactTrust.Pin(BrowserDeviceRoster.string(p, "server"),
                    BrowserDeviceRoster.string(p, "conversationId"), BrowserDeviceRoster.string(p, "contextId"),
                    BrowserDeviceRoster.integer(p.get("contactRevision")), BrowserDeviceRoster.string(p, "accountId"),
                    BrowserDeviceRoster.string(p, "conversationKey"));
            } catch (Exception e) {
                throw new IllegalArgumentException("invalid_history_request", e);
            }
            if (from > to || !pin.server.equals(server) || ownerId.equals(deviceId))
                throw new IllegalArgumentException("invalid_history_request");
        }

        /** The hash of the canonical request; a browser commits to it when it asks. */
        public String digest() {
            return BrowserDeviceRoster.hash(("[" + BrowserLinkQr.quote("shumim-history-request-v1") + ","
                + BrowserLinkQr.quote(id) + "," + BrowserLinkQr.quote(server) + "," + BrowserLinkQr.quote(ownerId) + ","
                + BrowserLinkQr.quote(deviceId) + "," + BrowserLinkQr.quote(deviceKey) + "," + from + "," + to + ","
                + expiresAt + ",[" + BrowserLinkQr.quote(pin.server) + "," + BrowserLinkQr.quote(pin.conversationId) + ","
                + BrowserLinkQr.quote(pin.contextId) + "," + pin.contactRevision + "," + BrowserLinkQr.quote(pin.accountId)
                + "," + BrowserLinkQr.quote(pin.conversationKey) + "]]").getBytes(StandardCharsets.UTF_8));
        }

        public void requireLive(long now) {
            if (now >= expiresAt) throw new IllegalStateException("history_request_expired");
        }
    }
}
