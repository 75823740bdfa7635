/*
 * Turns JSON text for a fresh cutover's core, proposal offer, readiness body and capability bundle
 * into tagged canonical bytes with a digest. Each public factory parses the text through sorted,
 * checks the fields that tie it to the step before, and wraps the result in a Binding. The checked
 * chain runs from core, to a proposal whose offer names the core digest, to readiness whose body
 * names the proposal digest and a device id from the core's members. A failed check throws the
 * FreshCutoverStore.bad error named for that step.
 */
package com.welrilio.messenger.mlslab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Canonical forms and digests of the fresh cutover's core, proposal offer, readiness body and
 * capability bundle: keys sorted, written by FreshJson under a domain tag; digest is SHA-256 hex.
 */
public final class FreshReadinessCanonical {
    private FreshReadinessCanonical() {}

    /**
     * The canonical bytes are FreshJson of the two-element list [domain, value], so one value
     * under two domain tags gives different bytes and different digests; the digest is taken once,
     * here.
     */
    public static class Binding {
        public final String digest;
        private final byte[] canonical;

        Binding(String domain, Object value) {
            List<Object> tagged = new ArrayList<>();
            tagged.add(domain);
            tagged.add(value);
            canonical = FreshJson.bytes(tagged);
            digest = FreshCutoverStore.hash(canonical);
        }

        public byte[] canonical() {
            // A copy is returned so no caller can change the bytes the digest was computed from.
            return canonical.clone();
        }
    }

    public static final class Readiness extends Binding {
        Readiness(Object value) {
            super("shumim-fresh-readiness-v1", value);
        }

        /** The bytes a member signs. */
        public byte[] binding() {
            return canonical();
        }
    }

    public static final class Core extends Binding {
        private final String normalized;
        private final List<Object> members;

        /**
         * Java runs the super call first, so the canonical bytes and digest exist before these
         * checks; members must be a non-empty list of maps that each carry a String id, target
         * must be a map, and any failure throws so no Core is returned.
         */
        Core(Map<String, Object> value) {
            super("shumim-fresh-core-v1", value);
            normalized = FreshJson.write(value);
            if (!(value.get("members") instanceof List) || ((List<?>) value.get("members")).isEmpty()
                    || !(value.get("target") instanceof Map)) throw FreshCutoverStore.bad("invalid_fresh_core");
            for (Object member : (List<?>) value.get("members")) {
                if (!(member instanceof Map) || !(((Map<?, ?>) member).get("id") instanceof String)) {
                    throw FreshCutoverStore.bad("invalid_fresh_core");
                }
            }
            // Copied and wrapped read-only, so the members later passed to freshReadinessBinding
            // stay as they were parsed.
            members = Collections.unmodifiableList(new ArrayList<>((List<?>) value.get("members")));
        }

        public String normalizedJson() {
            return normalized;
        }

        public List<Object> members() {
            return members;
        }
    }

    public static Core freshCoreBinding(String json) {
        return new Core(object(json));
    }

    /** The offer must name the core it was made for. */
    public static Binding freshProposalBinding(String offerJson, String coreDigest, int memberCount) {
        Map<String, Object> offer = object(offerJson);
        // Besides matching the core digest, memberCount must be at least 1; both failures give the
        // same error.
        if (!FreshCutoverStore.digest(coreDigest).equals(offer.get("coreDigest")) || memberCount < 1) {
            throw FreshCutoverStore.bad("fresh_offer_changed");
        }
        List<Object> value = new ArrayList<>();
        // The list order [core digest, member count, offer] fixes the canonical layout, so
        // reordering these adds changes every proposal digest.
        value.add(coreDigest);
        value.add((long) memberCount);
        value.add(offer);
        return new Binding("shumim-fresh-proposal-v1", value);
    }

    /** The body must name the proposal and come from one of the core's members. */
    public static Readiness freshReadinessBinding(String bodyJson, String proposalDigest, String groupContextHash,
            List<Object> members) {
        Map<String, Object> body = object(bodyJson);
        boolean member = false;
        // The loop checks every member without stopping early; a body without deviceId never
        // matches, since equals on a member id returns false for null.
        for (Object item : members) member |= ((Map<?, ?>) item).get("id").equals(body.get("deviceId"));
        if (!member || !FreshCutoverStore.digest(proposalDigest).equals(body.get("proposalDigest"))) {
            throw FreshCutoverStore.bad("fresh_readiness_changed");
        }
        List<Object> value = new ArrayList<>();
        value.add(proposalDigest);
        // Only groupContextHash goes through FreshCutoverStore.digest here; proposalDigest is
        // stored exactly as passed in.
        value.add(FreshCutoverStore.digest(groupContextHash));
        value.add(body);
        return new Readiness(value);
    }

    public static Binding freshCapabilityBundleBinding(String json) {
        // Unlike the other factories, this accepts any JSON value at the top level, not only an
        // object.
        return new Binding("shumim-fresh-capability-bundle-v1", sorted(FreshJson.parse(json)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(String json) {
        Object value = sorted(FreshJson.parse(json));
        // A top-level array, string, number or boolean is rejected here.
        if (!(value instanceof Map)) throw FreshCutoverStore.bad("invalid_fresh_json");
        return (Map<String, Object>) value;
    }

    /** Objects get their keys in sorted order, recursively; other values stay. */
    private static Object sorted(Object value) {
        if (value instanceof Map) {
            Map<String, Object> result = new TreeMap<>();
            // Keys are cast to String and placed in a TreeMap, so {"b":1,"a":{"d":2,"c":3}}
            // becomes {"a":{"c":3,"d":2},"b":1}; list elements keep their order but have their own
            // objects sorted.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) result.put((String) entry.getKey(), sorted(entry.getValue()));
            return result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) result.add(sorted(item));
            return result;
        }
        return value;
    }
}
