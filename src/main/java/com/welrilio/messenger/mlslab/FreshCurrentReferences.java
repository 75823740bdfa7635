/*
 * Captures a one-shot, time-limited server observation about a cutover proposal, then later
 * confirms inside a database transaction that the captured references still hold. begin validates
 * the proposal, core and journal and returns a Request carrying a random challenge and a start
 * time. The caller sends body(), and complete accepts the reply at most once and within
 * MAX_CAPTURE_MILLIS. The resulting object exposes the observed status and protocol floor, plus a
 * commitment hash over its canonical JSON. requireCurrent re-runs the timing check and compares
 * every captured reference before the caller proceeds.
 */
package com.welrilio.messenger.mlslab;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class FreshCurrentReferences {
    /**
     * Measured on elapsedRealtime from Request creation. Both complete and requireCurrent enforce
     * it, so the whole capture-to-check span must fit in three seconds.
     */
    static final long MAX_CAPTURE_MILLIS = 3_000L;
    private final Request request;
    private final Map<String, Object> observation;
    private final String canonical;

    private FreshCurrentReferences(Request request, Map<String, Object> value) {
        this.request = request;
        // The copy is unmodifiable and insertion-ordered, so canonical, computed once here, stays
        // consistent with observation.
        this.observation = Collections.unmodifiableMap(new LinkedHashMap<>(value));
        this.canonical = FreshJson.write(observation);
    }

    static Request begin(FreshCutoverStore.Proposal proposal, FreshReadinessCanonical.Core core, byte[] journal, long revision) {
        // The core must match the proposal by digest and by a constant-time comparison of its
        // canonical bytes. The journal must be 1 to 1,048,576 bytes, and revision must be at least
        // 1.
        if (!core.digest.equals(proposal.coreDigest) || !MessageDigest.isEqual(core.canonical(), proposal.canonicalCore())
                || journal == null || journal.length < 1 || journal.length > 1_048_576 || revision < 1) throw bad();
        return new Request(proposal, core, journal, revision);
    }

    @SuppressWarnings("unchecked")
    static FreshCurrentReferences complete(Request current, String body) {
        if (current == null || body == null || body.length() > 4_096) throw bad();
        // Locking the request and setting completed before any validation makes each Request
        // single-use. A second call, or a retry after a rejected reply, throws.
        synchronized (current) {
            if (current.completed) throw bad();
            current.completed = true;
            timely(current);
            Object parsed = FreshJson.parse(body);
            if (!(parsed instanceof Map)) throw bad();
            Map<String, Object> value = (Map<String, Object>) parsed;
            // The reply must have exactly these thirteen keys. In the preparing case
            // proposalDigest must still be present, though its value must read back as null.
            Set<String> keys = new HashSet<>(Arrays.asList("version", "purpose", "challenge", "status", "observedAt",
                    "globalMinimumProtocol", "routeMinimumProtocol", "routeGeneration", "proposalCounter", "proposalId", "coreDigest", "proposalDigest", "capabilityBundleDigest"));
            if (!value.keySet().equals(keys) || number(value, "version") != 1 || !"fresh-ready-current-v1".equals(value.get("purpose"))
                    || !current.challenge.equals(value.get("challenge")) || !Arrays.asList("preparing", "ready").contains(value.get("status"))
                    ) throw bad();
            long global = number(value, "globalMinimumProtocol");
            // The global floor may be 1 or 2, while the route floor must be exactly 1.
            if (global < 1 || global > 2 || number(value, "routeMinimumProtocol") != 1) throw bad();
            // Generation and counter are compared as decimal strings, so a counter of 7 must
            // arrive as "7", not as the number 7.
            if (!Long.toString(current.proposal.previousGeneration).equals(value.get("routeGeneration"))
                    || !Long.toString(current.proposal.counter).equals(value.get("proposalCounter"))
                    || !current.proposal.id.equals(value.get("proposalId"))
                    || !current.core.digest.equals(value.get("coreDigest"))) throw bad();
            try {
                JSONObject core = new JSONObject(current.core.normalizedJson());
                long observed = number(value, "observedAt");
                // observedAt must fall in the half-open range from the core's createdAt up to
                // proposalExpiresAt.
                if (observed < core.getLong("createdAt") || observed >= core.getLong("proposalExpiresAt")
                        || !core.getString("capabilityBundleDigest").equals(value.get("capabilityBundleDigest"))) throw bad();
                if (value.get("status").equals("preparing")) {
                    // A preparing reply carries no proposal digest and is accepted only when this
                    // proposal's device is the target leader. A ready reply needs a 64-character
                    // lowercase hex digest.
                    if (value.get("proposalDigest") != null
                            || !current.proposal.device.equals(core.getJSONObject("target").getString("leaderDeviceId"))) throw bad();
                } else if (!(value.get("proposalDigest") instanceof String) || !((String) value.get("proposalDigest")).matches("[0-9a-f]{64}")) {
                    throw bad();
                }
            } catch (RuntimeException rethrow) {
                throw rethrow;
            } catch (Exception ignored) {
                throw bad();
            }
            return new FreshCurrentReferences(current, value);
        }
    }

    boolean preparing() {
        return observation.get("status").equals("preparing");
    }

    long revision() {
        return request.revision;
    }

    int globalFloor() {
        // The cast cannot truncate, because complete only accepts 1 or 2.
        return (int) number(observation, "globalMinimumProtocol");
    }

    void requireCurrent(FreshCutoverStore.Proposal proposal, FreshReadinessCanonical.Core core, AccountDeviceStore store,
            SQLiteDatabase db, String certificateDigest, long revision) throws Exception {
        timely(request);
        if (!db.inTransaction() || revision != request.revision || !proposal.binding().toString().equals(request.proposal.binding().toString())
                || !core.digest.equals(request.core.digest) || !MessageDigest.isEqual(core.canonical(), request.core.canonical())) throw bad();
        // The stored document must equal, byte for byte, the journal captured at begin. The copy
        // that was read is zeroed whether or not they match.
        byte[] current = store.read(db, "document");
        try {
            if (!MessageDigest.isEqual(current, request.journal)) throw bad();
        } finally {
            Arrays.fill(current, (byte) 0);
        }
        if (observation.get("status").equals("ready")) {
            // A ready observation ties the caller's certificate digest to the observed proposal
            // digest. A preparing one re-confirms that the proposal device is still the target
            // leader.
            if (!certificateDigest.equals(observation.get("proposalDigest"))) throw bad();
        } else {
            JSONObject immutable = new JSONObject(core.normalizedJson());
            if (!proposal.device.equals(immutable.getJSONObject("target").getString("leaderDeviceId"))) throw bad();
        }
    }

    String commitment() {
        // Because canonical is fixed at construction, repeated calls yield the same value.
        return FreshCutoverStore.hash(canonical.getBytes(StandardCharsets.UTF_8));
    }

    private static void timely(Request current) {
        long elapsed = SystemClock.elapsedRealtime() - current.started;
        // Any elapsed time outside 0 to 3,000 ms, inclusive, is rejected.
        if (elapsed < 0 || elapsed > MAX_CAPTURE_MILLIS) throw bad();
    }

    private static long number(Map<?, ?> value, String name) {
        Object number = value.get(name);
        if (!(number instanceof Number)) throw bad();
        double actual = ((Number) number).doubleValue();
        // Whole, non-negative numbers below 9,007,199,254,740,991 are accepted. For example, 3.0
        // becomes 3 and 3.5 is rejected via Math.rint.
        if (!Double.isFinite(actual) || actual < 0 || actual >= 9_007_199_254_740_991d || Math.rint(actual) != actual) throw bad();
        return (long) actual;
    }

    private static IllegalStateException bad() {
        return new IllegalStateException("fresh_current_reference_changed");
    }

    /**
     * Holds the inputs of one capture. completed is guarded by the lock taken in complete.
     */
    static final class Request {
        private final FreshCutoverStore.Proposal proposal;
        private final FreshReadinessCanonical.Core core;
        private final byte[] journal;
        private final long revision;
        private final long started;
        private final String challenge;
        private boolean completed;
        private Request(FreshCutoverStore.Proposal proposal, FreshReadinessCanonical.Core core, byte[] journal, long revision) {
            this.proposal = proposal;
            this.core = core;
            // The journal is cloned, so later changes to the caller's array cannot affect the byte
            // comparison in requireCurrent.
            this.journal = journal.clone();
            this.revision = revision;
            started = SystemClock.elapsedRealtime();
            byte[] token = new byte[32];
            new SecureRandom().nextBytes(token);
            // 32 random bytes encode to 43 unpadded base64url characters, and the raw token is
            // zeroed afterwards.
            challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
            Arrays.fill(token, (byte) 0);
        }

        String body() {
            try {
                // Produces {"version":1,"challenge":...}; a JSON failure is rethrown unchecked.
                return new JSONObject().put("version", 1).put("challenge", challenge).toString();
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
