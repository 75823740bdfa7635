/*
 * Builds and checks the JSON plaintext of one epoch-channel application event. encode fills a
 * frame from the policy's own member and the caller's id, body and optional metadata, then runs it
 * through validateStored before returning UTF-8 bytes. parse decodes received bytes and runs the
 * same checks against the claimed sending device. validateStored checks shape and field types
 * first, throwing the format code, then looks the sender up in the policy and compares the sender
 * and recipient accounts, throwing untrusted_actor on a mismatch; formatError tells those two
 * outcomes apart.
 */
package com.welrilio.messenger.mlslab;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The plaintext of one application event in an epoch channel: who sends it (account and device),
 * to which account, the message id and body, and from version 2 on its metadata (createdAt,
 * replyTo, editOf, deleteOf, absent links as null). A malformed frame fails with a format error,
 * which callers keep as an opaque event; a frame from outside the policy fails otherwise.
 */
final class EpochApplicationCodec {
    private static final String PROTOCOL = "shumim-epoch-app-v1";
    private static final String FORMAT = "epoch_application_format";

    private EpochApplicationCodec() {}

    static byte[] encode(PrimaryDeviceMessages.Policy policy, String id, String body, JSONObject meta) throws Exception {
        PrimaryDeviceMessages.Member self = member(policy, policy.selfId);
        // Version 1 frames carry exactly seven keys; version 2 adds meta as the eighth, which is
        // the count validateStored checks.
        JSONObject frame = new JSONObject().put("version", meta == null ? 1 : 2).put("protocol", PROTOCOL).put("id", id)
            .put("senderAccount", self.accountId).put("senderDevice", self.id)
            .put("recipientAccount", recipient(policy, self.accountId)).put("body", body);
        if (meta != null) {
            // Missing links are written as JSONObject.NULL, not null, because org.json drops a key
            // put with null, and validateStored requires all four meta keys.
            frame.put("meta", new JSONObject().put("createdAt", meta.getLong("createdAt"))
                .put("replyTo", meta.opt("replyTo") == null ? JSONObject.NULL : meta.get("replyTo"))
                .put("editOf", meta.opt("editOf") == null ? JSONObject.NULL : meta.get("editOf"))
                .put("deleteOf", meta.opt("deleteOf") == null ? JSONObject.NULL : meta.get("deleteOf")));
        }
        // Running the receiver's checks on the outgoing frame makes a body over 4000 characters or
        // an unknown self device fail before any bytes are produced.
        validateStored(policy, policy.selfId, frame);
        return frame.toString().getBytes(StandardCharsets.UTF_8);
    }

    static JSONObject parse(PrimaryDeviceMessages.Policy policy, String sender, byte[] plain) throws Exception {
        JSONObject frame;
        try {
            frame = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any decoding failure becomes the format code, so formatError recognises it.
            throw new IllegalStateException(FORMAT, e);
        }
        validateStored(policy, sender, frame);
        return frame;
    }

    static void validateStored(PrimaryDeviceMessages.Policy policy, String sender, JSONObject frame) throws Exception {
        int version = frame.optInt("version", 0);
        Object meta = frame.opt("meta");
        // For example, version 1 with a meta key, version 2 without an object meta, or any other
        // version fails the first clause; a version 1 frame with one extra key fails the count of
        // seven.
        if ((version != 1 || meta != null) && (version != 2 || !(meta instanceof JSONObject)) ||
                frame.length() != (version == 1 ? 7 : 8) || !PROTOCOL.equals(frame.opt("protocol")) ||
                !(frame.opt("body") instanceof String) || frame.getString("body").isEmpty() ||
                frame.getString("body").length() > 4000 || !(frame.opt("senderAccount") instanceof String) ||
                !(frame.opt("recipientAccount") instanceof String) || !sender.equals(frame.opt("senderDevice")))
            throw new IllegalStateException(FORMAT);
        FreshCutoverStore.messageId(frame.getString("id"));
        if (meta != null) {
            JSONObject m = (JSONObject) meta;
            // Four keys, with only createdAt and the three links allowed, means each must appear
            // exactly once; each non-null link must be a message id.
            if (m.length() != 4 || m.getLong("createdAt") < 1) throw new IllegalStateException(FORMAT);
            for (Iterator<String> keys = m.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.equals("createdAt")) continue;
                if (!key.equals("replyTo") && !key.equals("editOf") && !key.equals("deleteOf"))
                    throw new IllegalStateException(FORMAT);
                if (!m.isNull(key)) FreshCutoverStore.messageId(m.getString(key));
            }
        }
        // The account checks come after the format checks, so a malformed frame reports the format
        // code even from an unknown device.
        PrimaryDeviceMessages.Member member = member(policy, sender);
        if (!member.accountId.equals(frame.getString("senderAccount")) ||
                !recipient(policy, member.accountId).equals(frame.getString("recipientAccount")))
            throw new IllegalStateException("untrusted_actor");
    }

    static boolean formatError(Exception error) {
        return error instanceof IllegalStateException && FORMAT.equals(error.getMessage());
    }

    /** Chat content that is neither a photo nor other protected media. */
    static boolean ordinaryNonMedia(JSONObject frame) throws Exception {
        String body = frame.getString("body");
        return DevicePhotoBody.content(body) == null && DeviceProtectedMediaBody.content(body) == null;
    }

    private static PrimaryDeviceMessages.Member member(PrimaryDeviceMessages.Policy policy, String device) {
        for (PrimaryDeviceMessages.Member member : policy.members) if (member.id.equals(device)) return member;
        throw new IllegalStateException("untrusted_actor");
    }

    /** A group is addressed as a whole; a contact chat to the other account; the own chat to itself. */
    private static String recipient(PrimaryDeviceMessages.Policy policy, String account) {
        if (policy.groupChat) return policy.conversationId;
        // In a contact chat the first member on another account is the recipient; if every member
        // shares the account, as in the own chat, the account addresses itself.
        for (PrimaryDeviceMessages.Member member : policy.members) {
            if (!member.accountId.equals(account)) return member.accountId;
        }
        return account;
    }
}
