/*
 * Builds, serializes and fingerprints a time-limited grant for one device of an owner account in a
 * group conversation. The grant carries a Pin that lists the members and each member's signed
 * roster. parse and json cover the same keys, and parse only feeds the public constructors, so a
 * grant built in code passes the same checks as a parsed one. binding() hashes a canonical string
 * that embeds Pin.canonical(), whose member order the Pin constructor fixes by sorting. Signed
 * pairs a grant with a signature.
 */
package com.welrilio.messenger.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BrowserGroupGrant {
    public final String server;
    public final String ownerId;
    public final String deviceId;
    public final String deviceKey;
    public final long ownGeneration;
    public final String ownDigest;
    public final String challenge;
    public final long issuedAt;
    public final long expiresAt;
    public final Pin pin;

    public BrowserGroupGrant(String server, String ownerId, String deviceId, String deviceKey,
                             long ownGeneration, String ownDigest, String challenge,
                             long issuedAt, long expiresAt, Pin pin) {
        this.server = BrowserDeviceRoster.server(server);
        this.ownerId = BrowserDeviceRoster.uuid(ownerId);
        this.deviceId = BrowserDeviceRoster.uuid(deviceId);
        this.deviceKey = BrowserDeviceRoster.key(deviceKey, 32);
        this.challenge = BrowserDeviceRoster.key(challenge, 32);
        // The owner cannot be the granted device, and ownDigest must pass isHash. The window from
        // issuedAt to expiresAt must be positive and at most 300000: issuedAt 1000 with expiresAt
        // 301000 passes, while 301001 fails. Upper bounds stop below 2^53 - 1, the largest integer
        // JavaScript holds exactly.
        if (ownerId.equals(deviceId) || ownGeneration < 1L
                || ownGeneration >= 9007199254740991L
                || !BrowserDeviceRoster.isHash(ownDigest) || issuedAt < 1L
                || expiresAt <= issuedAt || expiresAt >= 9007199254740991L
                || expiresAt - issuedAt > 300_000L || pin == null) throw invalid();
        // Every pinned roster must name this grant's server, and the granted device may not itself
        // be a member. The owner must be pinned, with a roster whose generation and digest equal
        // ownGeneration and ownDigest.
        Member owner = null;
        for (Member member : pin.members) {
            if (!server.equals(member.roster.body.server) || member.accountId.equals(deviceId)) throw invalid();
            if (member.accountId.equals(ownerId)) owner = member;
        }
        if (owner == null || owner.roster.body.generation != ownGeneration
                || !owner.roster.body.digest.equals(ownDigest)) throw invalid();
        this.ownGeneration = ownGeneration; this.ownDigest = ownDigest;
        this.issuedAt = issuedAt; this.expiresAt = expiresAt; this.pin = pin;
    }

    /**
     * Hashes a bracketed list of the purpose label, every grant field and the pin's canonical
     * form, then puts the label and a colon in front of the hash. A change to any field, any
     * member or any member's roster signature changes the result.
     */
    public byte[] binding() {
        String value = "[" + q("shumim-group-device-grant-v1") + "," + q(server) + ","
                + q(ownerId) + "," + q(deviceId) + "," + q(deviceKey) + "," + ownGeneration + ","
                + q(ownDigest) + "," + q(challenge) + "," + issuedAt + "," + expiresAt + ","
                + pin.canonical() + "]";
        return ("shumim-group-device-grant-v1:" + BrowserDeviceRoster.hash(
                value.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Version is written as 1, the only value parse accepts; any JSON failure becomes
     * invalid_group_grant.
     */
    public JSONObject json() {
        try {
            return new JSONObject().put("version", 1).put("server", server).put("ownerId", ownerId)
                    .put("deviceId", deviceId).put("deviceKey", deviceKey)
                    .put("ownGeneration", ownGeneration).put("ownDigest", ownDigest)
                    .put("challenge", challenge).put("issuedAt", issuedAt).put("expiresAt", expiresAt)
                    .put("pin", pin.json());
        } catch (Exception error) { throw invalid(); }
    }

    /**
     * Hands the eleven expected keys to BrowserDeviceRoster.exact and accepts only version 1. It
     * leaves the remaining checks to the Member, Pin and grant constructors and rethrows any
     * exception as invalid_group_grant.
     */
    public static BrowserGroupGrant parse(JSONObject value) {
        try {
            BrowserDeviceRoster.exact(value, "version", "server", "ownerId", "deviceId",
                    "deviceKey", "ownGeneration", "ownDigest", "challenge", "issuedAt",
                    "expiresAt", "pin");
            if (BrowserDeviceRoster.integer(value.get("version")) != 1L) throw invalid();
            return new BrowserGroupGrant(
                    BrowserDeviceRoster.string(value, "server"),
                    BrowserDeviceRoster.string(value, "ownerId"),
                    BrowserDeviceRoster.string(value, "deviceId"),
                    BrowserDeviceRoster.string(value, "deviceKey"),
                    BrowserDeviceRoster.integer(value.get("ownGeneration")),
                    BrowserDeviceRoster.string(value, "ownDigest"),
                    BrowserDeviceRoster.string(value, "challenge"),
                    BrowserDeviceRoster.integer(value.get("issuedAt")),
                    BrowserDeviceRoster.integer(value.get("expiresAt")),
                    Pin.parse(value.getJSONObject("pin")));
        } catch (Exception error) { throw invalid(); }
    }

    public static final class Signed {
        public final BrowserGroupGrant body;
        public final String signature;

        /**
         * The signature goes through BrowserDeviceRoster.key with length 64, where the keys in
         * this file use 32.
         */
        public Signed(BrowserGroupGrant body, String signature) {
            this.body = Objects.requireNonNull(body);
            this.signature = BrowserDeviceRoster.key(signature, 64);
        }

        public JSONObject json() {
            try { return new JSONObject().put("body", body.json()).put("signature", signature); }
            catch (Exception error) { throw invalid(); }
        }
    }

    /**
     * Pins one conversation generation to a list of 1 to 100 members.
     */
    public static final class Pin {
        public final String conversationId;
        public final String contextId;
        public final long generation;
        public final List<Member> members;

        public Pin(String conversationId, String contextId, long generation, List<Member> members) {
            this.conversationId = BrowserDeviceRoster.uuid(conversationId);
            this.contextId = BrowserDeviceRoster.uuid(contextId);
            if (generation < 1L || generation >= 9007199254740991L || members == null
                    || members.isEmpty() || members.size() > 100)
                throw invalid();
            this.generation = generation;
            // Sorting a copy by accountId makes json() and canonical() independent of the caller's
            // order, so the same member set always gives the same binding.
            List<Member> ordered = new ArrayList<>(members);
            ordered.sort(Comparator.comparing(member -> member.accountId));
            // Rejects a repeated account, a repeated roster root key or a repeated conversation
            // key. The disjoint check then also rejects a conversation key equal to any member's
            // root key.
            Set<String> accounts = new HashSet<>(), roots = new HashSet<>(), keys = new HashSet<>();
            for (Member member : ordered) {
                if (!accounts.add(member.accountId) || !roots.add(member.roster.body.rootKey)
                        || !keys.add(member.conversationKey)) throw invalid();
            }
            if (!Collections.disjoint(roots, keys)) throw invalid();
            this.members = Collections.unmodifiableList(ordered);
        }

        JSONObject json() throws Exception {
            JSONArray out = new JSONArray();
            for (Member member : members) out.put(member.json());
            return new JSONObject().put("conversationId", conversationId)
                    .put("contextId", contextId).put("generation", generation).put("members", out);
        }

        /**
         * Yields [conversationId,contextId,generation,[[member],...]], with each member as
         * [accountId,joinedPosition,conversationKey,rosterDigest,rosterSignature]. out begins with
         * the member list's opening bracket, so a comma is needed only once it holds more than
         * that bracket. The trailing ]] closes the member list and the outer array.
         */
        String canonical() {
            StringBuilder out = new StringBuilder("[");
            for (Member member : members) {
                if (out.length() > 1) out.append(',');
                out.append('[').append(q(member.accountId)).append(',')
                        .append(member.joinedPosition).append(',')
                        .append(q(member.conversationKey)).append(',')
                        .append(q(member.roster.body.digest)).append(',')
                        .append(q(member.roster.signature)).append(']');
            }
            return "[" + q(conversationId) + "," + q(contextId) + "," + generation + "," + out + "]]";
        }

        static Pin parse(JSONObject value) throws Exception {
            BrowserDeviceRoster.exact(value, "conversationId", "contextId", "generation", "members");
            JSONArray source = value.getJSONArray("members");
            // The limit of 100 is checked here before any Member is built, and again in the Pin
            // constructor.
            if (source.length() > 100) throw invalid();
            List<Member> members = new ArrayList<>();
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.getJSONObject(index);
                BrowserDeviceRoster.exact(item, "accountId", "joinedPosition", "conversationKey", "roster");
                members.add(new Member(BrowserDeviceRoster.string(item, "accountId"),
                        BrowserDeviceRoster.integer(item.get("joinedPosition")),
                        BrowserDeviceRoster.string(item, "conversationKey"),
                        BrowserDeviceRoster.Signed.parse(item.getJSONObject("roster"))));
            }
            return new Pin(BrowserDeviceRoster.string(value, "conversationId"),
                    BrowserDeviceRoster.string(value, "contextId"),
                    BrowserDeviceRoster.integer(value.get("generation")), members);
        }
    }

    /**
     * One pinned member. Its account id must equal the account id inside its signed roster, and
     * joinedPosition runs from 0 up to below 2^53 - 1.
     */
    public static final class Member {
        public final String accountId;
        public final long joinedPosition;
        public final String conversationKey;
        public final BrowserDeviceRoster.Signed roster;

        public Member(String accountId, long joinedPosition, String conversationKey,
                      BrowserDeviceRoster.Signed roster) {
            this.accountId = BrowserDeviceRoster.uuid(accountId);
            this.conversationKey = BrowserDeviceRoster.key(conversationKey, 32);
            if (joinedPosition < 0L || joinedPosition >= 9007199254740991L
                    || roster == null || !accountId.equals(roster.body.accountId)) throw invalid();
            this.joinedPosition = joinedPosition; this.roster = roster;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("accountId", accountId)
                    .put("joinedPosition", joinedPosition)
                    .put("conversationKey", conversationKey).put("roster", roster.json());
        }
    }

    /**
     * Both grant and capability canonical forms quote strings through BrowserLinkQr.quote, so they
     * quote the same way.
     */
    private static String q(String value) { return BrowserLinkQr.quote(value); }
    /**
     * Every failure in this file shares one message, so a caller cannot tell which check failed.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("invalid_group_grant");
    }
}
