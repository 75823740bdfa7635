/*
 * Records, per cutover target claim, the descriptor of an uploaded photo as a sealed eight-element
 * JSON array in social_metadata, and checks that the upload exists and has not expired. plan
 * rebuilds the expected media source and lookup from the claim and, when a row exists, requires it
 * to match them exactly; record and requireUploaded both start from plan. Every read and write
 * needs an open transaction and an identity row equal to owner. Claims whose body carries no photo
 * yield no plan, which requireUploaded accepts and record rejects.
 */
package com.welrilio.messenger.mlslab;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EpochPhotoUploadStore {
    private static final String PREFIX = "epoch-photo-upload-v1:";
    private final SQLiteDatabase db;
    private final KeyProtector protector;
    private final String owner;
    private final String origin;

    EpochPhotoUploadStore(SQLiteDatabase db, KeyProtector protector, String owner, String origin) {
        this.db = db;
        this.protector = protector;
        this.owner = owner;
        this.origin = origin;
    }

    /**
     * A failed transaction or identity check throws the generic changed error.
     */
    private void locked() {
        if (!db.inTransaction()) throw bad();
        try (Cursor cursor = db.rawQuery("SELECT value FROM social_metadata WHERE key='identity'", null)) {
            if (!cursor.moveToFirst() || !owner.equals(cursor.getString(0))) throw bad();
        }
    }

    /**
     * One row per target and event id.
     */
    private String key(FreshCutoverStore.TargetClaim claim) {
        return PREFIX + claim.negative.proposal.target + ":" + claim.eventId;
    }

    /**
     * Returns null for a body without photo content; otherwise Plan.descriptor holds the checked
     * stored descriptor, or null when nothing is stored yet.
     */
    Plan plan(FreshCutoverStore.TargetClaim claim, long expiresAfter) throws Exception {
        locked();
        claim.recheck();
        String text = DevicePhotoBody.content(claim.body());
        if (text == null) return null;
        FreshCutoverStore.NotAcceptedHandoff handoff = claim.negative;
        if (!owner.equals(handoff.proposal.account) || !origin.equals(handoff.origin()) ||
                expiresAfter < 1) throw bad();
        DevicePhotoBody.validate(claim.body(), handoff.proposal.conversation, handoff.evidence.id, owner);
        JSONObject descriptor = new JSONObject(text.substring("shumim-photo-v1:".length()));
        JSONObject event = claim.identity();
        event.remove("channelId");
        String channel = handoff.evidence.source.context;
        boolean linked = handoff.evidence.source.kind.equals("linked");
        // Linked sources derive the media id from the source context and ordinary ones reuse the
        // descriptor id, while the lookup's media id is always derived from the target.
        JSONObject source = new JSONObject().put("transport", linked ? "linked" : "ordinary").put("mediaId",
                linked ? DevicePhotoObject.id(origin, handoff.proposal.conversation, channel, owner,
                handoff.evidence.id, descriptor.getString("id")) : descriptor.getString("id"))
                .put("contextId", channel);
        JSONObject lookup = new JSONObject().put("version", 1).put("event", event)
                .put("mediaId", DevicePhotoObject.id(origin, handoff.proposal.conversation,
                        handoff.proposal.target, owner, handoff.evidence.id, descriptor.getString("id")))
                .put("semanticMessageId", handoff.evidence.id).put("index", 0)
                .put("sha256", descriptor.getString("sha256"))
                .put("size", descriptor.getLong("size"));
        String receipt = read(key(claim));
        String result = null;
        if (receipt != null) {
            JSONArray value = new JSONArray(receipt);
            // A stored row must match binding, source, lookup and expiresAfter exactly, so a
            // changed claim or deadline throws instead of reusing an old upload.
            if (value.length() != 8 || value.getInt(0) != 1 || !owner.equals(value.getString(1)) ||
                    !origin.equals(value.getString(2)) || !claim.binding.equals(value.getString(3)) ||
                    !same(source, value.getJSONObject(4)) || !same(lookup, value.getJSONObject(5)) ||
                    value.getLong(6) != expiresAfter) throw bad();
            result = checkedDescriptor(lookup, value.getJSONObject(7), expiresAfter).toString();
        }
        return new Plan(claim.binding, claim.body(), lookup, source, result, claim.eventId,
                handoff.proposal.target, expiresAfter);
    }

    /**
     * Recording the same descriptor again returns quietly and a different one throws; a new row is
     * quota-checked, sealed and inserted, then the claim is rechecked.
     */
    void record(FreshCutoverStore.TargetClaim claim, long expiresAfter, JSONObject descriptor)
            throws Exception {
        Plan plan = plan(claim, expiresAfter);
        if (plan == null) throw bad();
        JSONObject checked = checkedDescriptor(new JSONObject(plan.lookup), descriptor, expiresAfter);
        if (plan.descriptor != null) {
            if (!same(new JSONObject(plan.descriptor), checked)) throw bad();
            return;
        }
        // Each row must be text of 40 to 16,384 characters; the limit is applied after the full
        // scan, refusing at 16,384 rows or above 8,372,224 total characters.
        long count = 0;
        long bytes = 0;
        try (Cursor cursor = db.rawQuery(
                "SELECT typeof(value),length(value) FROM social_metadata WHERE key LIKE 'epoch-photo-upload-v1:%'",
                null)) {
            while (cursor.moveToNext()) {
                if (!"text".equals(cursor.getString(0)) || cursor.getLong(1) < 40 || cursor.getLong(1) > 16_384)
                    throw bad();
                count++;
                bytes = Math.addExact(bytes, cursor.getLong(1));
            }
        }
        if (count >= 16_384 || bytes > 8_372_224) throw new IllegalStateException("epoch_photo_upload_quota");
        String key = key(claim);
        byte[] plain = new JSONArray().put(1).put(owner).put(origin).put(claim.binding)
                .put(new JSONObject(plan.source)).put(new JSONObject(plan.lookup)).put(expiresAfter)
                .put(checked).toString().getBytes(StandardCharsets.UTF_8);
        try {
            // The 8,192-byte cap matches what read accepts; sealed and plain buffers are zeroed on
            // every path.
            if (plain.length > 8_192) throw bad();
            byte[] sealed = protector.seal(aad(key), plain);
            try {
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("value", Base64.getEncoder().encodeToString(sealed));
                db.insertOrThrow("social_metadata", null, values);
            } finally {
                Arrays.fill(sealed, (byte) 0);
            }
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        // A claim that changed while the row was written makes record throw here.
        claim.recheck();
    }

    /**
     * Non-photo claims pass; a photo claim throws pending without a descriptor and expired once
     * expiresAt is at or before now, e.g. expiresAt 1000 with now 1000 fails.
     */
    void requireUploaded(FreshCutoverStore.TargetClaim claim, long expiresAfter, long now)
            throws Exception {
        Plan plan = plan(claim, expiresAfter);
        if (plan == null) return;
        if (plan.descriptor == null) throw new IllegalStateException("epoch_photo_upload_pending");
        if (new JSONObject(plan.descriptor).getLong("expiresAt") <= now)
            throw new IllegalStateException("epoch_photo_upload_expired");
    }

    /**
     * Accepts the seven lookup fields plus an Integer or Long expiresAt from 1 to maximumExpiry,
     * so a Double or string expiry fails; the result is rebuilt from lookup, not from value.
     */
    private JSONObject checkedDescriptor(JSONObject lookup, JSONObject value, long maximumExpiry)
            throws Exception {
        if (value.length() != 8 || !value.has("expiresAt"))
            throw bad();
        Object expiry = value.get("expiresAt");
        if (!(expiry instanceof Integer) && !(expiry instanceof Long)) throw bad();
        long expiresAt = ((Number) expiry).longValue();
        if (expiresAt < 1 || expiresAt > maximumExpiry)
            throw bad();
        JSONObject withoutExpiry = new JSONObject(value.toString());
        withoutExpiry.remove("expiresAt");
        if (!same(lookup, withoutExpiry)) throw bad();
        return new JSONObject(lookup.toString()).put("expiresAt", expiresAt);
    }

    /**
     * Needs text of 40 to 16,384 characters whose Base64 re-encodes identically, and an opened
     * plaintext of at most 8,192 bytes that survives a UTF-8 round trip.
     */
    private String read(String key) throws Exception {
        locked();
        try (Cursor cursor = db.rawQuery("SELECT typeof(value),value FROM social_metadata WHERE key=?",
                new String[]{key})) {
            if (!cursor.moveToFirst()) return null;
            if (!"text".equals(cursor.getString(0))) throw bad();
            String encoded = cursor.getString(1);
            if (encoded.length() < 40 || encoded.length() > 16_384) throw bad();
            byte[] bytes = Base64.getDecoder().decode(encoded);
            byte[] plain = null;
            try {
                if (!Base64.getEncoder().encodeToString(bytes).equals(encoded)) throw bad();
                plain = protector.open(aad(key), bytes);
                if (plain.length > 8_192) throw bad();
                String result = new String(plain, StandardCharsets.UTF_8);
                if (!Arrays.equals(plain, result.getBytes(StandardCharsets.UTF_8))) throw bad();
                return result;
            } finally {
                Arrays.fill(bytes, (byte) 0);
                if (plain != null) Arrays.fill(plain, (byte) 0);
            }
        }
    }

    /**
     * seal and open both receive this string, tying each value to owner, origin and its row key.
     */
    private String aad(String key) {
        return "epoch:photo-upload:" + owner + ":" + origin + ":" + key;
    }

    /**
     * Key-order-insensitive deep comparison; numbers compare by text, so Integer 5 equals Long 5
     * but not 5.0, and other values use equals.
     */
    private static boolean same(JSONObject a, JSONObject b) throws Exception {
        if (a.length() != b.length()) return false;
        Iterator<String> keys = a.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!b.has(key)) return false;
            Object left = a.get(key);
            Object right = b.get(key);
            if (left instanceof JSONObject) {
                if (!(right instanceof JSONObject) || !same((JSONObject) left, (JSONObject) right)) return false;
            } else if (left instanceof Number && right instanceof Number) {
                if (!left.toString().equals(right.toString())) return false;
            } else if (!left.equals(right)) {
                return false;
            }
        }
        return true;
    }

    private static IllegalStateException bad() {
        return new IllegalStateException("epoch_photo_upload_changed");
    }

    /**
     * lookup and source are held as JSON text and must be reparsed; channel holds the claim's
     * target and deadline the expiresAfter passed to plan.
     */
    public static final class Plan {
        final String binding;
        final String body;
        final String lookup;
        final String source;
        final String descriptor;
        final String eventId;
        final String channel;
        final long deadline;

        private Plan(String binding, String body, JSONObject lookup, JSONObject source, String descriptor,
                     String eventId, String channel, long deadline) {
            this.binding = binding;
            this.body = body;
            this.lookup = lookup.toString();
            this.source = source.toString();
            this.descriptor = descriptor;
            this.eventId = eventId;
            this.channel = channel;
            this.deadline = deadline;
        }
    }
}
