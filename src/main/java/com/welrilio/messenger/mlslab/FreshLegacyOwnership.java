/*
 * Checks that a legacy conversation key, read as newline-separated fields, and a JSON owner record
 * both belong to one authenticated identity and 32-byte signer, then checks application headers
 * against what was accepted. verify runs its checks in a fixed order: size limits, then the owner
 * record, then the shared key fields, then the direct or group branch. It then rebuilds a scope
 * string whose hash must equal the device binding, and returns an object holding the checked
 * values. validateApplication works only on such an object and compares a JSON header's fields
 * with those stored values. Failed checks made here throw the IllegalStateException from fail,
 * while malformed JSON or Base64 fails with the library's own exception.
 */
package com.welrilio.messenger.mlslab;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Legacy envelope and application-header ownership proof. */
final class FreshLegacyOwnership {
    /**
     * These fields are set only by verify: context holds the group id, revision holds the
     * generation, and scope() rebuilds the hashed string from them.
     */
    final String kind;
    final String server;
    final String conversation;
    final String context;
    final String owner;
    final String peer;
    final long revision;
    final String scopeDigest;

    private FreshLegacyOwnership(String kind, String server, String conversation, String context,
            String owner, String peer, long revision, String scopeDigest) {
        this.kind = kind;
        this.server = server;
        this.conversation = conversation;
        this.context = context;
        this.owner = owner;
        this.peer = peer;
        this.revision = revision;
        this.scopeDigest = scopeDigest;
    }

    static FreshLegacyOwnership verify(String deviceBinding, byte[] messageKey, byte[] sourceOwner,
            byte[] mlsSigner, String serverOrigin, String authenticatedIdentity, String conversationRoot)
            throws Exception {
        FreshCutoverStore.uuid(authenticatedIdentity);
        FreshCutoverStore.uuid(conversationRoot);
        FreshCutoverStore.digest(deviceBinding);
        // Bounds are 1 to 65536 bytes of key text, at most 4194304 bytes of owner record, and
        // exactly 32 signer bytes.
        if (messageKey == null || messageKey.length < 1 || messageKey.length > 65536 ||
                sourceOwner == null || sourceOwner.length > 4194304 || mlsSigner == null ||
                mlsSigner.length != 32) throw fail();
        JSONObject owner = new JSONObject(new String(sourceOwner, StandardCharsets.UTF_8));
        // The owner record's version must be a JSON integer 1, and its identity and public_key
        // arrays must equal the UTF-8 identity and the signer. group_id must be present and not
        // null, and it is compared once the key text supplies the group id.
        if (!integerEquals(owner.get("version"), 1) ||
                !Arrays.equals(array(owner.getJSONArray("identity")), bytes(authenticatedIdentity)) ||
                !Arrays.equals(array(owner.getJSONArray("public_key")), mlsSigner) ||
                owner.isNull("group_id")) throw fail();
        // The limit -1 keeps trailing empty fields, which the group branch needs in order to see
        // its closing empty field. Fields 0 to 5 are tag, server, conversation, group id,
        // generation (at least 1) and a second decimal (at least 0) that is only checked.
        String[] fields = new String(messageKey, StandardCharsets.UTF_8).split("\n", -1);
        if (fields.length < 7 || !fields[1].equals(serverOrigin) || !fields[2].equals(conversationRoot))
            throw fail();
        String groupId = FreshCutoverStore.uuid(fields[3]);
        if (!Arrays.equals(array(owner.getJSONArray("group_id")), bytes(groupId))) throw fail();
        long generation = FreshCutoverStore.decimal(fields[4], 1);
        FreshCutoverStore.decimal(fields[5], 0);
        String kind;
        String peer = null;
        String scope;
        if (fields[0].equals("shumim-direct-v1")) {
            // Direct layout has the left id at 6, left key at 7, right id at 8 and right key at 9,
            // plus an optional id at 10 that is only checked.
            if (fields.length != 10 && fields.length != 11) throw fail();
            String left = FreshCutoverStore.uuid(fields[6]);
            peer = FreshCutoverStore.uuid(fields[8]);
            if (left.equals(peer) || (!authenticatedIdentity.equals(left) &&
                    !authenticatedIdentity.equals(peer))) throw fail();
            if (fields.length == 11) FreshCutoverStore.uuid(fields[10]);
            byte[] leftKey = key(fields[7]);
            byte[] rightKey = key(fields[9]);
            // The signer must equal the key on the caller's own side; for example, when the caller
            // is the right id, it must equal the key at 9.
            if (!Arrays.equals(mlsSigner, !authenticatedIdentity.equals(left) ? rightKey : leftKey))
                throw fail();
            // After this line, peer holds whichever of the two ids is not the caller.
            peer = authenticatedIdentity.equals(left) ? peer : left;
            kind = "legacy-direct";
            scope = "shumim-direct-v1|" + serverOrigin + "|" + authenticatedIdentity + "|" + groupId +
                    "|" + conversationRoot + "|" + generation;
        } else if (fields[0].equals("shumim-group-mls-v1")) {
            // Group layout puts the creator at 6, member lines from 7 and an empty last field, so
            // the text ends with a newline. Nine fields give one member at 7 with the empty field
            // at 8, and 108 fields give 100 member lines.
            if (fields.length < 9 || fields.length > 108 || !fields[fields.length - 1].isEmpty())
                throw fail();
            String creator = FreshCutoverStore.uuid(fields[6]);
            Set<String> members = new HashSet<>();
            boolean self = false;
            for (int i = 7; i < fields.length - 1; i++) {
                String[] parts = fields[i].split(":", -1);
                // Each member line is id:decimal:key, and a repeated id makes add return false and
                // fails.
                if (parts.length != 3 || !members.add(FreshCutoverStore.uuid(parts[0]))) throw fail();
                FreshCutoverStore.decimal(parts[1], 0);
                byte[] memberKey = key(parts[2]);
                if (parts[0].equals(authenticatedIdentity)) {
                    if (!Arrays.equals(mlsSigner, memberKey)) throw fail();
                    self = true;
                }
            }
            // The caller must be a member whose listed key matched the signer, and the creator
            // must also be a member.
            if (!self || !members.contains(creator) || members.size() > 100) throw fail();
            kind = "legacy-group";
            scope = "shumim-group-v1|" + serverOrigin + "|" + authenticatedIdentity + "|" +
                    conversationRoot + "|" + groupId;
        } else throw fail();
        // Direct scopes end with the generation and group scopes with the group id. A binding made
        // for another server, identity, conversation or group hashes differently and fails.
        if (!FreshCutoverStore.hash(bytes(scope)).equals(deviceBinding)) throw fail();
        return new FreshLegacyOwnership(kind, serverOrigin, conversationRoot, groupId,
                authenticatedIdentity, peer, generation, deviceBinding);
    }

    /**
     * Rebuilds, from the stored fields and in the same order, the exact string that verify hashed.
     */
    String scope() {
        return kind.equals("legacy-direct")
                ? "shumim-direct-v1|" + server + "|" + owner + "|" + context + "|" +
                conversation + "|" + revision
                : "shumim-group-v1|" + server + "|" + owner + "|" + conversation + "|" + context;
    }

    /**
     * Any header value that differs from what verify accepted fails, and a missing key fails
     * inside JSONObject.get.
     */
    void validateApplication(String applicationBinding, byte[] application) throws Exception {
        JSONObject value = new JSONObject(new String(application, StandardCharsets.UTF_8));
        for (String name : new String[]{"server", "conversationId", "contextId", "sender", "id"})
            if (!(value.get(name) instanceof String)) throw fail();
        if (!value.getString("server").equals(server) ||
                !value.getString("conversationId").equals(conversation) ||
                !value.getString("contextId").equals(context) ||
                !value.getString("sender").equals(owner) ||
                !value.getString("id").equals(applicationBinding)) throw fail();
        Object revisionValue = value.get(kind.equals("legacy-direct") ? "contactRevision" : "generation");
        // Both comparisons are needed: a value of 3.5 against revision 3 passes longValue (3) but
        // fails doubleValue.
        if (!(revisionValue instanceof Number) || ((Number) revisionValue).doubleValue() != revision ||
                ((Number) revisionValue).longValue() != revision) throw fail();
        if (kind.equals("legacy-direct")) {
            // Direct headers also need integer version 1 and a recipient equal to peer, while
            // group headers need the group message type instead.
            if (!integerEquals(value.get("version"), 1) || !peer.equals(value.get("recipient"))) throw fail();
        } else if (!"shumim-group-message-v1".equals(value.get("type"))) throw fail();
    }

    /**
     * Only Integer or Long values count, so a Double or BigDecimal equal to the expected value
     * still fails.
     */
    private static boolean integerEquals(Object value, long expected) {
        return (value instanceof Integer || value instanceof Long) &&
                ((Number) value).longValue() == expected;
    }

    /**
     * Turns a JSON array of at most 128 whole numbers from 0 to 255 into bytes. Values such as
     * 7.5, -1 or 256 fail, and an empty array gives an empty result.
     */
    static byte[] array(JSONArray magnitudes) throws Exception {
        if (magnitudes.length() > 128) throw fail();
        byte[] result = new byte[magnitudes.length()];
        for (int i = 0; i < result.length; i++) {
            Object value = magnitudes.get(i);
            if (!(value instanceof Number) || ((Number) value).doubleValue() !=
                    ((Number) value).intValue() || ((Number) value).intValue() < 0 ||
                    ((Number) value).intValue() > 255) throw fail();
            result[i] = (byte) ((Number) value).intValue();
        }
        return result;
    }

    private static byte[] key(String text) {
        byte[] bytes = Base64.getDecoder().decode(text);
        // Re-encoding must reproduce the text, so only the padded 44-character form of 32 bytes
        // passes, and unpadded text that the decoder accepts fails here.
        if (bytes.length != 32 || !Base64.getEncoder().encodeToString(bytes).equals(text))
            throw fail();
        return bytes;
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns rather than throws, so callers write throw fail() and every check shares one
     * message.
     */
    static IllegalStateException fail() {
        return new IllegalStateException("fresh_source_ownership_required");
    }
}
