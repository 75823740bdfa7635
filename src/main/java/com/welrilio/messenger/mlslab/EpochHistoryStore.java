/*
 * Keeps one sealed receipt per grant context and message in social_metadata, recording that an
 * incoming photo, history frame or application message was accepted. record checks the envelope,
 * the stored message row and a size quota, then seals a twelve-element JSON array and reads it
 * back through completed. Everything except Receipt.committed needs an open transaction and an
 * identity row equal to owner. The checks enforce this order: record inside the transaction,
 * committed after it commits, then Committed.recheck in a later transaction to confirm the row is
 * unchanged.
 */
package com.welrilio.messenger.mlslab;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EpochHistoryStore {
    /**
     * The LIKE scans in requireSemanticMatch and record repeat this literal text, so the prefix
     * and those queries must change together.
     */
    private static final String PREFIX = "epoch-photo-history-v1:";
    private final SQLiteDatabase db;
    private final AccountDeviceStore account;
    private final KeyProtector protector;
    private final String owner;
    private final String origin;

    /**
     * Construction throws unless a transaction is already open and the identity row matches owner.
     */
    EpochHistoryStore(SQLiteDatabase db, AccountDeviceStore account, KeyProtector protector, String owner, String origin) {
        this.db = db;
        this.account = account;
        this.protector = protector;
        this.owner = owner;
        this.origin = origin;
        locked();
    }

    /**
     * read and Receipt.committed also call this, so no receipt is read while the identity row
     * names someone else.
     */
    private void identity() {
        try (Cursor cursor = db.rawQuery("SELECT value FROM social_metadata WHERE key='identity'", null)) {
            if (!cursor.moveToFirst() || !owner.equals(cursor.getString(0))) throw bad();
        }
    }

    private void locked() {
        if (!db.inTransaction()) throw new IllegalStateException("epoch_history_writer_required");
        identity();
    }

    /**
     * messageId is validated before the key is built, so a malformed id fails before any lookup;
     * keys are scoped by grant context, not by conversation.
     */
    private String key(EpochDeviceMessages.Grant grant, String messageId) {
        FreshCutoverStore.messageId(messageId);
        return PREFIX + grant.policy.contextId + ":" + messageId;
    }

    /**
     * Takes the transaction lock and rejects a messages object belonging to another account before
     * asking it for the history binding.
     */
    private String binding(EpochDeviceMessages messages, EpochDeviceMessages.Grant grant) throws Exception {
        locked();
        if (!messages.belongsTo(account)) throw bad();
        return messages.historyBinding(grant);
    }

    /**
     * Every stored array starts with these six elements, and completed compares them one by one
     * against the stored row.
     */
    private JSONArray base(EpochDeviceMessages messages, EpochDeviceMessages.Grant grant, String messageId) throws Exception {
        return new JSONArray().put(1).put(owner).put(origin).put(binding(messages, grant))
                .put(grant.policy.conversationId).put(messageId);
    }

    /**
     * Returns null only when no row exists; a row that decrypts but has the wrong length, prefix
     * or tail fields throws instead of counting as absent.
     */
    Receipt completed(EpochDeviceMessages messages, EpochDeviceMessages.Grant grant, String messageId)
            throws Exception {
        JSONArray expected = base(messages, grant, messageId);
        String storageKey = key(grant, messageId);
        String encoded = read(storageKey);
        if (encoded == null) return null;
        JSONArray value = new JSONArray(encoded);
        if (value.length() != 12) throw bad();
        for (int i = 0; i < expected.length(); i++) {
            if (!expected.get(i).equals(value.get(i))) throw bad();
        }
        FreshCutoverStore.digest(value.getString(6));
        FreshCutoverStore.messageId(value.getString(7));
        FreshCutoverStore.digest(value.getString(8));
        FreshCutoverStore.digest(value.getString(10));
        // Sequence must be a decimal without leading zeros, at most six digits and not above
        // 131,199, so "0", "007" and "131200" are all rejected.
        if (!Arrays.asList("file", "history", "application").contains(value.getString(11)) ||
                !value.getString(9).matches("[1-9][0-9]{0,5}") ||
                Long.parseLong(value.getString(9)) > 131_199L) throw bad();
        return new Receipt(this, storageKey, encoded);
    }

    /**
     * Decrypts every stored receipt and needs at least one whose client id equals the frame id;
     * each such row must also agree on conversation and semantic hash, or a collision is reported.
     * A row for another owner or origin fails the whole scan.
     */
    void requireSemanticMatch(String conversationId, org.json.JSONObject frame) throws Exception {
        locked();
        String signature = semantic(frame);
        String clientId = frame.getString("id");
        boolean found = false;
        int rows = 0;
        try (Cursor cursor = db.rawQuery(
                "SELECT key FROM social_metadata WHERE key LIKE 'epoch-photo-history-v1:%'", null)) {
            while (cursor.moveToNext()) {
                // More than 16,384 rows aborts the scan.
                if (++rows > 16_384) throw bad();
                String encoded = read(cursor.getString(0));
                JSONArray value = new JSONArray(encoded);
                if (value.length() != 12 || !owner.equals(value.getString(1)) ||
                        !origin.equals(value.getString(2))) throw bad();
                if (!clientId.equals(value.getString(7))) continue;
                if (!conversationId.equals(value.getString(4)) || !signature.equals(value.getString(10)))
                    throw new IllegalStateException("epoch_history_collision");
                found = true;
            }
        }
        if (!found) throw new IllegalStateException("epoch_history_prior_frame_required");
    }

    /**
     * Only these fields and four meta fields are hashed, so frames differing elsewhere share a
     * signature; a present meta object needs all four keys because get throws on a missing one.
     */
    private static String semantic(org.json.JSONObject frame) throws Exception {
        JSONArray value = new JSONArray().put(frame.getInt("version")).put(frame.getString("protocol"))
                .put(frame.getString("id")).put(frame.getString("senderAccount"))
                .put(frame.getString("senderDevice")).put(frame.getString("recipientAccount"))
                .put(frame.getString("body"));
        org.json.JSONObject meta = frame.optJSONObject("meta");
        value.put(meta == null ? org.json.JSONObject.NULL : new JSONArray().put(meta.get("createdAt"))
                .put(meta.get("replyTo")).put(meta.get("editOf")).put(meta.get("deleteOf")));
        return FreshCutoverStore.hash(bytes(value.toString()));
    }

    Receipt record(EpochDeviceMessages messages, EpochDeviceMessages.Grant grant, String messageId,
                   String conversationId, boolean receiver) throws Exception {
        return record(messages, grant, messageId, conversationId, receiver, false);
    }

    Receipt recordApplication(EpochDeviceMessages messages, EpochDeviceMessages.Grant grant, String messageId,
                              String conversationId, boolean receiver) throws Exception {
        return record(messages, grant, messageId, conversationId, receiver, true);
    }

    /**
     * A second record for the same grant and message throws at the completed check before any
     * other work.
     */
    private Receipt record(EpochDeviceMessages messages, EpochDeviceMessages.Grant grant, String messageId,
                           String conversationId, boolean receiver, boolean application) throws Exception {
        if (completed(messages, grant, messageId) != null) throw bad();
        JSONObject envelope = application ? messages.incomingApplication(grant, messageId)
                : messages.incomingPhoto(grant, messageId);
        JSONObject value = envelope.getJSONObject("value");
        if (!envelope.getString("token").equals(conversationId)) throw bad();
        org.json.JSONObject frame = value.getJSONObject("frame");
        String clientId = frame.getString("id");
        if (application && !EpochApplicationCodec.ordinaryNonMedia(frame)) throw bad();
        // Receiver entries need an earlier matching receipt for the same frame, sender photos need
        // a photoReceipt in phase received, and non-receiver application messages skip both
        // checks.
        if (receiver) requireSemanticMatch(grant.policy.conversationId, frame);
        else if (!application && !value.getJSONObject("photoReceipt").getString("phase").equals("received"))
            throw bad();
        // The client id must map to a messages row in the grant's conversation with
        // body_protection set and wire_verified equal to 1.
        try (Cursor cursor = db.rawQuery(
                "SELECT conversation_id,body_protection,wire_verified FROM messages WHERE client_id=?",
                new String[]{clientId})) {
            if (!cursor.moveToFirst() || !grant.policy.conversationId.equals(cursor.getString(0)) ||
                    cursor.isNull(1) || cursor.getInt(2) != 1) throw bad();
        }
        long rows = 0;
        long bytes = 0;
        // Each existing row must be text of 40 to 8,192 characters; the write is refused at the
        // 16,384th row or once the total passes 8,380,416, e.g. 1,023 rows at 8,192 total exactly
        // 8,380,416 and still pass.
        try (Cursor cursor = db.rawQuery(
                "SELECT typeof(value),length(value) FROM social_metadata WHERE key LIKE 'epoch-photo-history-v1:%'",
                null)) {
            while (cursor.moveToNext()) {
                if (!"text".equals(cursor.getString(0)) || cursor.getLong(1) < 40 || cursor.getLong(1) > 8_192)
                    throw bad();
                if (++rows >= 16_384 || (bytes = Math.addExact(bytes, cursor.getLong(1))) > 8_380_416)
                    throw new IllegalStateException("epoch_history_receipt_limit");
            }
        }
        String storageKey = key(grant, messageId);
        // Indices 6 to 11 hold the envelope token, client id, full-frame hash, sequence, semantic
        // hash and kind; completed and Committed read them by position.
        byte[] plain = bytes(base(messages, grant, messageId).put(conversationId).put(clientId)
                .put(FreshCutoverStore.hash(bytes(frame.toString()))).put(value.getString("sequence"))
                .put(semantic(frame)).put(application ? "application" : receiver ? "history" : "file")
                .toString());
        byte[] sealed = null;
        try {
            if (plain.length > 4_096) throw bad();
            sealed = protector.seal(aad(storageKey), plain);
            ContentValues values = new ContentValues();
            values.put("key", storageKey);
            values.put("value", Base64.getEncoder().encodeToString(sealed));
            db.insertOrThrow("social_metadata", null, values);
        } finally {
            // Both buffers are zeroed even when sealing or the insert throws.
            Arrays.fill(plain, (byte) 0);
            if (sealed != null) Arrays.fill(sealed, (byte) 0);
        }
        // Reading back through completed means the returned Receipt holds the exact stored text
        // and has passed every read-side check.
        return completed(messages, grant, messageId);
    }

    /**
     * A value must be text of 40 to 8,192 characters whose Base64 re-encodes to the identical
     * string, and the opened plaintext must be at most 4,096 bytes and survive a UTF-8 round trip,
     * so malformed UTF-8 is rejected rather than replaced.
     */
    private String read(String storageKey) throws Exception {
        identity();
        try (Cursor cursor = db.rawQuery("SELECT typeof(value),value FROM social_metadata WHERE key=?",
                new String[]{storageKey})) {
            if (!cursor.moveToFirst()) return null;
            if (!"text".equals(cursor.getString(0))) throw bad();
            String encoded = cursor.getString(1);
            if (encoded.length() < 40 || encoded.length() > 8_192) throw bad();
            byte[] encrypted = Base64.getDecoder().decode(encoded);
            byte[] plain = null;
            try {
                if (!Base64.getEncoder().encodeToString(encrypted).equals(encoded)) throw bad();
                plain = protector.open(aad(storageKey), encrypted);
                String text = new String(plain, StandardCharsets.UTF_8);
                if (plain.length > 4_096 || !Arrays.equals(plain, bytes(text))) throw bad();
                return text;
            } finally {
                Arrays.fill(encrypted, (byte) 0);
                if (plain != null) Arrays.fill(plain, (byte) 0);
            }
        }
    }

    private String aad(String storageKey) {
        return "epoch:ordinary:photo-history:" + owner + ":" + origin + ":" + storageKey;
    }

    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static IllegalStateException bad() {
        return new IllegalStateException("epoch_history_receipt_changed");
    }

    public static final class Receipt {
        private final EpochHistoryStore store;
        private final String key;
        private final String row;

        private Receipt(EpochHistoryStore store, String key, String row) {
            this.store = store;
            this.key = key;
            this.row = row;
        }

        boolean application() throws Exception {
            return new JSONArray(row).getString(11).equals("application");
        }

        /**
         * Refuses an open transaction on either store, then re-reads the key between two identity
         * checks and requires exactly the text record returned.
         */
        Committed committed() throws Exception {
            if (store.db.inTransaction()) throw new IllegalStateException("epoch_history_commit_required");
            store.account.requireOutsideTransaction();
            store.identity();
            if (!row.equals(store.read(key))) throw bad();
            store.identity();
            return new Committed(this);
        }
    }

    static final class Committed {
        private final Receipt receipt;

        private Committed(Receipt receipt) {
            this.receipt = receipt;
        }

        boolean application() throws Exception {
            return receipt.application();
        }

        /**
         * True only for sender-side photo receipts, whose kind is file.
         */
        boolean requiresFile() throws Exception {
            return new JSONArray(receipt.row).getString(11).equals("file");
        }

        /**
         * Needs a transaction because completed takes the lock; throws if the row vanished or
         * differs, and returns element 6, the envelope token.
         */
        String recheck(EpochDeviceMessages messages, EpochDeviceMessages.Grant grant, String messageId)
                throws Exception {
            Receipt current = receipt.store.completed(messages, grant, messageId);
            if (current == null || !receipt.key.equals(current.key) || !receipt.row.equals(current.row))
                throw bad();
            return new JSONArray(receipt.row).getString(6);
        }
    }
}
