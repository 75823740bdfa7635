/*
 * Runs the device-context lifecycle over named records in the account store and a device_messages
 * table. prekeys makes or reuses key packages, prepare spends one and copies primary-state into
 * the context state, then the leader's create or a member's join runs the native step on that
 * state and stores the welcome, which send and receiveOutcome require before they seal or open.
 * Sent rows stay pending until acknowledge matches the server's wire; incoming wires are opened,
 * or deferred, and stored with their inner id checked. inboxWalk and advanceInboxWalk keep a
 * per-context inbox cursor guarded by a generation counter, and history reads pages by revision.
 */
package com.welrilio.messenger.mlslab;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Messages between this primary device and the account's linked devices. A Policy fixes who may
 * take part in one device context: its members and their keys, checked against the signed
 * rosters before any message is sealed or opened.
 *
 * The engine keeps one native group per context (group id = context id) in the account store,
 * started from this device's key package for that context. Every operation runs in one account
 * transaction, only while the journal is still the one the engine was opened for, and calls
 * onStateChanged before it commits, so a failing check rolls the change back.
 */
public final class PrimaryDeviceMessages {
    /**
     * 28 days in milliseconds (2,419,200,000); prekeys adds it to the current time for each new
     * package, and both prekeys and prepare treat expiresAt at or before now as expired.
     */
    private static final long PREKEY_LIFETIME = 28L * 24 * 60 * 60 * 1000;
    private final Records store;
    /**
     * Expected bytes of the store's "document" record; change refuses every operation, reads
     * included, once that record differs.
     */
    private final byte[] stateKey;
    private final Runnable onStateChanged;

    /** The sealed records and native states of the account store that the engine runs on. */
    interface Records {
        <T> T transaction(Work<T> work);

        /**
         * Callers treat a null result as an absent record, for example when no prekeys or welcome
         * were saved yet.
         */
        byte[] read(SQLiteDatabase database, String id) throws Exception;

        void put(SQLiteDatabase database, String id, byte[] value) throws Exception;

        /**
         * Runs a native operation on the named state with the inputs and returns its output bytes;
         * receiveOutcome treats an IllegalStateException from it as a wire that could not be
         * opened.
         */
        byte[] step(SQLiteDatabase database, String state, int operation, byte[]... inputs) throws Exception;
    }

    interface Work<T> {
        T run(SQLiteDatabase database) throws Exception;
    }

    PrimaryDeviceMessages(Records store, byte[] stateKey, Runnable onStateChanged) {
        this.store = store;
        this.stateKey = stateKey;
        this.onStateChanged = onStateChanged;
    }

    public static final class Member {
        /**
         * key is URL-safe Base64 public key bytes; roster and receiveOutcome decode it before
         * handing it to the native engine.
         */
        public final String id, accountId, key;
        public final Long expiresAt;

        public Member(String id, String accountId, String key, Long expiresAt) {
            this.id = id;
            this.accountId = accountId;
            this.key = key;
            this.expiresAt = expiresAt;
        }
    }

    /** digest is the digest of the context descriptor the policy was authorized for. */
    public static final class Policy {
        /**
         * selfId has to be the id of one of members, or self() throws; only when selfId equals
         * leader may create run.
         */
        public final String contextId, conversationId, digest, selfId, leader;
        public final boolean selfChat, groupChat;
        public final long retainUntil;
        public final List<Member> members;

        public Policy(String contextId, String conversationId, String digest, String selfId, String leader,
                boolean selfChat, boolean groupChat, long retainUntil, List<Member> members) {
            this.contextId = contextId;
            this.conversationId = conversationId;
            this.digest = digest;
            this.selfId = selfId;
            this.leader = leader;
            this.selfChat = selfChat;
            this.groupChat = groupChat;
            this.retainUntil = retainUntil;
            // The copy keeps later changes to the caller's list from altering the policy.
            this.members = Collections.unmodifiableList(new ArrayList<>(members));
        }
    }

    /** One stored message of a context; revision orders the context's history. */
    public static final class Message {
        public final String id, body, senderAccount, senderDevice, direction, status, replyTo, editOf, deleteOf;
        public final byte[] wire;
        public final Long createdAt;
        public final long revision;

        /**
         * Column indexes follow the order of COLUMNS, so the two must change together.
         */
        Message(Cursor row) {
            revision = row.getLong(0);
            id = row.getString(1);
            direction = row.getString(2);
            status = row.getString(3);
            body = row.getString(4);
            wire = row.getBlob(5);
            senderAccount = row.getString(6);
            senderDevice = row.getString(7);
            // created_at may be null because insert writes it only when the meta object has
            // createdAt.
            createdAt = row.isNull(8) ? null : row.getLong(8);
            replyTo = row.getString(9);
            editOf = row.getString(10);
            deleteOf = row.getString(11);
        }
    }

    public static final class ReceiveOutcome {
        /**
         * DEFERRED stores nothing and has no message; MESSAGE carries the newly stored row;
         * DUPLICATE carries the row already stored under the same id and wire.
         */
        public enum Kind { DEFERRED, MESSAGE, DUPLICATE }

        public final Kind kind;
        public final Message message;

        ReceiveOutcome(Kind kind, Message message) {
            this.kind = kind;
            this.message = message;
        }
    }

    /** What this device holds for one outgoing message: its body and the digest of its wire. */
    public static final class OutgoingEvidence {
        public final String body, wireDigest;

        OutgoingEvidence(String body, String wireDigest) {
            this.body = body;
            this.wireDigest = wireDigest;
        }
    }

    /** A published key package of this device; id is the hash of its bytes. */
    public static final class Prekey {
        public final String id;
        public final long expiresAt;
        public final byte[] keyPackage;

        Prekey(String id, long expiresAt, byte[] keyPackage) {
            this.id = id;
            this.expiresAt = expiresAt;
            this.keyPackage = keyPackage;
        }
    }

    /**
     * Selected in this order for every query so that Message(Cursor) can read by index.
     */
    private static final String COLUMNS = "revision,id,direction,status,body,wire,sender_account,sender_device,"
        + "created_at,reply_to,edit_of,delete_of";

    static void createTables(SQLiteDatabase database) {
        // UNIQUE(context,id) makes insertOrThrow fail on a repeated id, which is why send and
        // receiveOutcome look the row up first; revision counts across all contexts, so one
        // context's revisions can skip numbers.
        database.execSQL("CREATE TABLE device_messages (revision INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "context TEXT NOT NULL, id TEXT NOT NULL, direction TEXT NOT NULL, status TEXT NOT NULL, "
            + "body TEXT NOT NULL, wire BLOB NOT NULL, sender_account TEXT NOT NULL, sender_device TEXT NOT NULL, "
            + "created_at INTEGER, reply_to TEXT, edit_of TEXT, delete_of TEXT, UNIQUE(context,id))");
    }

    /**
     * The document check, the work and onStateChanged all run inside the one store transaction, so
     * an exception from any of them, including onStateChanged, ends the operation without a
     * result.
     */
    private <T> T change(Work<T> work) {
        return store.transaction(database -> {
            if (!Arrays.equals(store.read(database, "document"), stateKey)) {
                throw new IllegalStateException("account_roster_changed");
            }
            T result = work.run(database);
            onStateChanged.run();
            return result;
        });
    }

    /**
     * Used as a precondition before a transaction opens: a policy whose members lack selfId fails
     * with context_members_changed.
     */
    private static Member self(Policy policy) {
        for (Member member : policy.members) {
            if (member.id.equals(policy.selfId)) return member;
        }
        throw new IllegalStateException("context_members_changed");
    }

    /**
     * Excludes this device, so a wire claiming to come from selfId is refused like one from a
     * stranger.
     */
    private static Member member(Policy policy, String device) {
        for (Member member : policy.members) {
            if (member.id.equals(device) && !device.equals(policy.selfId)) return member;
        }
        return null;
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** The group members as the native engine takes them: identity, public key and key package. */
    private static byte[] roster(Policy policy, Map<String, byte[]> packages) throws Exception {
        JSONArray result = new JSONArray();
        for (Member member : policy.members) {
            byte[] keyPackage = packages == null ? null : packages.get(member.id);
            JSONObject entry = new JSONObject().put("identity", numbers(utf8(member.id)))
                .put("public_key", numbers(Base64.getUrlDecoder().decode(member.key)));
            if (keyPackage != null) entry.put("key_package", numbers(keyPackage));
            result.put(entry);
        }
        return utf8(result.toString());
    }

    private static JSONArray numbers(byte[] value) {
        JSONArray result = new JSONArray();
        // Masking turns signed bytes into 0..255, e.g. (byte) -1 becomes 255.
        for (byte b : value) result.put(b & 0xff);
        return result;
    }

    private static String state(Policy policy) {
        // The state record is keyed by FreshCutoverStore.uuid of the context id, while welcome and
        // package records use the raw context id.
        return "device-context:" + FreshCutoverStore.uuid(policy.contextId);
    }

    private static String welcome(Policy policy) {
        return "device-welcome:" + policy.contextId;
    }

    /** Up to count unused, unexpired key packages of this device, made as needed. */
    public List<Prekey> prekeys(String owner, int count) {
        // The count is checked before any transaction, so a bad count never touches the store.
        if (count < 1 || count > 32) throw new IllegalArgumentException("invalid_prekey_count");
        return change(database -> {
            // The store's identity record must equal owner's UTF-8 bytes, or nothing is made or
            // saved.
            if (!Arrays.equals(store.read(database, "identity"), utf8(owner))) throw new IllegalStateException("account_changed");
            byte[] saved = store.read(database, "prekeys");
            JSONObject keys = saved == null ? new JSONObject() : new JSONObject(new String(saved, StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            List<Prekey> result = new ArrayList<>();
            for (Iterator<String> ids = keys.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONObject key = keys.getJSONObject(id);
                // Expired packages are removed through the key iterator, whether or not they were
                // used.
                if (key.getLong("expiresAt") <= now) ids.remove();
                else if (!key.getBoolean("used") && result.size() < count) {
                    result.add(new Prekey(id, key.getLong("expiresAt"), Base64.getDecoder().decode(key.getString("keyPackage"))));
                }
            }
            while (result.size() < count) {
                // Operation 2 on primary-state yields new key package bytes; the package id is the
                // hash of those bytes and it is saved as unused.
                byte[] keyPackage = store.step(database, "primary-state", 2);
                Prekey key = new Prekey(FreshCutoverStore.hash(keyPackage), now + PREKEY_LIFETIME, keyPackage);
                keys.put(key.id, new JSONObject().put("expiresAt", key.expiresAt).put("used", false)
                    .put("keyPackage", Base64.getEncoder().encodeToString(keyPackage)));
                result.add(key);
            }
            // Written back even when nothing new was made, so expired removals are kept too.
            store.put(database, "prekeys", utf8(keys.toString()));
            return result;
        });
    }

    /**
     * Starts this device's group state for the context from its published key package packageId.
     * A context already started must name the same package.
     */
    public void prepare(Policy policy, String packageId) {
        self(policy);
        change(database -> {
            // A saved binding makes a repeated prepare with the same package a no-op and one with
            // another package an error, so a context is started only once.
            byte[] bound = store.read(database, "device-package:" + policy.contextId);
            if (bound != null) {
                if (!new String(bound, StandardCharsets.UTF_8).equals(packageId)) throw new IllegalStateException("context_members_changed");
                return null;
            }
            byte[] saved = store.read(database, "prekeys");
            JSONObject keys = saved == null ? new JSONObject() : new JSONObject(new String(saved, StandardCharsets.UTF_8));
            JSONObject key = keys.optJSONObject(packageId);
            // The package must be known, unused and unexpired; otherwise device_keys_pending and
            // nothing changes.
            if (key == null || key.getBoolean("used") || key.getLong("expiresAt") <= System.currentTimeMillis()) {
                throw new IllegalStateException("device_keys_pending");
            }
            // Marking it used stops prekeys from offering it again; the context state then starts
            // as a copy of primary-state, the state the package was made from.
            keys.put(packageId, key.put("used", true));
            store.put(database, "prekeys", utf8(keys.toString()));
            store.put(database, state(policy), store.read(database, "primary-state"));
            store.put(database, "device-package:" + policy.contextId, utf8(packageId));
            return null;
        });
    }

    /** As leader, makes the context's group and the welcome for the other members' packages. */
    public byte[] create(Policy policy, Map<String, byte[]> packages) {
        // Checked before the transaction, so a non-leader never touches the store.
        if (!policy.selfId.equals(policy.leader)) throw new IllegalStateException("context_leader_changed");
        return change(database -> {
            // A repeat returns the stored welcome without checking packages, so a retried create
            // does not build a second group.
            byte[] existing = store.read(database, welcome(policy));
            if (existing != null) return existing;
            for (Member member : policy.members) {
                // Every other member needs a package; entries for ids outside members are ignored
                // because roster walks only policy.members.
                if (!member.id.equals(policy.selfId) && !packages.containsKey(member.id)) {
                    throw new IllegalStateException("context_members_changed");
                }
            }
            // Operation 8 takes the context id and the roster with packages; storing its output as
            // the welcome also marks the context ready for send and receiveOutcome.
            byte[] result = store.step(database, state(policy), 8, utf8(policy.contextId), roster(policy, packages));
            store.put(database, welcome(policy), result);
            return result;
        });
    }

    /** Joins the context's group from the leader's welcome; a repeated join needs the same welcome. */
    public void join(Policy policy, byte[] welcome) {
        self(policy);
        change(database -> {
            // A repeated join is a no-op when it brings the same welcome bytes and an error
            // otherwise, so the native join runs at most once per context.
            byte[] existing = store.read(database, welcome(policy));
            if (existing != null) {
                if (!Arrays.equals(existing, welcome)) throw new IllegalStateException("context_welcome_changed");
                return null;
            }
            // Operation 9 takes the welcome, the context id and the roster without key packages.
            store.step(database, state(policy), 9, welcome, utf8(policy.contextId), roster(policy, null));
            store.put(database, welcome(policy), welcome);
            return null;
        });
    }

    /** As leader of a sealed context, only confirms that the welcome is the one it made. */
    public void validateWelcome(Policy policy, byte[] welcome) {
        change(database -> {
            // Only compares bytes; with no stored welcome the comparison fails for any non-null
            // welcome, and nothing is written.
            if (!Arrays.equals(store.read(database, welcome(policy)), welcome)) {
                throw new IllegalStateException("context_welcome_changed");
            }
            return null;
        });
    }

    /**
     * Returns null when the context has no row with this id.
     */
    private Message row(SQLiteDatabase database, Policy policy, String id) {
        try (Cursor row = database.rawQuery("SELECT " + COLUMNS + " FROM device_messages WHERE context=? AND id=?",
                new String[]{policy.contextId, id})) {
            return row.moveToFirst() ? new Message(row) : null;
        }
    }

    /**
     * The where text is placed after WHERE as given and may carry ORDER BY and LIMIT; values are
     * bound through args.
     */
    private List<Message> rows(SQLiteDatabase database, String where, String[] args) {
        List<Message> result = new ArrayList<>();
        try (Cursor row = database.rawQuery("SELECT " + COLUMNS + " FROM device_messages WHERE " + where, args)) {
            while (row.moveToNext()) result.add(new Message(row));
        }
        return result;
    }

    private static void insert(SQLiteDatabase database, Policy policy, String id, String direction, String status,
            String body, byte[] wire, String account, String device, JSONObject meta) {
        ContentValues values = new ContentValues();
        values.put("context", policy.contextId);
        values.put("id", id);
        values.put("direction", direction);
        values.put("status", status);
        values.put("body", body);
        values.put("wire", wire);
        values.put("sender_account", account);
        values.put("sender_device", device);
        // Meta keys that are missing leave their columns null; meta itself may be null, in which
        // case only the required columns are set.
        if (meta != null && meta.has("createdAt")) values.put("created_at", meta.optLong("createdAt"));
        if (meta != null) {
            values.put("reply_to", meta.optString("replyTo", null));
            values.put("edit_of", meta.optString("editOf", null));
            values.put("delete_of", meta.optString("deleteOf", null));
        }
        database.insertOrThrow("device_messages", null, values);
    }

    /** Seals body for the context. The same id again must carry the same body and changes nothing. */
    public void send(Policy policy, String id, String body, JSONObject meta) {
        // Looked up before the transaction both to fail early and to fill the sender columns.
        Member self = self(policy);
        change(database -> {
            Message existing = row(database, policy, id);
            if (existing != null) {
                // A repeat must be outgoing with the same body; meta is not compared, and the
                // first wire is kept without sealing again.
                if (!existing.direction.equals("outgoing") || !existing.body.equals(body)) {
                    throw new IllegalStateException("device_message_collision");
                }
                return null;
            }
            // The welcome record exists only after create or join, so sending before either fails
            // with context_not_ready.
            if (store.read(database, welcome(policy)) == null) throw new IllegalStateException("context_not_ready");
            // The plaintext carries id, body and meta, the same keys receiveOutcome reads after
            // opening.
            JSONObject plain = new JSONObject().put("id", id).put("body", body).put("meta", meta == null ? new JSONObject() : meta);
            byte[] wire = store.step(database, state(policy), 6, utf8(plain.toString()));
            // Stored as pending, so pending returns it until acknowledge marks it accepted.
            insert(database, policy, id, "outgoing", "pending", body, wire, self.accountId, self.id, meta);
            return null;
        });
    }

    /** Outgoing messages not yet acknowledged, oldest first. */
    public List<Message> pending(Policy policy) {
        return change(database -> rows(database, "context=? AND direction='outgoing' AND status='pending' ORDER BY revision",
            new String[]{policy.contextId}));
    }

    /** Marks an outgoing message accepted once the server took exactly this wire. */
    public void acknowledge(Policy policy, String id, byte[] wire) {
        change(database -> {
            Message message = row(database, policy, id);
            // The stored wire must equal the server's exactly; an already accepted message can be
            // acknowledged again with the same wire and stays accepted.
            if (message == null || !message.direction.equals("outgoing") || !Arrays.equals(message.wire, wire)) {
                throw new IllegalStateException("pending_message_changed");
            }
            ContentValues values = new ContentValues();
            values.put("status", "accepted");
            database.update("device_messages", values, "context=? AND id=?", new String[]{policy.contextId, id});
            return null;
        });
    }

    public Message stored(Policy policy, String id) {
        return change(database -> row(database, policy, id));
    }

    public OutgoingEvidence evidence(Policy policy, String id) {
        return change(database -> {
            Message message = row(database, policy, id);
            // Missing rows and incoming rows both give null rather than an error.
            if (message == null || !message.direction.equals("outgoing")) return null;
            return new OutgoingEvidence(message.body, FreshCutoverStore.hash(message.wire));
        });
    }

    /**
     * Opens a wire from another member device. Before this device joined, or when the wire does
     * not open, the outcome is DEFERRED and the inbox retries it later.
     */
    public ReceiveOutcome receiveOutcome(Policy policy, String id, String senderDevice, byte[] wire) {
        // The sender must be another device of the policy, checked before any transaction.
        Member sender = member(policy, senderDevice);
        if (sender == null) throw new IllegalStateException("device_membership_changed");
        return change(database -> {
            Message existing = row(database, policy, id);
            if (existing != null) {
                // The same id with the same wire returns the stored row as DUPLICATE; different
                // bytes under that id, incoming or outgoing, are a collision.
                if (!Arrays.equals(existing.wire, wire)) throw new IllegalStateException("device_message_collision");
                return new ReceiveOutcome(ReceiveOutcome.Kind.DUPLICATE, existing);
            }
            // Before the welcome exists nothing is stored, so the same wire can be offered again
            // after join.
            if (store.read(database, welcome(policy)) == null) return new ReceiveOutcome(ReceiveOutcome.Kind.DEFERRED, null);
            JSONObject plain;
            try {
                // Operation 10 takes the wire, the sender's identity and decoded public key; only
                // an IllegalStateException becomes DEFERRED, while other exceptions end the
                // transaction.
                plain = new JSONObject(new String(store.step(database, state(policy), 10, wire, utf8(sender.id),
                    Base64.getUrlDecoder().decode(sender.key)), StandardCharsets.UTF_8));
            } catch (IllegalStateException rejected) {
                return new ReceiveOutcome(ReceiveOutcome.Kind.DEFERRED, null);
            }
            // The id inside the opened plaintext must equal the id the wire was delivered under.
            if (!plain.getString("id").equals(id)) throw new IllegalStateException("device_message_collision");
            insert(database, policy, id, "incoming", "accepted", plain.getString("body"), wire, sender.accountId,
                sender.id, plain.optJSONObject("meta"));
            // Read back after insert so the returned Message carries its assigned revision.
            return new ReceiveOutcome(ReceiveOutcome.Kind.MESSAGE, row(database, policy, id));
        });
    }

    /** The inbox position of the context: after (a server sequence, "0" at the start), generation and failed entries. */
    public JSONObject inboxWalk(Policy policy) {
        return change(database -> {
            byte[] saved = store.read(database, "device-walk:" + policy.contextId);
            // A fresh context starts at after "0", generation 0 and no failed entries.
            return saved == null ? new JSONObject().put("after", "0").put("generation", 0L).put("failed", new JSONObject())
                : new JSONObject(new String(saved, StandardCharsets.UTF_8));
        });
    }

    /** Moves the walk past one handled page; failed entries wait a minute before they are tried again. */
    public void advanceInboxWalk(Policy policy, long generation, String nextAfter, JSONArray result) {
        change(database -> {
            byte[] saved = store.read(database, "device-walk:" + policy.contextId);
            // The caller passes the generation read from inboxWalk; each advance raises it by one,
            // so of two advances from generation 4 the first stores 5 and the second fails with
            // inbox_walk_changed.
            JSONObject walk = saved == null ? new JSONObject().put("generation", 0L).put("failed", new JSONObject())
                : new JSONObject(new String(saved, StandardCharsets.UTF_8));
            if (walk.getLong("generation") != generation) throw new IllegalStateException("inbox_walk_changed");
            JSONObject failed = walk.getJSONObject("failed");
            long now = System.currentTimeMillis();
            for (int index = 0; index < result.length(); index++) {
                JSONObject entry = result.getJSONObject(index);
                String id = entry.getString("messageId");
                // saved clears an earlier failure; failed records the wire digest with an until
                // one minute (60,000 ms) ahead; any other result leaves the entry as it was.
                if (entry.getString("result").equals("saved")) failed.remove(id);
                else if (entry.getString("result").equals("failed")) {
                    failed.put(id, new JSONObject().put("wireDigest", entry.getString("wireDigest")).put("until", now + 60_000L));
                }
            }
            // after is replaced by nextAfter even when the page had no entries.
            walk.put("after", nextAfter).put("generation", generation + 1);
            store.put(database, "device-walk:" + policy.contextId, utf8(walk.toString()));
            return null;
        });
    }

    /** At most limit messages before the revision before, oldest first. */
    public List<Message> history(Policy policy, long before, int limit) {
        return change(database -> {
            // The newest rows below before are taken, then reversed: with before 10, limit 3 and
            // revisions 7, 8, 9, the query yields 9, 8, 7 and the result is 7, 8, 9.
            List<Message> result = rows(database, "context=? AND revision<? ORDER BY revision DESC LIMIT ?",
                new String[]{policy.contextId, Long.toString(before), Integer.toString(limit)});
            Collections.reverse(result);
            return result;
        });
    }

    /** At most limit messages after the revision cursor, oldest first. */
    public List<Message> historyAfter(Policy policy, long cursor, int limit) {
        // Ascending from the cursor, so the last revision returned can serve as the next cursor.
        return change(database -> rows(database, "context=? AND revision>? ORDER BY revision LIMIT ?",
            new String[]{policy.contextId, Long.toString(cursor), Integer.toString(limit)}));
    }

    /** Protected media waits until every other member device has announced its client capabilities. */
    public boolean mediaAudienceReady(Policy policy, String kind, long size) {
        // A null kind or a size of zero or less answers false without opening a transaction.
        if (kind == null || size <= 0) return false;
        return change(database -> {
            for (Member member : policy.members) {
                // For each other member, any incoming message from that device whose body gives a
                // capability version above 0 counts; one member with none makes the answer false,
                // and a policy with only this device answers true.
                if (member.id.equals(policy.selfId)) continue;
                boolean announced = false;
                for (Message message : rows(database, "context=? AND direction='incoming' AND sender_device=?",
                        new String[]{policy.contextId, member.id})) {
                    announced = announced || DeviceClientCapabilities.version(message.body) > 0;
                }
                if (!announced) return false;
            }
            return true;
        });
    }
}
