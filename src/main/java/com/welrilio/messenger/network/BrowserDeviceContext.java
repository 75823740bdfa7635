/*
 * Parses a linked-device context descriptor, hashes a canonical form of it and turns it into a
 * PrimaryDeviceMessages.Policy by matching the rosters it names. The constructor checks every
 * field and the account count for the version, then hashes canonical(). json() writes the same
 * fields back, which lets rebase swap in new roster generations and reparse. authorize,
 * authorizeGroup and authorizeSelf each check their pin or version first and then share policy(),
 * which matches each roster's generation, digest and server and collects its devices as members.
 * readOnlyBacklog instead checks signed older rosters and keeps the members of an already
 * authorized policy.
 */
package com.welrilio.messenger.network;

import com.welrilio.messenger.mlslab.PrimaryDeviceMessages;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The descriptor of one linked-device message context: version 1 for a contact chat, 2 for the
 * account's own chat, 3 for a group. It names the accounts by roster generation and digest; the
 * authorize methods check it against the pinned conversation and rosters and yield the Policy
 * whose members may take part.
 */
public final class BrowserDeviceContext {
    public final int version;
    public final String server, conversationId, legacyContextId, contextId, leader, digest;
    public final long contactRevision;
    /**
     * Insertion order is kept, so canonical() and json() list accounts as the descriptor listed
     * them; the same accounts in another order give another digest. digests is keyed by the same
     * ids.
     */
    private final Map<String, Long> generations = new LinkedHashMap<>();
    private final Map<String, String> digests = new HashMap<>();

    public BrowserDeviceContext(JSONObject descriptor) {
        // Any failure while reading, such as a missing or extra key, a non-integer or a non-UUID
        // id, is rethrown below as invalid_device_context.
        try {
            BrowserDeviceRoster.exact(descriptor, "version", "server", "conversationId", "legacyContextId", "contextId",
                "contactRevision", "accounts", "leaderDeviceId");
            // The version's range is checked after the loop, together with the account count.
            version = (int) BrowserDeviceRoster.integer(descriptor.get("version"));
            server = BrowserDeviceRoster.server(BrowserDeviceRoster.string(descriptor, "server"));
            conversationId = BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(descriptor, "conversationId"));
            legacyContextId = BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(descriptor, "legacyContextId"));
            contextId = BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(descriptor, "contextId"));
            contactRevision = BrowserDeviceRoster.integer(descriptor.get("contactRevision"));
            leader = BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(descriptor, "leaderDeviceId"));
            JSONArray accounts = descriptor.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                BrowserDeviceRoster.exact(account, "id", "generation", "digest");
                String id = BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(account, "id"));
                String rosterDigest = BrowserDeviceRoster.string(account, "digest");
                long generation = BrowserDeviceRoster.integer(account.get("generation"));
                // put returns the earlier value for a repeated id, so a duplicate account is
                // caught here while the first entry is still recorded.
                if (generation < 1 || !BrowserDeviceRoster.isHash(rosterDigest) || generations.put(id, generation) != null)
                    throw new IllegalArgumentException();
                digests.put(id, rosterDigest);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid_device_context", e);
        }
        // Version 1 needs exactly two accounts, version 2 exactly one and version 3 from 1 to 100;
        // a version 1 descriptor with three accounts throws. The new and legacy context ids must
        // also differ.
        int count = generations.size();
        if (version < 1 || version > 3 || contactRevision < 1 || legacyContextId.equals(contextId) ||
                (version == 1 ? count != 2 : version == 2 ? count != 1 : count < 1 || count > 100))
            throw new IllegalArgumentException("invalid_device_context");
        // The digest is taken only after every check has passed.
        digest = BrowserDeviceRoster.hash(canonical());
    }

    private byte[] canonical() {
        // Fixed tag, then the scalar fields in a fixed order, then one [id,generation,digest]
        // triple per account in map order, then the leader; numbers are written bare and strings
        // through BrowserLinkQr.quote.
        StringBuilder out = new StringBuilder("[").append(BrowserLinkQr.quote("shumim-device-context-v1")).append(',')
            .append(version).append(',').append(BrowserLinkQr.quote(server)).append(',').append(BrowserLinkQr.quote(conversationId))
            .append(',').append(BrowserLinkQr.quote(legacyContextId)).append(',').append(BrowserLinkQr.quote(contextId)).append(',')
            .append(contactRevision).append(",[");
        String separator = "";
        for (Map.Entry<String, Long> account : generations.entrySet()) {
            out.append(separator).append('[').append(BrowserLinkQr.quote(account.getKey())).append(',')
                .append(account.getValue()).append(',').append(BrowserLinkQr.quote(digests.get(account.getKey()))).append(']');
            separator = ",";
        }
        return out.append("],").append(BrowserLinkQr.quote(leader)).append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    public JSONObject json() {
        try {
            JSONArray accounts = new JSONArray();
            for (Map.Entry<String, Long> account : generations.entrySet()) {
                // Same keys as the constructor reads, so json() output parses back into an equal
                // descriptor.
                accounts.put(new JSONObject().put("id", account.getKey()).put("generation", (long) account.getValue())
                    .put("digest", digests.get(account.getKey())));
            }
            return new JSONObject().put("version", version).put("server", server).put("conversationId", conversationId)
                .put("legacyContextId", legacyContextId).put("contextId", contextId).put("contactRevision", contactRevision)
                .put("accounts", accounts).put("leaderDeviceId", leader);
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid_device_context", e);
        }
    }

    /** A contact chat: this owner's roster and the pinned peer's, exactly the two named accounts. */
    public PrimaryDeviceMessages.Policy authorize(String owner, BrowserContactTrust.Pin pin, BrowserDeviceRoster own,
            BrowserDeviceRoster peer, long until) {
        // The pin's contextId is compared with legacyContextId, and the pinned account must be the
        // peer roster's account.
        if (version != 1 || !server.equals(pin.server) || !conversationId.equals(pin.conversationId) ||
                !legacyContextId.equals(pin.contextId) || contactRevision != pin.contactRevision ||
                !peer.accountId.equals(pin.accountId))
            throw new IllegalStateException("wrong_contact_context");
        return policy(owner, List.of(own, peer), until);
    }

    public PrimaryDeviceMessages.Policy authorizeGroup(String owner, BrowserGroupGrant.Pin pin, long until) {
        // For a group the pin's generation stands in for contactRevision, and its contextId again
        // matches legacyContextId.
        if (version != 3 || !conversationId.equals(pin.conversationId) || !legacyContextId.equals(pin.contextId) ||
                contactRevision != pin.generation)
            throw new IllegalStateException("wrong_group_context");
        List<BrowserDeviceRoster> rosters = new ArrayList<>();
        for (BrowserGroupGrant.Member member : pin.members) {
            // A member's stated account must be the account of the roster it carries, so no member
            // can bring another account's roster.
            if (!member.accountId.equals(member.roster.body.accountId)) throw new IllegalStateException("wrong_group_context");
            rosters.add(member.roster.body);
        }
        return policy(owner, rosters, until);
    }

    public PrimaryDeviceMessages.Policy authorizeSelf(String owner, BrowserDeviceRoster roster, long until) {
        // A self context must name contact revision 1.
        if (version != 2 || contactRevision != 1) throw new IllegalStateException("wrong_self_context");
        return policy(owner, List.of(roster), until);
    }

    /** The same descriptor naming the given rosters' generations and digests for its accounts. */
    public BrowserDeviceContext rebase(Map<String, BrowserDeviceRoster> rosters) {
        // Starting from json() carries every other field over; only accounts is replaced.
        JSONObject next = json();
        try {
            JSONArray accounts = new JSONArray();
            for (String id : generations.keySet()) {
                BrowserDeviceRoster roster = rosters.get(id);
                // A missing roster, or one under another account, throws context_members_changed,
                // which the first catch passes on unwrapped. Rosters for ids this descriptor does
                // not name are ignored.
                if (roster == null || !roster.accountId.equals(id)) throw new IllegalStateException("context_members_changed");
                accounts.put(new JSONObject().put("id", id).put("generation", roster.generation).put("digest", roster.digest));
            }
            // Reparsing revalidates the new entries and computes the rebased descriptor's own
            // digest.
            return new BrowserDeviceContext(next.put("accounts", accounts));
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid_device_context", e);
        }
    }

    /**
     * A sealed backlog context was made under older rosters. The proof carries those signed
     * rosters: each must be the one this descriptor names and must verify under the root key of
     * the account's current roster. The policy keeps the current members but this descriptor.
     */
    public PrimaryDeviceMessages.Policy readOnlyBacklog(String owner, PrimaryDeviceMessages.Policy authorized,
            Map<String, BrowserDeviceRoster> rosters, JSONObject proof, BrowserContactTrust.Verifier verifier) {
        try {
            BrowserDeviceRoster.exact(proof, "rosters");
            JSONArray items = proof.getJSONArray("rosters");
            Map<String, BrowserDeviceRoster> seen = new HashMap<>();
            for (int i = 0; i < items.length(); i++) {
                BrowserDeviceRoster.Signed signed = BrowserDeviceRoster.Signed.parse(items.getJSONObject(i));
                BrowserDeviceRoster old = signed.body, current = rosters.get(old.accountId);
                Long generation = generations.get(old.accountId);
                // Each proof roster must match this descriptor's generation and digest for its
                // account, share the current roster's root key and server, and appear only once;
                // seen.put returns non-null on a repeat.
                if (current == null || generation == null || generation != old.generation ||
                        !digests.get(old.accountId).equals(old.digest) || !old.rootKey.equals(current.rootKey) ||
                        !old.server.equals(server) || seen.put(old.accountId, old) != null)
                    throw new IllegalStateException("invalid_backlog_proof");
                // The old roster's binding is checked against its signature under the root key,
                // which the line above tied to the current roster.
                verifier.roster(old.binding(), Base64.getUrlDecoder().decode(old.rootKey),
                    Base64.getUrlDecoder().decode(signed.signature));
            }
            // The proof must cover exactly the named accounts; a group context naming three
            // accounts with proof for two fails.
            if (!seen.keySet().equals(generations.keySet()) || !authorized.selfId.equals(owner))
                throw new IllegalStateException("invalid_backlog_proof");
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            // Anything else, such as malformed JSON or bad base64, becomes invalid_backlog_proof.
            throw new IllegalStateException("invalid_backlog_proof", e);
        }
        // The policy takes this descriptor's ids, digest and leader, but retention and members
        // from the authorized policy.
        return new PrimaryDeviceMessages.Policy(contextId, conversationId, digest, owner, leader, version == 2, version == 3,
            authorized.retainUntil, authorized.members);
    }

    /**
     * The rosters must be exactly the named accounts at the named generations, on this server,
     * with the owner's primary device among them and the leader one of their devices.
     */
    private PrimaryDeviceMessages.Policy policy(String owner, List<BrowserDeviceRoster> rosters, long until) {
        // until is the policy's retention and must be positive; the list must hold one roster per
        // named account.
        if (until < 1 || rosters.size() != generations.size()) throw new IllegalStateException("context_members_changed");
        List<PrimaryDeviceMessages.Member> members = new ArrayList<>();
        boolean self = false, leading = false;
        for (BrowserDeviceRoster roster : rosters) {
            Long generation = generations.get(roster.accountId);
            if (generation == null || generation != roster.generation || !digests.get(roster.accountId).equals(roster.digest) ||
                    !roster.server.equals(server))
                throw new IllegalStateException("context_members_changed");
            for (BrowserDeviceRoster.Device device : roster.devices) {
                members.add(new PrimaryDeviceMessages.Member(device.id, roster.accountId, device.key, device.expiresAt));
                // The owner counts only as a primary device whose id equals its own roster's
                // account id.
                self |= device.id.equals(owner) && device.kind.equals("primary") && roster.accountId.equals(owner);
                // The leader may be any device in any of the rosters.
                leading |= device.id.equals(leader);
            }
        }
        if (!self || !leading) throw new IllegalStateException("context_members_changed");
        // Version 2 marks a self chat and version 3 a group in the policy.
        return new PrimaryDeviceMessages.Policy(contextId, conversationId, digest, owner, leader, version == 2, version == 3,
            until, members);
    }
}
