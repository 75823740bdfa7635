/*
 * Validates decrypted legacy direct-message plaintexts that carry either an audio-call signal or a
 * nearby receipt, checking them against the routing facts held by a FreshLegacyOwnership. Each
 * accepted plaintext is reduced to a kind label and a canonical JSON array stored as UTF-8 bytes.
 * call and nearby build that binding from plaintext and require the caller's hash to equal one
 * derived from it. check later re-validates a stored kind, hash and binding without needing the
 * ownership. Every rejection raised by the checks here is the IllegalStateException built by
 * bad().
 */
package com.welrilio.messenger.mlslab;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class FreshControlBinding {
    final String kind;
    final byte[] binding;
    private FreshControlBinding(String kind, JSONArray binding) {
        this.kind = kind;
        this.binding = binding.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The plaintext is capped at 16,384 bytes and must hold exactly the twelve listed keys. It
     * must match the ownership route and run from owner to peer. The hash covers only callId and
     * signalId: "call_v2_" plus the first 56 characters of the hash of "callId:signalId". The
     * other binding fields therefore do not affect it.
     */
    static FreshControlBinding call(FreshLegacyOwnership o, String hash, byte[] plaintext) throws Exception {
        if (!o.kind.equals("legacy-direct") || plaintext.length > 16_384) throw bad();
        JSONObject v = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
        exact(v, "type", "server", "conversationId", "contextId", "contactRevision", "sender", "recipient", "callId", "signalId", "kind", "data", "createdAt");
        route(o, v);
        if (!str(v, "type").equals("shumim-audio-call-v2") || !str(v, "sender").equals(o.owner) || !str(v, "recipient").equals(o.peer)) throw bad();
        String call = uuid(str(v, "callId")), signal = uuid(str(v, "signalId")), kind = str(v, "kind");
        // kind must be one of the seven signal names, data may be at most 12,000 UTF-8 bytes, and
        // createdAt must be a whole number of at least 1.
        if (!Arrays.asList("offer", "answer", "end", "reject", "restart_offer", "restart_answer", "restart_request").contains(kind)
                || str(v, "data").getBytes(StandardCharsets.UTF_8).length > 12_000 || number(v, "createdAt") < 1) throw bad();
        if (!("call_v2_" + FreshCutoverStore.hash(FreshLegacyOwnership.bytes(call + ":" + signal)).substring(0, 56)).equals(hash)) throw bad();
        return new FreshControlBinding("call-v2", new JSONArray().put("shumim-audio-call-v2").put(o.server).put(o.conversation)
                .put(o.context).put(o.revision).put(o.owner).put(o.peer).put(call).put(signal).put(kind));
    }

    /**
     * Direction is the reverse of call: peer is the sender and owner the recipient. The key set is
     * not checked for exactness, and contentHash comes from the argument, not from the plaintext.
     */
    static FreshControlBinding nearby(FreshLegacyOwnership o, String hash, String messageId, String contentHash, byte[] plaintext) throws Exception {
        if (!o.kind.equals("legacy-direct")) throw bad();
        FreshCutoverStore.uuid(messageId);
        FreshCutoverStore.digest(contentHash);
        JSONObject v = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
        route(o, v);
        if (number(v, "version") != 1 || !str(v, "id").equals(messageId) || !str(v, "sender").equals(o.peer) || !str(v, "recipient").equals(o.owner)) throw bad();
        FreshControlBinding b = new FreshControlBinding("nearby-receipt-v1", new JSONArray().put("shumim-nearby-receipt-v1")
                .put(o.server).put(o.conversation).put(o.context).put(o.revision).put(messageId).put(o.peer).put(o.owner).put(contentHash));
        // The binding is built before this check because the hash covers its bytes, so any change
        // in route, messageId or contentHash changes the expected value.
        if (!hash.equals("nearby_v1_" + FreshCutoverStore.hash(b.binding).substring(0, 54))) throw bad();
        return b;
    }

    /**
     * For call-v2, positions 7 and 8 of the array are the call and signal ids used to recompute
     * the hash. For nearby-receipt-v1, the hash is taken over the stored bytes themselves, so they
     * must be byte-identical to what nearby produced. Any other kind is rejected.
     */
    static void check(String kind, String hash, byte[] binding) throws Exception {
        if (binding == null || binding.length < 1 || binding.length > 2048) throw bad();
        JSONArray a = new JSONArray(new String(binding, StandardCharsets.UTF_8));
        if (kind.equals("call-v2")) {
            if (a.length() != 10 || !str(a, 0).equals("shumim-audio-call-v2")) throw bad();
            uuid(str(a, 7)); uuid(str(a, 8));
            if (!hash.equals("call_v2_" + FreshCutoverStore.hash(FreshLegacyOwnership.bytes(str(a, 7) + ":" + str(a, 8))).substring(0, 56))) throw bad();
        } else if (kind.equals("nearby-receipt-v1")) {
            if (a.length() != 9 || !str(a, 0).equals("shumim-nearby-receipt-v1")) throw bad();
            FreshCutoverStore.uuid(str(a, 5)); FreshCutoverStore.digest(str(a, 8));
            if (!hash.equals("nearby_v1_" + FreshCutoverStore.hash(binding).substring(0, 54))) throw bad();
        } else throw bad();
    }

    private static String uuid(String v) {
        // Accepts only lowercase hyphenated UUIDs with version digit 3, 4 or 5 and variant digit
        // 8, 9, a or b; uppercase forms are rejected.
        if (v == null || !v.matches("[0-9a-f]{8}-[0-9a-f]{4}-[345][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) throw bad();
        return v;
    }

    /**
     * The three ids must be equal strings, and contactRevision must pass number() and equal
     * o.revision exactly.
     */
    private static void route(FreshLegacyOwnership o, JSONObject v) throws Exception {
        if (!str(v, "server").equals(o.server) || !str(v, "conversationId").equals(o.conversation)
                || !str(v, "contextId").equals(o.context) || number(v, "contactRevision") != o.revision) throw bad();
    }

    private static void exact(JSONObject v, String... names) {
        Set<String> actual = new HashSet<>();
        for (Iterator<String> i = v.keys(); i.hasNext(); ) actual.add(i.next());
        // Sets are compared, so a missing key and an extra key both fail, and repeated names
        // collapse.
        if (!actual.equals(new HashSet<>(Arrays.asList(names)))) throw bad();
    }

    private static String str(JSONObject v, String name) throws Exception {
        // A missing key surfaces as the exception thrown by get rather than bad(); a JSON null or
        // a number fails the String test.
        Object value = v.get(name);
        if (!(value instanceof String)) throw bad();
        return (String) value;
    }

    private static String str(JSONArray v, int index) throws Exception {
        Object value = v.get(index);
        if (!(value instanceof String)) throw bad();
        return (String) value;
    }

    private static long number(JSONObject v, String name) throws Exception {
        Object value = v.get(name);
        if (!(value instanceof Number)) throw bad();
        double number = ((Number) value).doubleValue();
        long integer = ((Number) value).longValue();
        // Rejects fractions, negatives and values at or above 9,007,199,254,740,991. For example,
        // 2.5 gives a double of 2.5 and a long of 2, which differ, so it is rejected.
        if (!Double.isFinite(number) || number != integer || integer < 0 || integer >= 9_007_199_254_740_991L) throw bad();
        return integer;
    }

    static IllegalStateException bad() {
        return new IllegalStateException("fresh_control_classification_required");
    }
}
