/*
 * Checks a JSON envelope saying whether an old message send was accepted, and turns it into a
 * canonical byte proof. parse reads at most 8192 UTF-8 bytes through FreshJson and requires
 * exactly the expected keys. It matches the certificate digest and device id against the caller's
 * values. It also compares the envelope's message identity with a separately supplied descriptor,
 * after identityMap rebuilds both. It then builds a new map with a fixed key order from the
 * checked values and returns it inside Parsed. Failed checks made here throw the
 * IllegalStateException from bad.
 */
package com.welrilio.messenger.mlslab;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/** Validates an old outcome envelope and builds its canonical proof. */
public final class FreshOldOutcomeEnvelope {
    public static final int MAX_BYTES = 8192;

    private FreshOldOutcomeEnvelope() { }

    /**
     * Validates a descriptor as an identity and returns it rebuilt in the fixed key order that
     * parse compares against.
     */
    public static String identity(String descriptor) {
        Map<String, Object> map = object(parse(descriptor));
        return FreshJson.write(identityMap(map));
    }

    /** Parses an envelope and checks it against the expected identity, certificate and device. */
    public static Parsed parse(String envelope, String identity, String certificateHash,
            String deviceId) {
        Map<String, Object> map = object(parse(envelope));
        exact(map, "version", "status", "certificateDigest", "identity", "senderDeviceId",
                "sequence", "acceptedAt");
        number(map.get("version"), 1, 1);
        digest(certificateHash);
        uuid(deviceId, 4);
        // certificateHash and deviceId are format-checked before the comparison, so a malformed
        // argument fails even when the envelope holds the same string.
        if (!certificateHash.equals(map.get("certificateDigest")) ||
                !deviceId.equals(map.get("senderDeviceId"))) throw bad();
        Map<String, Object> expectedIdentity = identityMap(map.get("identity"));
        // Both sides pass through identityMap, so key order in either input does not affect the
        // comparison.
        if (!FreshJson.write(expectedIdentity).equals(identity(identity))) throw bad();
        String status = text(map.get("status"));
        // Any status other than accepted must be not_accepted, with sequence and acceptedAt null,
        // since exact already requires both keys to be present.
        if (status.equals("accepted")) {
            String sequence = text(map.get("sequence"));
            // The sequence is a decimal string with no leading zero, at most 19 digits, that fits
            // a long; 9223372036854775808 has 19 digits but exceeds Long.MAX_VALUE and fails.
            if (!sequence.matches("[1-9][0-9]{0,18}") || new BigInteger(sequence).compareTo(
                    BigInteger.valueOf(Long.MAX_VALUE)) > 0) throw bad();
            number(map.get("acceptedAt"), 0, 9007199254740990L);
        } else if (!status.equals("not_accepted") || map.get("sequence") != null ||
                map.get("acceptedAt") != null) throw bad();
        // The canonical copy has the same seven keys in the same order, with version stored as
        // Integer 1 and the caller's digest and device id.
        Map<String, Object> canonical = new LinkedHashMap<>();
        canonical.put("version", 1);
        canonical.put("status", status);
        canonical.put("certificateDigest", certificateHash);
        canonical.put("identity", expectedIdentity);
        canonical.put("senderDeviceId", deviceId);
        canonical.put("sequence", map.get("sequence"));
        canonical.put("acceptedAt", map.get("acceptedAt"));
        return new Parsed(status, FreshJson.write(canonical));
    }

    /**
     * An identity is either ordinary or linked, each with its own exact key set. Any other kind
     * falls to the second branch, which checks the key set first and then rejects every kind but
     * linked.
     */
    private static Map<String, Object> identityMap(Object object) {
        Map<String, Object> input = object(object);
        Map<String, Object> identity = new LinkedHashMap<>();
        number(input.get("version"), 1, 1);
        String kind = text(input.get("kind"));
        uuid(input.get("conversationId"), 4);
        String[] names;
        if (kind.equals("ordinary")) {
            names = new String[]{"version", "kind", "conversationId", "clientMessageId",
                    "payloadType", "payloadHash", "payloadSize", "replyToClientMessageId",
                    "editOf", "deleteOf"};
            exact(input, names);
            uuid(input.get("clientMessageId"), 0);
            if (!"e2ee-v1".equals(input.get("payloadType"))) throw bad();
            digest(input.get("payloadHash"));
            number(input.get("payloadSize"), 1, 262144);
            String[] optional = {"replyToClientMessageId", "editOf", "deleteOf"};
            // The three reference keys must be present but may be null, and a present value must
            // be a UUID of version 1 to 5.
            for (String name : optional) if (input.get(name) != null) uuid(input.get(name), 0);
        } else {
            names = new String[]{"version", "kind", "conversationId", "contextId", "messageId",
                    "wireHash", "wireSize"};
            exact(input, names);
            if (!kind.equals("linked")) throw bad();
            uuid(input.get("contextId"), 4);
            uuid(input.get("messageId"), 0);
            digest(input.get("wireHash"));
            number(input.get("wireSize"), 1, 262144);
        }
        // Copies values in the order of names, which fixes the key order of the rebuilt identity.
        for (String name : names) identity.put(name, input.get(name));
        return identity;
    }

    private static Object parse(String envelope) {
        // The limit counts UTF-8 bytes rather than characters, so 3000 three-byte characters make
        // 9000 bytes and fail.
        if (envelope == null ||
                envelope.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw bad();
        return FreshJson.parse(envelope);
    }
    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value) {
        if (!(value instanceof Map)) throw bad(); return (Map<String, Object>) value;
    }
    private static void exact(Map<String, Object> map, String... names) {
        if (!map.keySet().equals(new HashSet<>(Arrays.asList(names)))) throw bad();
    }
    private static String text(Object value) {
        if (!(value instanceof String)) throw bad(); return (String) value;
    }
    private static void digest(Object value) {
        if (!text(value).matches("[a-f0-9]{64}")) throw bad();
    }
    private static void uuid(Object value, int version) {
        String text = text(value);
        // Only lowercase hex passes. Version 4 fixes the digit after the second hyphen to 4, any
        // other argument allows 1 to 5, and the variant digit must be 8, 9, a or b.
        if (!text.matches("[a-f0-9]{8}-[a-f0-9]{4}-" + (version == 4 ? "4" : "[1-5]") +
                "[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) throw bad();
    }
    private static void number(Object value, long minimum, long maximum) {
        if (!(value instanceof Number)) throw bad();
        double n = ((Number) value).doubleValue();
        // The value must be a finite whole number within range, compared as a double: 1.5 fails
        // rint, and NaN or infinity fail isFinite.
        if (!Double.isFinite(n) || Math.rint(n) != n || n < minimum ||
                n > maximum) throw bad();
    }
    private static IllegalStateException bad() {
        return new IllegalStateException("fresh_old_outcome_changed");
    }

    public static final class Parsed {
        public final String status;
        private final String normalized;
        private Parsed(String status, String normalized) {
            this.status = status;
            this.normalized = normalized;
        }
        /**
         * Returns the UTF-8 bytes of the canonical JSON as a new array on each call.
         */
        public byte[] proof() {
            return normalized.getBytes(StandardCharsets.UTF_8);
        }
    }
}
