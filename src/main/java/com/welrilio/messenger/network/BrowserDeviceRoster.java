/*
 * Holds one generation of an account's device list, along with the value checks the linked-device
 * classes reuse. The constructor checks each value, refuses duplicate device ids and then hashes
 * canonical(). parse reads the JSON form that json() writes, rebuilds the roster and demands that
 * the stated digest equal the recomputed one. Signed pairs a parsed body with a 64-byte signature.
 * The static checkers throw IllegalArgumentException with a short code on any mismatch.
 */
package com.welrilio.messenger.network;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One generation of an account's device list, signed by the account root key, plus the strict
 * value checks the linked-device protocol shares. The digest hashes canonical(); binding() is what
 * the root key signs.
 */
public final class BrowserDeviceRoster {
    /**
     * 2^53 - 1, the largest integer a double-based JSON number holds exactly; counters and times
     * are kept below it.
     */
    private static final long MAX_SAFE = 9_007_199_254_740_991L;

    public static final class Device {
        public final String id, key, kind;
        public final Long expiresAt;

        public Device(String id, String key, String kind, Long expiresAt) {
            this.id = uuid(id);
            // A device key is 32 bytes of unpadded base64url.
            this.key = key(key, 32);
            // The kind must be primary or browser. A null expiresAt means no expiry; otherwise it
            // must be from 1 to MAX_SAFE - 1, which && binding tighter than || enforces only when
            // it is non-null.
            if (!"primary".equals(kind) && !"browser".equals(kind) ||
                    expiresAt != null && (expiresAt < 1 || expiresAt >= MAX_SAFE))
                throw new IllegalArgumentException("invalid_device");
            this.kind = kind;
            this.expiresAt = expiresAt;
        }
    }

    public final String server, accountId, rootKey, previous, digest;
    public final long generation;
    public final List<Device> devices;

    public BrowserDeviceRoster(String server, String accountId, String rootKey, long generation, String previous,
            List<Device> devices) {
        this.server = server(server);
        this.accountId = uuid(accountId);
        this.rootKey = key(rootKey, 32);
        // Generation 1 has no previous roster; every later one names its predecessor's digest.
        if (generation < 1 || generation >= MAX_SAFE || (generation == 1) != (previous == null) ||
                previous != null && !isHash(previous) || devices == null || devices.isEmpty() || devices.size() > 64)
            throw new IllegalArgumentException("invalid_roster");
        // Rosters hold 1 to 64 devices, and a repeated device id throws invalid_roster.
        Set<String> ids = new HashSet<>();
        for (Device device : devices) if (!ids.add(device.id)) throw new IllegalArgumentException("invalid_roster");
        this.generation = generation;
        this.previous = previous;
        // Copying before wrapping means later changes to the caller's list can alter neither
        // devices nor the digest.
        this.devices = Collections.unmodifiableList(new ArrayList<>(devices));
        // Hashed last, after every field is set and checked.
        digest = hash(canonical());
    }

    public byte[] canonical() {
        // Fields go in a fixed order and devices in list order, with a missing previous or expiry
        // written as bare null. Device order is part of the bytes, so reordering devices changes
        // the digest.
        StringBuilder out = new StringBuilder("[").append(BrowserLinkQr.quote("shumim-device-roster-v1")).append(',')
            .append(BrowserLinkQr.quote(server)).append(',').append(BrowserLinkQr.quote(accountId)).append(',')
            .append(BrowserLinkQr.quote(rootKey)).append(',').append(generation).append(',')
            .append(previous == null ? "null" : BrowserLinkQr.quote(previous)).append(",[");
        for (int i = 0; i < devices.size(); i++) {
            Device d = devices.get(i);
            out.append(i == 0 ? "[" : ",[").append(BrowserLinkQr.quote(d.id)).append(',').append(BrowserLinkQr.quote(d.key))
                .append(',').append(BrowserLinkQr.quote(d.kind)).append(',').append(d.expiresAt == null ? "null" : d.expiresAt)
                .append(']');
        }
        return out.append("]]").toString().getBytes(StandardCharsets.UTF_8);
    }

    public byte[] binding() {
        // The tag, a colon and the 64 hex digits of digest form what the root key signs.
        return ("shumim-device-roster-v1:" + digest).getBytes(StandardCharsets.UTF_8);
    }

    public JSONObject json() {
        try {
            JSONArray list = new JSONArray();
            for (Device d : devices) {
                list.put(new JSONObject().put("id", d.id).put("key", d.key).put("kind", d.kind)
                    .put("expiresAt", d.expiresAt == null ? JSONObject.NULL : d.expiresAt));
            }
            return new JSONObject().put("server", server).put("accountId", accountId).put("rootKey", rootKey)
                .put("generation", generation).put("previous", previous == null ? JSONObject.NULL : previous)
                .put("devices", list).put("digest", digest);
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid_roster", e);
        }
    }

    /** Keys must match exactly and the stated digest must be the one recomputed from the body. */
    private static BrowserDeviceRoster parse(JSONObject json) {
        try {
            // Missing or extra keys, at the roster and device level alike, fail as
            // unexpected_fields.
            exact(json, "server", "accountId", "rootKey", "generation", "previous", "devices", "digest");
            JSONArray list = json.getJSONArray("devices");
            List<Device> devices = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject d = list.getJSONObject(i);
                exact(d, "id", "key", "kind", "expiresAt");
                devices.add(new Device(string(d, "id"), string(d, "key"), string(d, "kind"),
                    d.isNull("expiresAt") ? null : integer(d.get("expiresAt"))));
            }
            BrowserDeviceRoster roster = new BrowserDeviceRoster(string(json, "server"), string(json, "accountId"),
                string(json, "rootKey"), integer(json.get("generation")),
                json.isNull("previous") ? null : string(json, "previous"), devices);
            // A body edited after its digest was computed fails here as roster_digest_mismatch.
            if (!roster.digest.equals(string(json, "digest"))) throw new IllegalArgumentException("roster_digest_mismatch");
            return roster;
        } catch (IllegalArgumentException e) {
            // Codes from the checks survive; JSON access errors and other exceptions become
            // invalid_roster.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid_roster", e);
        }
    }

    public static final class Signed {
        public final BrowserDeviceRoster body;
        public final String signature;

        public Signed(BrowserDeviceRoster body, String signature) {
            this.body = Objects.requireNonNull(body);
            // The signature must be exactly 64 bytes of unpadded base64url.
            this.signature = key(signature, 64);
        }

        public JSONObject json() {
            try {
                return new JSONObject().put("body", body.json()).put("signature", signature);
            } catch (Exception e) {
                throw new IllegalArgumentException("invalid_roster", e);
            }
        }

        public static Signed parse(JSONObject json) {
            try {
                exact(json, "body", "signature");
                return new Signed(BrowserDeviceRoster.parse(json.getJSONObject("body")), string(json, "signature"));
            } catch (IllegalArgumentException e) {
                // Failures in the body keep their own code; a missing body or a non-object body
                // becomes invalid_roster.
                throw e;
            } catch (Exception e) {
                throw new IllegalArgumentException("invalid_roster", e);
            }
        }
    }

    /** An http(s) origin with an optional path, no trailing slash, query, fragment or user info. */
    public static String server(String value) {
        try {
            URI uri = new URI(value);
            // The value is at most 2048 characters, http or https, and has a host. A trailing
            // slash, query, fragment or user info is refused, and a URI that fails to parse also
            // ends in invalid_server.
            if (value.length() <= 2048 && ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) &&
                    uri.getHost() != null && uri.getRawUserInfo() == null && uri.getRawQuery() == null &&
                    uri.getRawFragment() == null && !value.endsWith("/")) return value;
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("invalid_server");
    }

    /** A lowercase canonical UUID. */
    public static String uuid(String value) {
        // Lowercase only, with version digit 1 to 8 and variant digit 8, 9, a or b; an uppercase
        // UUID is refused.
        if (value == null || !value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"))
            throw new IllegalArgumentException("invalid_id");
        return value;
    }

    public static String messageId(String value) {
        // Message ids follow the same UUID rule.
        return uuid(value);
    }

    /** Canonical unpadded base64url that decodes to exactly length bytes. */
    public static String key(String value, int length) {
        try {
            // Re-encoding must give back the same text, which refuses padding and non-canonical
            // trailing bits. 32 bytes encode to 43 characters, so the 44-character padded form
            // fails. Characters outside the url alphabet make the decoder throw, which is caught.
            if (value != null && Base64.getUrlDecoder().decode(value).length == length &&
                    b64(Base64.getUrlDecoder().decode(value)).equals(value)) return value;
        } catch (IllegalArgumentException ignored) {
        }
        throw new IllegalArgumentException("invalid_key");
    }

    public static boolean isHash(String value) {
        // Matches the 64 lowercase hex digits that hash() produces.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    public static String hash(byte[] value) {
        try {
            StringBuilder out = new StringBuilder();
            // Each byte becomes two lowercase hex digits after & 0xff; byte -1 gives "ff", so the
            // result always has 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) out.append(String.format("%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so a failure here is not a bad-input case.
            throw new IllegalStateException(e);
        }
    }

    public static String b64(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** The object must carry exactly the given keys. */
    public static void exact(JSONObject json, String... keys) {
        // Compared as sets, so key order does not matter.
        Set<String> expected = new HashSet<>(java.util.Arrays.asList(keys));
        Set<String> actual = new HashSet<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) actual.add(it.next());
        if (!actual.equals(expected)) throw new IllegalArgumentException("unexpected_fields");
    }

    /** A JSON integer (never a float or string) from 0 below 2^53 - 1. */
    public static long integer(Object value) {
        // org.json reads small whole numbers as Integer and larger ones as Long, so only those
        // types pass; 1.5 read as Double, or "1" as a String, fails.
        if (!(value instanceof Integer || value instanceof Long) || ((Number) value).longValue() < 0 ||
                ((Number) value).longValue() >= MAX_SAFE) throw new IllegalArgumentException("invalid_integer");
        return ((Number) value).longValue();
    }

    public static String string(JSONObject json, String key) {
        // opt gives null for a missing key and JSONObject.NULL for a JSON null, and neither is a
        // String.
        Object value = json.opt(key);
        if (!(value instanceof String)) throw new IllegalArgumentException("invalid_string");
        return (String) value;
    }
}
