/*
 * Keeps one device's protocol state, peer trust pin, and journals of sent and received messages in
 * a per-scope SQLite file, sealing every stored value through a KeyProtector under a label built
 * from its table and id. Most operations run inside transaction(). Those that touch the protocol
 * load the opaque state blob, pass it with an operation number to NativeMls.step, and write the
 * returned state back in the same commit. Sends and receives are journaled by message ID, so a
 * retry with identical input returns the stored result and different input under the same ID is
 * refused. A JSON barrier record can freeze ordinary sends during a cutover. The package-private
 * fresh and frozen methods move that barrier and page through the outbox to build and capture
 * evidence for FreshCutoverStore.
 */
package com.welrilio.messenger.mlslab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.crypto.AEADBadTagException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CryptoStore implements AutoCloseable {
    /**
     * Empty input list for steps that take no arguments, such as the step keyPackage and
     * durableKeyPackage run.
     */
    private static final byte[][] NONE = new byte[0][];
    private final SQLiteOpenHelper helper;
    /**
     * Constructed from the same scope digest that names the database file; every seal and open for
     * records, outbox, inbox and local slots goes through it.
     */
    private final KeyProtector protector;
    /**
     * Lowercase hex SHA-256 of the scope, 64 characters long. It names the database file and is
     * the locator that requireFreshSource compares against.
     */
    private final String scopeDigest;
    /**
     * Runs inside each transaction after the work succeeds and before success is marked, so if it
     * throws the whole transaction rolls back. The public constructor passes a no-op.
     */
    private final Runnable beforeCommit;

    public CryptoStore(Context context, String scope) {
        this(context, scope, () -> {});
    }

    CryptoStore(Context context, String scope, Runnable beforeCommit) {
        // The scope must be 1 to 512 characters. Its UTF-8 SHA-256 in hex names both the database
        // file and the protector, so the raw scope string never becomes a file name.
        if (scope == null || scope.isEmpty() || scope.length() > 512) {
            throw new IllegalArgumentException("Invalid scope");
        }
        String digest = hex(hash(scope.getBytes(StandardCharsets.UTF_8)));
        protector = new KeyProtector(digest);
        scopeDigest = digest;
        this.beforeCommit = beforeCommit;
        // The no-backup files directory keeps the store out of Android automatic backup. If the
        // subdirectory is missing and cannot be made, construction fails.
        File directory = new File(context.getNoBackupFilesDir(), "mls-lab-v1");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Store unavailable");
        }
        // Schema version 1, with a corruption handler that throws. A damaged file is therefore
        // left in place instead of being deleted and recreated as the default handler would do.
        helper = new SQLiteOpenHelper(
            context,
            new File(directory, scopeDigest + ".db").getAbsolutePath(),
            null,
            1,
            database -> {
                throw new IllegalStateException(
                    "Corrupt crypto store; preserve for explicit recovery"
                );
            }
        ) {
            @Override public void onConfigure(SQLiteDatabase database) {
                // FULL synchronous mode makes each commit wait for the disk flush, so a committed
                // state step is not lost on power failure.
                database.execSQL("PRAGMA synchronous=FULL");
            }

            @Override public void onCreate(SQLiteDatabase database) {
                // Key-value table for sealed state, public key, trust pin, key package, welcome,
                // send counters, the barrier and control classifications. Ids look like "state" or
                // "send-generation:" plus a message ID.
                database.execSQL(
                    "CREATE TABLE records (id TEXT PRIMARY KEY NOT NULL, "
                        + "value BLOB NOT NULL)"
                );
                // One row per sent message ID, holding the sealed wire bytes and the sealed
                // plaintext body, so a resend can return exactly the same wire.
                database.execSQL(
                    "CREATE TABLE outbox (id TEXT PRIMARY KEY NOT NULL, "
                        + "wire BLOB NOT NULL, body BLOB NOT NULL)"
                );
                // One row per received ID, holding a sealed hash of what arrived and the sealed
                // plaintext, used to answer replays without another protocol step.
                database.execSQL(
                    "CREATE TABLE inbox (id TEXT PRIMARY KEY NOT NULL, "
                        + "wire_hash BLOB NOT NULL, body BLOB NOT NULL)"
                );
            }

            @Override public void onUpgrade(
                SQLiteDatabase database,
                int oldVersion,
                int newVersion
            ) {
                // Only version 1 exists, so any upgrade request stops here without migrating and
                // leaves the file untouched.
                throw new IllegalStateException(
                    "Unsupported crypto schema; preserve data"
                );
            }
        };
    }

    /**
     * Runs work inside one SQLite transaction on the writable database. Runtime exceptions
     * propagate unchanged and checked ones are wrapped in IllegalStateException. In both cases
     * endTransaction rolls back every write, including protocol state that invoke already
     * replaced.
     */
    private byte[] transaction(Work work) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();
        try {
            byte[] result = work.run(database);
            // Placed after all writes but before setTransactionSuccessful, so a failure here
            // discards them.
            beforeCommit.run();
            database.setTransactionSuccessful();
            return result;
        } catch (RuntimeException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException(
                "Crypto operation failed; state preserved",
                error
            );
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the opened value stored under id, or null when no row exists. Values are opened
     * under "record:" plus the id, the same label put seals with, so the two must stay in step.
     */
    private byte[] record(SQLiteDatabase database, String id)
        throws GeneralSecurityException {
        try (Cursor cursor = database.query(
            "records",
            new String[]{"value"},
            "id=?",
            new String[]{id},
            null,
            null,
            null
        )) {
            if (!cursor.moveToFirst()) return null;
            return protector.open("record:" + id, cursor.getBlob(0));
        }
    }

    /**
     * Insert-or-replace, so writing an existing id overwrites it; this is how state, counters and
     * the barrier are updated. A -1 result from SQLite becomes an exception and rolls back the
     * transaction.
     */
    private void put(SQLiteDatabase database, String id, byte[] value)
        throws GeneralSecurityException {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("value", protector.seal("record:" + id, value));
        if (database.insertWithOnConflict(
            "records",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        ) == -1) {
            throw new IllegalStateException("Record write failed");
        }
    }

    /**
     * Performs one protocol step. It checks the send barrier unless receiving, loads the state,
     * passes it to NativeMls.step, zeroes the input copy, and stores outputs[0] as the new state.
     * The returned array has outputs[0] already zeroed, so callers read only outputs[1] onward.
     */
    private byte[][] invoke(SQLiteDatabase database, int operation, byte[][] inputs)
        throws Exception {
        // Receiving (operations 7 and 10) stays allowed while old sends are frozen.
        if (operation != 7 && operation != 10) {
            requireOrdinarySend(database);
        }
        // A missing state means initialize or recovery has never committed.
        byte[] state = record(database, "state");
        if (state == null) {
            throw new IllegalStateException("Crypto identity is not initialized");
        }
        byte[][] outputs;
        try {
            outputs = NativeMls.step(state, operation, inputs);
        } finally {
            // Zeroed even when the step throws, so the plaintext state does not stay in this
            // array.
            Arrays.fill(state, (byte) 0);
        }
        try {
            // The new state is written in the caller's transaction. If anything later in that work
            // fails, the state rolls back to the previous blob along with everything else.
            put(database, "state", outputs[0]);
        } finally {
            Arrays.fill(outputs[0], (byte) 0);
        }
        return outputs;
    }

    /**
     * The identity must be 1 to 128 bytes, and initialization is refused if state already exists.
     * It runs step 1 with an empty state, stores state and public key, and returns the public key.
     */
    public byte[] initialize(byte[] identity) {
        if (identity == null || identity.length == 0 || identity.length > 128) {
            throw new IllegalArgumentException("Invalid identity");
        }
        return transaction(database -> {
            if (record(database, "state") != null) {
                throw new IllegalStateException("Already initialized");
            }
            // Called before the step and before any put, so if it throws nothing has been written.
            protector.createOnly();
            byte[][] outputs = NativeMls.step(
                new byte[0],
                1,
                new byte[][]{identity}
            );
            try {
                put(database, "state", outputs[0]);
                put(database, "public", outputs[1]);
            } finally {
                // Only the state output is zeroed; outputs[1] is both stored and returned.
                Arrays.fill(outputs[0], (byte) 0);
            }
            return outputs[1];
        });
    }

    /**
     * Returns the stored public key, or throws "Not initialized" when none was committed.
     */
    public byte[] publicKey() {
        return transaction(database -> {
            byte[] value = record(database, "public");
            if (value == null) throw new IllegalStateException("Not initialized");
            return value;
        });
    }

    /**
     * Idempotent setup. When a public key exists it confirms that state exists too and returns the
     * stored key, ignoring the identity argument. Otherwise it delegates to initialize, which
     * validates the identity.
     */
    public byte[] ensureIdentity(byte[] identity) {
        return transaction(database -> {
            byte[] existing = record(database, "public");
            if (existing != null) {
                byte[] state = record(database, "state");
                if (state == null) throw new IllegalStateException("Missing state");
                // State is read only to confirm it is present, so the copy is zeroed straight
                // away.
                Arrays.fill(state, (byte) 0);
                return existing;
            }
            return initialize(identity);
        });
    }

    /**
     * Creates an identity only when no public key exists and all three tables are empty, preparing
     * the protector through its explicit-recovery path. If a public key already exists it falls
     * through to ensureIdentity.
     */
    public byte[] recoverUnpublishedIdentity(byte[] identity) {
        if (identity == null || identity.length == 0 || identity.length > 128) {
            throw new IllegalArgumentException("Invalid identity");
        }
        return transaction(database -> {
            if (record(database, "public") != null) return ensureIdentity(identity);
            // A single row in any of the three tables, even a state without a public key, blocks
            // recovery, so existing partial state is not overwritten here.
            for (String table : new String[]{"records", "inbox", "outbox"}) {
                try (Cursor cursor = database.rawQuery(
                    "SELECT 1 FROM " + table + " LIMIT 1",
                    null
                )) {
                    if (cursor.moveToFirst()) {
                        throw new IllegalStateException(
                            "Existing crypto state must be preserved"
                        );
                    }
                }
            }
            protector.createForExplicitRecovery();
            byte[][] outputs = NativeMls.step(
                new byte[0],
                1,
                new byte[][]{identity}
            );
            try {
                put(database, "state", outputs[0]);
                put(database, "public", outputs[1]);
            } finally {
                Arrays.fill(outputs[0], (byte) 0);
            }
            return outputs[1];
        });
    }

    /**
     * The first call generates a package with step 2 and stores it under "key-package"; later
     * calls return those same bytes. keyPackage, by contrast, runs a new step on every call.
     */
    public byte[] durableKeyPackage() {
        return transaction(database -> {
            byte[] stored = record(database, "key-package");
            if (stored != null) return stored;
            byte[] generated = invoke(database, 2, NONE)[1];
            put(database, "key-package", generated);
            return generated;
        });
    }

    /**
     * Pins the first peer key. Calling again with the same bytes is accepted and rewrites the same
     * value. A different key throws "Trust changed", so this method cannot replace the pin.
     */
    public void trust(byte[] publicKey) {
        transaction(database -> {
            byte[] existing = record(database, "trust");
            if (existing != null && !Arrays.equals(existing, publicKey)) {
                throw new IllegalStateException("Trust changed");
            }
            put(database, "trust", publicKey);
            return new byte[0];
        });
    }

    /**
     * True when the pinned key equals the argument. The boolean is packed into a one-byte result
     * because transaction returns byte arrays.
     */
    public boolean trusted(byte[] publicKey) {
        return transaction(database -> new byte[]{
            (byte) (Arrays.equals(record(database, "trust"), publicKey) ? 1 : 0)
        })[0] == 1;
    }

    /**
     * Records human verification only for the key already pinned by trust. A later call with the
     * same key rewrites the same record.
     */
    public void verifyByHuman(byte[] publicKey) {
        transaction(database -> {
            requireTrust(database, publicKey);
            put(database, "human-verification", publicKey);
            return new byte[0];
        });
    }

    /**
     * True only when the recorded human-verified key equals the argument, read the same way as
     * trusted.
     */
    public boolean verifiedByHuman(byte[] publicKey) {
        return transaction(database -> new byte[]{(byte) (
            Arrays.equals(record(database, "human-verification"), publicKey) ? 1 : 0
        )})[0] == 1;
    }

    /**
     * Throws unless the argument equals the pinned trust record. It gates every group setup
     * method.
     */
    private void requireTrust(SQLiteDatabase database, byte[] publicKey)
        throws GeneralSecurityException {
        if (!Arrays.equals(record(database, "trust"), publicKey)) {
            throw new IllegalStateException("Peer verification required");
        }
    }

    /**
     * Creator side of a two-member group. With the peer pinned, it runs step 3 with the group ID,
     * then step 4 with key package and identities, and stores the resulting welcome. A stored
     * welcome short-circuits both steps, so a retry returns the same welcome without advancing
     * state.
     */
    public byte[] establish(
        byte[] peerPublicKey,
        byte[] groupID,
        byte[] keyPackage,
        byte[] identity,
        byte[] publicKey
    ) {
        return transaction(database -> {
            requireTrust(database, peerPublicKey);
            byte[] welcome = record(database, "welcome");
            if (welcome != null) return welcome;
            invoke(database, 3, new byte[][]{groupID});
            welcome = invoke(database, 4, new byte[][]{keyPackage, identity, publicKey})[1];
            put(database, "welcome", welcome);
            return welcome;
        });
    }

    /**
     * Joining side, using step 5 with the welcome. Passing the same welcome again is a no-op, and
     * a different one throws. The single "welcome" record is shared with establish and the Many
     * variants.
     */
    public void accept(
        byte[] peerPublicKey,
        byte[] welcome,
        byte[] groupID,
        byte[] identity,
        byte[] publicKey
    ) {
        transaction(database -> {
            requireTrust(database, peerPublicKey);
            byte[] existing = record(database, "welcome");
            if (existing != null) {
                if (!Arrays.equals(existing, welcome)) {
                    throw new IllegalStateException("Welcome changed");
                }
                return new byte[0];
            }
            invoke(database, 5, new byte[][]{welcome, groupID, identity, publicKey});
            put(database, "welcome", welcome);
            return new byte[0];
        });
    }

    /**
     * Multi-member form of establish, running only step 8 with the group ID and encoded members.
     * It caches the welcome the same way.
     */
    public byte[] establishMany(
        byte[] peerPublicKey,
        byte[] groupID,
        byte[] members
    ) {
        return transaction(database -> {
            requireTrust(database, peerPublicKey);
            byte[] welcome = record(database, "welcome");
            if (welcome != null) return welcome;
            welcome = invoke(
                database,
                8,
                new byte[][]{groupID, members}
            )[1];
            put(database, "welcome", welcome);
            return welcome;
        });
    }

    /**
     * Multi-member form of accept, using step 9, with the same rules for a repeated or changed
     * welcome.
     */
    public void acceptMany(
        byte[] peerPublicKey,
        byte[] welcome,
        byte[] groupID,
        byte[] members
    ) {
        transaction(database -> {
            requireTrust(database, peerPublicKey);
            byte[] existing = record(database, "welcome");
            if (existing != null) {
                if (!Arrays.equals(existing, welcome)) {
                    throw new IllegalStateException("Welcome changed");
                }
                return new byte[0];
            }
            invoke(database, 9, new byte[][]{welcome, groupID, members});
            put(database, "welcome", welcome);
            return new byte[0];
        });
    }

    /**
     * Seals under "local:" plus slot without opening the database or a transaction. Key errors
     * surface as IllegalStateException.
     */
    public byte[] localSeal(String slot, byte[] value) {
        try {
            return protector.seal("local:" + slot, value);
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException("Local key unavailable", error);
        }
    }

    /**
     * The slot must be the one given to localSeal. Errors surface as "Local authentication
     * failed".
     */
    public byte[] localOpen(String slot, byte[] sealed) {
        try {
            return protector.open("local:" + slot, sealed);
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException("Local authentication failed", error);
        }
    }

    /**
     * Opens local-slot blobs for a scope without a CryptoStore or database. It is usable only on
     * the thread that created it and only until close.
     */
    public static final class LocalReader implements AutoCloseable {
        /**
         * Captured at construction; open compares against the current thread, so a reader handed
         * to another thread refuses to work.
         */
        private final Thread owner = Thread.currentThread();
        private final KeyProtector protector;
        /**
         * Volatile, so a close on another thread is seen by a later open.
         */
        private volatile boolean closed;

        /**
         * Applies the same scope check and digest as the store constructor, so a reader and a
         * store for one scope give KeyProtector the same digest.
         */
        private LocalReader(String scope) {
            if (scope == null || scope.isEmpty() || scope.length() > 512) {
                throw new IllegalArgumentException("Invalid scope");
            }
            protector = new KeyProtector(
                hex(hash(scope.getBytes(StandardCharsets.UTF_8))),
                true
            );
        }

        public byte[] open(String slot, byte[] sealed) {
            if (closed || owner != Thread.currentThread()) {
                throw new IllegalStateException("Local reader is not owned");
            }
            try {
                return protector.open("local:" + slot, sealed);
            } catch (GeneralSecurityException error) {
                throw new IllegalStateException("Local authentication failed", error);
            }
        }

        /**
         * Marks the reader closed before releasing the provider, so any later open throws instead
         * of reaching it.
         */
        @Override public void close() {
            closed = true;
            protector.closeReadProvider();
        }
    }

    public static LocalReader localReader(String scope) {
        return new LocalReader(scope);
    }

    /**
     * Looks up one of this device's own sends. It returns null if the ID was never stored. If
     * frame is non-null, the stored wire must equal it exactly or "Own message changed" is thrown.
     * On success it returns the stored plaintext body.
     */
    public byte[] sent(String messageID, byte[] frame) {
        validateId(messageID);
        return transaction(database -> {
            try (Cursor cursor = database.query(
                "outbox",
                new String[]{"wire", "body"},
                "id=?",
                new String[]{messageID},
                null,
                null,
                null
            )) {
                if (!cursor.moveToFirst()) return null;
                if (frame != null && !Arrays.equals(
                    protector.open("out-wire:" + messageID, cursor.getBlob(0)),
                    frame
                )) {
                    throw new IllegalStateException("Own message changed");
                }
                return protector.open("out-body:" + messageID, cursor.getBlob(1));
            }
        });
    }

    /**
     * Generates a new key package on every call and commits the advanced state. Step 2 is not a
     * receive, so the send barrier blocks it.
     */
    public byte[] keyPackage() {
        return transaction(database -> invoke(database, 2, NONE)[1]);
    }

    /**
     * Runs step 3 and discards its output; the only lasting effect is the new state.
     */
    public void createGroup(byte[] groupID) {
        transaction(database -> invoke(database, 3, new byte[][]{groupID})[1]);
    }

    /**
     * Runs step 4 and returns its first non-state output.
     */
    public byte[] add(byte[] keyPackage, byte[] groupID, byte[] messageID) {
        return transaction(database ->
            invoke(database, 4, new byte[][]{keyPackage, groupID, messageID})[1]
        );
    }

    /**
     * Runs step 5 with the join material; only the new state is kept.
     */
    public void join(byte[] welcome, byte[] context, byte[] ratchetTree, byte[] binding) {
        transaction(database ->
            invoke(database, 5, new byte[][]{welcome, context, ratchetTree, binding})[1]
        );
    }

    /**
     * Counters are 8-byte big-endian longs. A missing record reads as 0, and any other stored
     * length throws.
     */
    private long counter(SQLiteDatabase database, String id)
        throws GeneralSecurityException {
        byte[] value = record(database, id);
        if (value == null) return 0;
        if (value.length != Long.BYTES) {
            throw new IllegalStateException("Invalid send journal");
        }
        return ByteBuffer.wrap(value).getLong();
    }

    /**
     * ByteBuffer's default big-endian order matches the reader above.
     */
    private void counter(SQLiteDatabase database, String id, long value)
        throws GeneralSecurityException {
        put(database, id, ByteBuffer.allocate(Long.BYTES).putLong(value).array());
    }

    /**
     * Raises the confirmed mark to this message's generation, never lowering it. An ID that send
     * never recorded has generation 0 and changes nothing. Example: confirmed 5 and a message at
     * generation 9 gives 9; a later call for generation 7 leaves it at 9.
     */
    public void delivered(String messageID) {
        validateId(messageID);
        transaction(database -> {
            long generation = counter(database, "send-generation:" + messageID);
            if (generation > counter(database, "send-confirmed")) {
                counter(database, "send-confirmed", generation);
            }
            return new byte[0];
        });
    }

    /**
     * Encrypts a body of at most 16384 bytes under a journaled ID. The same ID with an identical
     * body returns the stored wire without a new step; a different body throws. New sends are
     * limited to 24 unconfirmed generations.
     */
    public byte[] send(String messageID, byte[] body) {
        validateId(messageID);
        if (body.length > 16384) throw new IllegalArgumentException("Message too large");
        return transaction(database -> {
            // Checked before the outbox lookup, so even a retry of an already stored message is
            // refused while old sends are frozen.
            requireOrdinarySend(database);
            try (Cursor cursor = database.query(
                "outbox",
                new String[]{"wire", "body"},
                "id=?",
                new String[]{messageID},
                null,
                null,
                null
            )) {
                if (cursor.moveToFirst()) {
                    byte[] stored = protector.open(
                        "out-body:" + messageID,
                        cursor.getBlob(1)
                    );
                    try {
                        if (!Arrays.equals(stored, body)) {
                            throw new IllegalStateException("Message ID conflict");
                        }
                    } finally {
                        // The stored copy is zeroed whether or not it matched.
                        Arrays.fill(stored, (byte) 0);
                    }
                    return protector.open("out-wire:" + messageID, cursor.getBlob(0));
                }
            }
            long generation = counter(database, "send-generation");
            // Example: generation 30 with confirmed 6 leaves 24 outstanding and throws
            // SendWindowFullException. After delivered raises confirmed to 7, 23 are outstanding
            // and the next send proceeds as generation 31.
            if (generation - counter(database, "send-confirmed") >= 24) {
                throw new SendWindowFullException();
            }
            // Step 6 encrypts encode(id, body), so decode on the receiving side can check that the
            // authenticated ID equals the ID the message arrives under.
            byte[] identified = encode(messageID, body);
            byte[] wire;
            try {
                wire = invoke(database, 6, new byte[][]{identified})[1];
            } finally {
                Arrays.fill(identified, (byte) 0);
            }
            ContentValues values = new ContentValues();
            values.put("id", messageID);
            values.put("wire", protector.seal("out-wire:" + messageID, wire));
            values.put("body", protector.seal("out-body:" + messageID, body));
            // The outbox row, the global generation and the per-message generation are committed
            // in one transaction with the new state, so a crash keeps all of them or none.
            database.insertOrThrow("outbox", null, values);
            generation++;
            counter(database, "send-generation", generation);
            // delivered reads this per-message value. The evidence scan also uses it to tell
            // ordinary sends (positive) from control frames (zero).
            counter(database, "send-generation:" + messageID, generation);
            return wire;
        });
    }

    /**
     * Builds a Source for a legacy direct or group conversation, tied to this store through
     * legacyBinding. Both the trust pin and the public key must exist.
     */
    FreshCutoverStore.Source freshSource(
        String kind,
        String context,
        String owner,
        String device
    ) {
        if (!kind.equals("legacy-direct") && !kind.equals("legacy-group")) {
            throw FreshCutoverStore.bad("invalid_fresh_source");
        }
        // A one-element array lets the lambda hand the Source out, because transaction returns
        // only bytes.
        FreshCutoverStore.Source[] source = new FreshCutoverStore.Source[1];
        transaction(database -> {
            byte[] trust = record(database, "trust");
            byte[] identity = record(database, "public");
            if (trust == null || identity == null) {
                throw FreshCutoverStore.bad("fresh_source_untrusted");
            }
            source[0] = new FreshCutoverStore.Source(
                kind,
                context,
                legacyBinding(trust, identity),
                owner,
                device,
                scopeDigest
            );
            return new byte[0];
        });
        return source[0];
    }

    /**
     * Hashes a JSON array of a fixed label, the scope digest, the trust pin's hash and the base64
     * public key. A change to either the trust pin or the identity gives a different binding.
     */
    private String legacyBinding(byte[] trust, byte[] identity) {
        return FreshCutoverStore.hash(FreshCutoverStore.bytes(new JSONArray()
            .put("shumim-fresh-legacy-source-v1")
            .put(scopeDigest)
            .put(FreshCutoverStore.hash(trust))
            .put(FreshCutoverStore.b64(identity))
            .toString()));
    }

    /**
     * Rejects linked sources, sources whose locator is another scope, and bindings that no longer
     * match the current trust pin and public key.
     */
    private void requireFreshSource(
        SQLiteDatabase database,
        FreshCutoverStore.Source source
    ) throws Exception {
        if (source.kind.equals("linked") || !source.locator.equals(scopeDigest)) {
            throw FreshCutoverStore.bad("fresh_source_changed");
        }
        byte[] trust = record(database, "trust");
        byte[] identity = record(database, "public");
        if (
            trust == null
                || identity == null
                || !source.binding.equals(legacyBinding(trust, identity))
        ) {
            throw FreshCutoverStore.bad("fresh_source_changed");
        }
    }

    /**
     * The barrier is UTF-8 JSON under "fresh-old-send-v1", or null if it was never written. The
     * raw bytes are zeroed once parsed.
     */
    private JSONObject freshBarrier(SQLiteDatabase database) throws Exception {
        byte[] value = record(database, "fresh-old-send-v1");
        if (value == null) return null;
        try {
            return new JSONObject(new String(value, StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(value, (byte) 0);
        }
    }

    /**
     * Ordinary sends are allowed only with no barrier or one in phase ABORTED; FROZEN or any other
     * phase blocks them.
     */
    private void requireOrdinarySend(SQLiteDatabase database) throws Exception {
        JSONObject barrier = freshBarrier(database);
        if (barrier != null && !barrier.getString("phase").equals("ABORTED")) {
            throw FreshCutoverStore.bad("fresh_old_send_frozen");
        }
    }

    /**
     * Writes a FROZEN barrier for the permit's proposal counter and returns the permit digest. A
     * stored counter at or above the permit's must be the identical FROZEN record, treated as a
     * retry. A lower one must be ABORTED. Example: stored 3 ABORTED with permit 4 writes FROZEN 4;
     * stored 5 throws.
     */
    String freezeOldSends(FreshCutoverStore.FreezePermit permit) {
        String[] selected = new String[1];
        transaction(database -> {
            requireFreshSource(database, permit.source);
            JSONObject current = freshBarrier(database);
            if (current != null) {
                long counter = FreshCutoverStore.decimal(
                    current.getString("counter"),
                    1
                );
                if (counter >= permit.proposal.counter) {
                    if (
                        counter != permit.proposal.counter
                            || !current.getString("phase").equals("FROZEN")
                            || !current.getString("binding")
                                .equals(permit.binding().toString())
                    ) {
                        throw FreshCutoverStore.bad("fresh_source_fence_changed");
                    }
                    selected[0] = permit.digest();
                    return new byte[0];
                }
                // A lower counter still FROZEN means an earlier cutover has not been released.
                if (!current.getString("phase").equals("ABORTED")) {
                    throw FreshCutoverStore.bad("fresh_source_frozen");
                }
            }
            // Replaces any earlier aborted barrier entirely. These fields are what
            // releaseOldSends, the evidence scan, capture and acceptedOldRetry compare later.
            put(
                database,
                "fresh-old-send-v1",
                FreshCutoverStore.bytes(new JSONObject()
                    .put("phase", "FROZEN")
                    .put("counter", Long.toString(permit.proposal.counter))
                    .put("binding", permit.binding().toString())
                    .put("proposal", permit.proposal.id)
                    .put("core", permit.proposal.coreDigest)
                    .put("conversation", permit.proposal.conversation)
                    .put("source", permit.source.key)
                    .toString())
            );
            selected[0] = permit.digest();
            return new byte[0];
        });
        return selected[0];
    }

    /**
     * Moves the barrier to ABORTED with the terminal digest, which reopens ordinary sends. This is
     * allowed with no barrier, with an older ABORTED one, or with one at the same counter whose
     * proposal, core, conversation and source match.
     */
    String releaseOldSends(FreshCutoverStore.AbortPermit permit) {
        String[] selected = new String[1];
        transaction(database -> {
            requireFreshSource(database, permit.source);
            JSONObject current = freshBarrier(database);
            if (current != null) {
                long counter = FreshCutoverStore.decimal(
                    current.getString("counter"),
                    1
                );
                // Example: stored 6 with permit 5 throws, and stored 4 FROZEN with permit 5
                // throws. Stored 4 ABORTED with permit 5 gets a new record for 5.
                if (
                    counter > permit.proposal.counter
                        || (counter < permit.proposal.counter
                            && !current.getString("phase").equals("ABORTED"))
                ) {
                    throw FreshCutoverStore.bad("fresh_source_fence_changed");
                }
                if (counter == permit.proposal.counter) {
                    if (
                        !current.getString("proposal").equals(permit.proposal.id)
                            || !current.getString("core")
                                .equals(permit.proposal.coreDigest)
                            || !current.getString("conversation")
                                .equals(permit.proposal.conversation)
                            || !current.getString("source")
                                .equals(permit.source.key)
                    ) {
                        throw FreshCutoverStore.bad("fresh_source_fence_changed");
                    }
                    // Already aborted at this counter, so a retry is accepted only with the same
                    // terminal digest.
                    if (current.getString("phase").equals("ABORTED")) {
                        if (
                            !current.getString("terminal")
                                .equals(permit.terminalDigest)
                        ) {
                            throw FreshCutoverStore.bad("fresh_terminal_changed");
                        }
                        selected[0] = FreshCutoverStore.releaseDigest(permit);
                        return new byte[0];
                    }
                } else {
                    // An older aborted barrier is dropped and a new one is built below.
                    current = null;
                }
            }
            if (current == null) {
                // Built only when no record for this counter exists, so it carries no binding
                // field. A FROZEN record at the same counter keeps all its fields, binding
                // included, and only gains phase and terminal.
                current = new JSONObject()
                    .put("counter", Long.toString(permit.proposal.counter))
                    .put("proposal", permit.proposal.id)
                    .put("core", permit.proposal.coreDigest)
                    .put("conversation", permit.proposal.conversation)
                    .put("source", permit.source.key);
            }
            put(
                database,
                "fresh-old-send-v1",
                FreshCutoverStore.bytes(current
                    .put("phase", "ABORTED")
                    .put("terminal", permit.terminalDigest)
                    .toString())
            );
            selected[0] = FreshCutoverStore.releaseDigest(permit);
            return new byte[0];
        });
        return selected[0];
    }

    /**
     * Pairs a Source with the server, conversation, revision and peer from the ownership check. It
     * copies context, kind, owner and locator out of the source for public reading.
     */
    public static final class FreshOwnedSource {
        public final String server;
        public final String conversation;
        public final long revision;
        public final String peer;
        public final String context;
        public final String kind;
        public final String owner;
        public final String locator;
        final FreshCutoverStore.Source source;

        private FreshOwnedSource(
            FreshCutoverStore.Source source,
            String server,
            String conversation,
            long revision,
            String peer
        ) {
            this.source = source;
            this.server = server;
            this.conversation = conversation;
            this.revision = revision;
            this.peer = peer;
            context = source.context;
            kind = source.kind;
            // The source's account, which ownedFreshSource also uses as the device.
            owner = source.account;
            locator = source.locator;
        }
    }

    /**
     * Checks through owned that this store's state owns the conversation. It then builds a Source
     * whose account and device are both the verified owner and whose binding ties it to the
     * current trust pin and public key.
     */
    public FreshOwnedSource ownedFreshSource(
        String server,
        String account,
        String conversationId
    ) {
        FreshOwnedSource[] selected = new FreshOwnedSource[1];
        transaction(database -> {
            FreshLegacyOwnership value =
                owned(database, server, account, conversationId);
            byte[] trust = record(database, "trust");
            byte[] identity = record(database, "public");
            try {
                selected[0] = new FreshOwnedSource(
                    new FreshCutoverStore.Source(
                        value.kind,
                        value.context,
                        legacyBinding(trust, identity),
                        value.owner,
                        value.owner,
                        scopeDigest
                    ),
                    value.server,
                    value.conversation,
                    value.revision,
                    value.peer
                );
            } finally {
                // The trust and identity copies are zeroed after legacyBinding has hashed them,
                // whether or not construction succeeded.
                if (trust != null) Arrays.fill(trust, (byte) 0);
                if (identity != null) Arrays.fill(identity, (byte) 0);
            }
            return new byte[0];
        });
        return selected[0];
    }

    /**
     * Passes trust, state and public key with the scope digest to FreshLegacyOwnership.verify. All
     * three copies are zeroed whether it returns or throws; any may be null if never written.
     */
    private FreshLegacyOwnership owned(
        SQLiteDatabase database,
        String server,
        String documentedAccount,
        String conversation
    ) throws Exception {
        byte[] trust = record(database, "trust");
        byte[] state = record(database, "state");
        byte[] publicKey = record(database, "public");
        try {
            return FreshLegacyOwnership.verify(
                scopeDigest,
                trust,
                state,
                publicKey,
                server,
                documentedAccount,
                conversation
            );
        } finally {
            if (trust != null) Arrays.fill(trust, (byte) 0);
            if (state != null) Arrays.fill(state, (byte) 0);
            if (publicKey != null) Arrays.fill(publicKey, (byte) 0);
        }
    }

    /**
     * Records, once per message ID, that an outbox entry is a control frame of a given kind, bound
     * to the binding and to hashes of wire and body. IDs with a send generation are refused. A
     * repeat call must produce a byte-identical record.
     */
    private void saveControlClassification(
        SQLiteDatabase database,
        String kind,
        String messageId,
        byte[] binding,
        byte[] wire,
        byte[] body
    ) throws Exception {
        FreshControlBinding.check(kind, messageId, binding);
        if (counter(database, "send-generation:" + messageId) != 0) {
            throw FreshControlBinding.bad();
        }
        // The format is a JSON array of version 1, kind, base64 binding, wire hash and body hash.
        // verifyControlClassification reads the same five positions.
        byte[] value = FreshCutoverStore.bytes(new JSONArray()
            .put(1)
            .put(kind)
            .put(FreshCutoverStore.b64(binding))
            .put(FreshCutoverStore.hash(wire))
            .put(FreshCutoverStore.hash(body))
            .toString());
        byte[] prior = record(
            database,
            "out-control-v1:" + messageId
        );
        try {
            // MessageDigest.isEqual compares the full arrays, so a retry only passes if every
            // field matches the first record.
            if (prior != null && !MessageDigest.isEqual(value, prior)) {
                throw FreshControlBinding.bad();
            }
            if (prior == null) {
                put(
                    database,
                    "out-control-v1:" + messageId,
                    value
                );
            }
        } finally {
            Arrays.fill(value, (byte) 0);
            if (prior != null) Arrays.fill(prior, (byte) 0);
        }
    }

    /**
     * Requires a stored classification, version 1, and matching wire and body hashes. It re-checks
     * the binding against kind and ID, insists on the one-byte body for nearby receipts, and
     * finally opens the wire with the call key to confirm it decrypts to the body.
     */
    private void verifyControlClassification(
        SQLiteDatabase database,
        String messageId,
        byte[] wire,
        byte[] body
    ) throws Exception {
        byte[] stored = record(
            database,
            "out-control-v1:" + messageId
        );
        if (stored == null) {
            throw FreshCutoverStore.bad("fresh_source_classification_required");
        }
        byte[] binding = null;
        byte[] key = null;
        byte[] opened = null;
        try {
            JSONArray value = new JSONArray(
                new String(stored, StandardCharsets.UTF_8)
            );
            if (
                value.length() != 5
                    || value.getInt(0) != 1
                    || !value.getString(3).equals(FreshCutoverStore.hash(wire))
                    || !value.getString(4).equals(FreshCutoverStore.hash(body))
            ) {
                throw FreshControlBinding.bad();
            }
            binding = FreshCutoverStore.unb64(value.getString(2), 2048);
            FreshControlBinding.check(
                value.getString(1),
                messageId,
                binding
            );
            if (value.getString(1).equals("nearby-receipt-v1")
                && !Arrays.equals(body, new byte[]{1})) {
                throw FreshControlBinding.bad();
            }
            // callKey needs state, welcome and trust, so a store without a group cannot verify
            // classified frames.
            key = callKey(database, binding);
            opened = CallCipher.open(key, binding, wire);
            if (!Arrays.equals(opened, body)) {
                throw FreshControlBinding.bad();
            }
        } finally {
            Arrays.fill(stored, (byte) 0);
            if (binding != null) Arrays.fill(binding, (byte) 0);
            if (key != null) Arrays.fill(key, (byte) 0);
            if (opened != null) Arrays.fill(opened, (byte) 0);
        }
    }

    /**
     * Pages through the outbox in ID order after a cursor while old sends are frozen, handling at
     * most 64 rows per page. Ordinary sends become unresolved evidence. Zero-generation rows must
     * already be, or now become, verified control frames, or the whole page fails.
     */
    FreshCutoverStore.FrozenPage classifiedFrozenEvidence(
        FreshCutoverStore.FreezePermit frozen,
        String afterConfirmed,
        String server,
        Map<String, String> incomingHashes
    ) {
        // The cursor is empty at the start, or 1 to 128 URL-safe characters. At most 64 incoming
        // hashes are accepted.
        if (
            afterConfirmed == null
                || (!afterConfirmed.isEmpty()
                    && !afterConfirmed.matches("[A-Za-z0-9_-]{1,128}"))
                || incomingHashes == null
                || incomingHashes.size() > 64
        ) {
            throw FreshCutoverStore.bad("invalid_fresh_cursor");
        }
        // The loop iterates this snapshot rather than the caller's map.
        Map<String, String> copiedHashes =
            new HashMap<>(incomingHashes);
        FreshCutoverStore.FrozenPage[] selected =
            new FreshCutoverStore.FrozenPage[1];
        transaction(database -> {
            requireFreshSource(database, frozen.source);
            FreshLegacyOwnership ownership = owned(
                database,
                server,
                frozen.proposal.account,
                frozen.proposal.conversation
            );
            // Ownership must agree with the frozen source on context and kind.
            if (
                !ownership.context.equals(frozen.source.context)
                    || !ownership.kind.equals(frozen.source.kind)
            ) {
                throw FreshLegacyOwnership.fail();
            }
            JSONObject current = freshBarrier(database);
            // The barrier must still be FROZEN with exactly this permit's binding.
            if (
                current == null
                    || !current.getString("phase").equals("FROZEN")
                    || !current.getString("binding")
                        .equals(frozen.binding().toString())
            ) {
                throw FreshCutoverStore.bad("fresh_source_fence_changed");
            }
            ArrayList<FreshCutoverStore.Evidence> evidence =
                new ArrayList<>();
            int candidates = 0;
            String lastSeen = afterConfirmed;
            boolean complete = true;
            // An empty cursor matches every ID, since any non-empty ID sorts after it. LIMIT 65
            // fetches one extra row beyond the 64 processed.
            try (Cursor rows = database.rawQuery(
                "SELECT id,wire,body FROM outbox "
                    + "WHERE id>? ORDER BY id LIMIT ?",
                new String[]{afterConfirmed, Integer.toString(65)}
            )) {
                while (rows.moveToNext()) {
                    // A 65th row only marks the page as incomplete.
                    if (candidates++ == 64) {
                        complete = false;
                        break;
                    }
                    String messageId = rows.getString(0);
                    // Only processed rows advance lastSeen, so the 65th row is read first on the
                    // next page when lastSeen is passed back as the cursor.
                    lastSeen = messageId;
                    byte[] wire = protector.open(
                        "out-wire:" + messageId,
                        rows.getBlob(1)
                    );
                    byte[] body = protector.open(
                        "out-body:" + messageId,
                        rows.getBlob(2)
                    );
                    try {
                        long generation = counter(
                            database,
                            "send-generation:" + messageId
                        );
                        // send only ever writes positive generations, so a negative value is
                        // treated as a bad record.
                        if (generation < 0) {
                            throw FreshControlBinding.bad();
                        }
                        if (generation > 0) {
                            ownership.validateApplication(messageId, body);
                            // An ordinary send must not also carry a control classification.
                            byte[] classified = record(
                                database,
                                "out-control-v1:" + messageId
                            );
                            if (classified != null) {
                                Arrays.fill(classified, (byte) 0);
                                throw FreshControlBinding.bad();
                            }
                            byte[] encoded = encode(messageId, body);
                            try {
                                // The frame hash covers the source's canonical form and the hash
                                // of the encoded frame. captureFrozenOld repeats this computation
                                // to check that a capture matches its evidence.
                                String frameHash = FreshCutoverStore.hash(
                                    FreshCutoverStore.bytes(new JSONArray()
                                        .put("shumim-fresh-legacy-frame-v1")
                                        .put(frozen.source.canonical())
                                        .put(FreshCutoverStore.hash(encoded))
                                        .toString())
                                );
                                evidence.add(new FreshCutoverStore.Evidence(
                                    frozen.source,
                                    messageId,
                                    FreshCutoverStore.hash(wire),
                                    wire.length,
                                    frameHash,
                                    "unresolved",
                                    null
                                ));
                            } finally {
                                Arrays.fill(encoded, (byte) 0);
                            }
                            continue;
                        }
                        // Generation 0 marks a control frame. One already classified skips
                        // matching and goes straight to verification.
                        byte[] classified = record(
                            database,
                            "out-control-v1:" + messageId
                        );
                        boolean classifiedOpaque =
                            classified != null;
                        if (classified != null) {
                            Arrays.fill(classified, (byte) 0);
                        }
                        if (!classifiedOpaque) {
                            FreshControlBinding control = null;
                            // Call frames are matched from the body alone. A nearby receipt, whose
                            // body is the single byte 1, must be tied to a message received in the
                            // inbox and listed in incomingHashes.
                            if (messageId.startsWith("call_v2_")) {
                                control = FreshControlBinding.call(
                                    ownership,
                                    messageId,
                                    body
                                );
                            } else if (
                                messageId.startsWith("nearby_v1_")
                                    && Arrays.equals(
                                        body,
                                        new byte[]{1}
                                    )
                            ) {
                                for (Map.Entry<String, String> incoming
                                    : copiedHashes.entrySet()) {
                                    // Each key and value is validated before the inbox is queried,
                                    // so an invalid entry throws and fails the page.
                                    String receivedId =
                                        FreshCutoverStore.uuid(incoming.getKey());
                                    FreshCutoverStore.digest(
                                        incoming.getValue()
                                    );
                                    byte[] receivedPlaintext = null;
                                    boolean found = false;
                                    try (Cursor received = database.query(
                                        "inbox",
                                        new String[]{"body"},
                                        "id=?",
                                        new String[]{receivedId},
                                        null,
                                        null,
                                        null
                                    )) {
                                        if (received.moveToFirst()) {
                                            found = true;
                                            receivedPlaintext = protector.open(
                                                "in-body:" + receivedId,
                                                received.getBlob(0)
                                            );
                                        }
                                    }
                                    // Listed IDs with no inbox row are skipped.
                                    if (found) {
                                        try {
                                            FreshControlBinding matched =
                                                FreshControlBinding
                                                    .nearby(
                                                        ownership,
                                                        messageId,
                                                        receivedId,
                                                        incoming.getValue(),
                                                        receivedPlaintext
                                                    );
                                            // Two received messages matching the same receipt make
                                            // the classification ambiguous.
                                            if (control != null) {
                                                throw FreshCutoverStore.bad(
                                                    "fresh_ambiguous_control_evidence"
                                                );
                                            }
                                            control = matched;
                                        } catch (
                                            IllegalStateException error
                                        ) {
                                            // This message means only that this received message
                                            // did not match; any other failure aborts the page.
                                            if (
                                                !"fresh_control_classification_required"
                                                    .equals(
                                                        error.getMessage()
                                                    )
                                            ) {
                                                throw error;
                                            }
                                        } finally {
                                            if (
                                                receivedPlaintext != null
                                            ) {
                                                Arrays.fill(
                                                    receivedPlaintext,
                                                    (byte) 0
                                                );
                                            }
                                        }
                                    }
                                }
                            }
                            // With no parsed call and no unique nearby match, the row cannot be
                            // classified and the page fails.
                            if (control == null) {
                                throw FreshCutoverStore.bad(
                                    "fresh_source_classification_required"
                                );
                            }
                            byte[] key = null;
                            byte[] opened = null;
                            try {
                                // Before saving, the wire must decrypt under the derived call key
                                // to the stored body, so this path records a classification only
                                // for a frame that opens.
                                key = callKey(database, control.binding);
                                opened = CallCipher.open(
                                    key,
                                    control.binding,
                                    wire
                                );
                                if (!Arrays.equals(opened, body)) {
                                    throw FreshControlBinding.bad();
                                }
                                saveControlClassification(
                                    database,
                                    control.kind,
                                    messageId,
                                    control.binding,
                                    wire,
                                    body
                                );
                            } finally {
                                if (key != null) Arrays.fill(key, (byte) 0);
                                if (opened != null) {
                                    Arrays.fill(opened, (byte) 0);
                                }
                                // Zeroed after saveControlClassification has already
                                // base64-encoded the binding into the record.
                                Arrays.fill(control.binding, (byte) 0);
                            }
                        }
                        // Runs both for classifications just written and for ones that already
                        // existed.
                        verifyControlClassification(
                            database,
                            messageId,
                            wire,
                            body
                        );
                    } finally {
                        Arrays.fill(wire, (byte) 0);
                        Arrays.fill(body, (byte) 0);
                    }
                }
            }
            // The page carries the starting cursor, the evidence list, whether all remaining rows
            // fit, and the last processed ID.
            selected[0] = new FreshCutoverStore.FrozenPage(
                frozen,
                afterConfirmed,
                evidence,
                complete,
                lastSeen
            );
            return new byte[0];
        });
        return selected[0];
    }

    /**
     * Rejects every call. Paging is done by classifiedFrozenEvidence, which also takes the server
     * and incoming hashes.
     */
    FreshCutoverStore.FrozenPage frozenEvidence(
        FreshCutoverStore.FreezePermit frozen,
        String afterConfirmed
    ) {
        throw FreshCutoverStore.bad(
            "fresh_owned_classifier_required"
        );
    }

    /**
     * Holds the captured frame JSON string and its own copy of the encoded plaintext frame.
     * frame() returns a fresh copy each time, and clear() zeroes the internal one.
     */
    static final class FrozenOld {
        private final String identity;
        private final byte[] frame;

        private FrozenOld(String identity, byte[] frame) {
            this.identity = identity;
            // Cloned because captureFrozenOld zeroes its encoded buffer right after this
            // constructor returns.
            this.frame = frame.clone();
        }

        String identity() {
            return identity;
        }

        byte[] frame() {
            return frame.clone();
        }

        void clear() {
            Arrays.fill(frame, (byte) 0);
        }
    }

    /**
     * Re-reads one selected ordinary send under the frozen barrier and confirms it still matches
     * its evidence. It then builds a JSON frame description plus the encoded plaintext, returned
     * as a FrozenOld.
     */
    FrozenOld captureFrozenOld(
        FreshCutoverStore.OldSelection selected,
        String server
    ) {
        // Checked before any transaction, because getWritableDatabase would otherwise create an
        // empty file at this path.
        File reference = new File(helper.getDatabaseName());
        if (!reference.isFile()) {
            throw FreshCutoverStore.bad("fresh_source_reference_missing");
        }
        FrozenOld[] captured = new FrozenOld[1];
        transaction(database -> {
            FreshCutoverStore.Evidence evidence = selected.evidence;
            FreshCutoverStore.Source source = evidence.source;
            requireFreshSource(database, source);
            FreshLegacyOwnership ownership = owned(
                database,
                server,
                selected.proposal.account,
                selected.proposal.conversation
            );
            // The source's account and device must both equal the verified owner, as
            // ownedFreshSource builds them.
            if (
                !ownership.kind.equals(source.kind)
                    || !ownership.context.equals(source.context)
                    || !source.account.equals(ownership.owner)
                    || !source.device.equals(ownership.owner)
            ) {
                throw FreshCutoverStore.bad("fresh_source_changed");
            }
            JSONObject barrier = freshBarrier(database);
            if (
                barrier == null
                    || !barrier.getString("phase").equals("FROZEN")
                    || !barrier.getString("binding")
                        .equals(selected.fenceBinding())
            ) {
                throw FreshCutoverStore.bad("fresh_source_fence_changed");
            }
            try (Cursor cursor = database.query(
                "outbox",
                new String[]{
                    "wire",
                    "body",
                    "length(wire)",
                    "length(body)"
                },
                "id=?",
                new String[]{evidence.id},
                null,
                null,
                null
            )) {
                if (!cursor.moveToFirst()) {
                    throw FreshCutoverStore.bad("fresh_evidence_missing");
                }
                // Checks sealed lengths before decrypting. With a wireSize of 100, the sealed
                // column must be exactly 129 bytes. Under the same 29-byte allowance, the body
                // bounds of 30 to 16413 correspond to 1 to 16384 plain bytes, send's limit.
                if (
                    cursor.getLong(2) != evidence.wireSize + 29L
                        || cursor.getLong(3) < 30
                        || cursor.getLong(3) > 16413
                ) {
                    throw FreshCutoverStore.bad(
                        "fresh_old_capture_changed"
                    );
                }
                byte[] wire = null;
                byte[] body = null;
                byte[] encoded = null;
                byte[] representation = null;
                try {
                    wire = protector.open(
                        "out-wire:" + evidence.id,
                        cursor.getBlob(0)
                    );
                    body = protector.open(
                        "out-body:" + evidence.id,
                        cursor.getBlob(1)
                    );
                    long generation = counter(
                        database,
                        "send-generation:" + evidence.id
                    );
                    // Control frames have generation 0, so they cannot be captured as old ordinary
                    // sends.
                    if (generation <= 0) {
                        throw FreshCutoverStore.bad(
                            "fresh_source_classification_required"
                        );
                    }
                    representation = record(
                        database,
                        "out-control-v1:" + evidence.id
                    );
                    if (representation != null) {
                        throw FreshControlBinding.bad();
                    }
                    // Decoding and re-encoding must reproduce the same bytes, which rejects bodies
                    // that are not valid UTF-8 before they are parsed as JSON.
                    if (!Arrays.equals(
                        body,
                        new String(body, StandardCharsets.UTF_8)
                            .getBytes(StandardCharsets.UTF_8)
                    )) {
                        throw FreshCutoverStore.bad(
                            "fresh_old_frame_invalid"
                        );
                    }
                    ownership.validateApplication(evidence.id, body);
                    encoded = encode(evidence.id, body);
                    String frameHash = FreshCutoverStore.hash(
                        FreshCutoverStore.bytes(new JSONArray()
                            .put("shumim-fresh-legacy-frame-v1")
                            .put(source.canonical())
                            .put(FreshCutoverStore.hash(encoded))
                            .toString())
                    );
                    // The recomputed frame hash, the wire length and the wire hash must all equal
                    // what the evidence page recorded.
                    if (
                        !frameHash.equals(evidence.frameHash)
                            || wire.length != evidence.wireSize
                            || !FreshCutoverStore.hash(wire)
                                .equals(evidence.wireHash)
                    ) {
                        throw FreshCutoverStore.bad(
                            "fresh_old_capture_changed"
                        );
                    }
                    JSONObject action = new JSONObject(
                        new String(body, StandardCharsets.UTF_8)
                    );
                    // Version is 1 for legacy-direct and 2 for legacy-group. The ciphertext is the
                    // base64 of the stored wire.
                    byte[] wirePayload = new JSONObject()
                        .put("version", source.kind.equals("legacy-direct") ? 1 : 2)
                        .put("contextId", source.context)
                        .put(
                            "ciphertext",
                            Base64.getEncoder().encodeToString(wire)
                        )
                        .toString()
                        .getBytes(StandardCharsets.UTF_8);
                    // The cap of 262144 bytes is the same limit receiveAuthenticated applies to
                    // incoming wire.
                    if (wirePayload.length > 256 * 1024) {
                        throw FreshCutoverStore.bad(
                            "fresh_old_frame_invalid"
                        );
                    }
                    // payloadHash and payloadSize describe wirePayload above. Reply is always
                    // null, and edit and delete targets come from the body's own JSON fields.
                    JSONObject frame = new JSONObject()
                        .put("version", 1)
                        .put("kind", "ordinary")
                        .put("conversationId", selected.proposal.conversation)
                        .put("clientMessageId", evidence.id)
                        .put("payloadType", "e2ee-v1")
                        .put(
                            "payloadHash",
                            FreshCutoverStore.hash(wirePayload)
                        )
                        .put("payloadSize", wirePayload.length)
                        .put(
                            "replyToClientMessageId",
                            JSONObject.NULL
                        )
                        .put("editOf", oldMutation(action, "edit"))
                        .put("deleteOf", oldMutation(action, "delete"));
                    captured[0] = new FrozenOld(
                        frame.toString(),
                        encoded
                    );
                    return new byte[0];
                } finally {
                    if (wire != null) Arrays.fill(wire, (byte) 0);
                    if (body != null) Arrays.fill(body, (byte) 0);
                    if (encoded != null) Arrays.fill(encoded, (byte) 0);
                    if (representation != null) {
                        Arrays.fill(representation, (byte) 0);
                    }
                }
            }
        });
        return captured[0];
    }

    /**
     * Returns JSON null when the key is absent and rejects non-string values. A string is passed
     * through FreshCutoverStore.messageId and its result is used.
     */
    private static Object oldMutation(JSONObject action, String key) throws Exception {
        if (!action.has(key)) return JSONObject.NULL;
        Object value = action.get(key);
        if (!(value instanceof String)) {
            throw FreshCutoverStore.bad("fresh_old_frame_invalid");
        }
        return FreshCutoverStore.messageId((String) value);
    }

    /**
     * Returns the stored wire of one evidence message while the barrier is still FROZEN for the
     * permit's proposal, core digest and source. The wire must still have the evidence's size and
     * hash.
     */
    byte[] acceptedOldRetry(FreshCutoverStore.RetryPermit permit) {
        return transaction(database -> {
            FreshCutoverStore.Evidence evidence = permit.evidence;
            requireFreshSource(database, evidence.source);
            JSONObject barrier = freshBarrier(database);
            if (
                barrier == null
                    || !barrier.getString("phase").equals("FROZEN")
                    || !barrier.getString("proposal").equals(permit.proposal.id)
                    || !barrier.getString("core").equals(permit.proposal.coreDigest)
                    || !barrier.getString("source").equals(evidence.source.key)
            ) {
                throw FreshCutoverStore.bad("fresh_source_fence_changed");
            }
            try (Cursor cursor = database.query(
                "outbox",
                new String[]{"wire"},
                "id=?",
                new String[]{evidence.id},
                null,
                null,
                null
            )) {
                if (!cursor.moveToFirst()) {
                    throw FreshCutoverStore.bad("fresh_evidence_missing");
                }
                byte[] wire = protector.open("out-wire:" + evidence.id, cursor.getBlob(0));
                if (
                    wire.length != evidence.wireSize
                        || !FreshCutoverStore.hash(wire).equals(evidence.wireHash)
                ) {
                    // Zeroed before throwing. On success the returned array belongs to the caller.
                    Arrays.fill(wire, (byte) 0);
                    throw FreshCutoverStore.bad("fresh_wire_changed");
                }
                return wire;
            }
        });
    }

    /**
     * No sender binding, and any decoded plaintext is accepted.
     */
    public byte[] receive(String messageID, byte[] wire) {
        return receiveChecked(messageID, wire, expected -> true);
    }

    /**
     * The predicate is applied both on first receipt and on replays answered from the inbox.
     */
    public byte[] receiveChecked(
        String messageID,
        byte[] wire,
        Predicate<byte[]> expected
    ) {
        return receiveAuthenticated(messageID, wire, null, null, expected);
    }

     /**
      * Binds the sender identity and proof into the replay hash and uses step 10 instead of 7.
      */
     public byte[] receiveFrom(
        String messageID,
        byte[] wire,
        byte[] senderIdentity,
        byte[] senderProof,
        Predicate<byte[]> expected
    ) {
        return receiveAuthenticated(
            messageID,
            wire,
            senderIdentity,
            senderProof,
            expected
        );
    }

    /**
     * Derives a key for the binding with step 11 from the current state. It never writes the state
     * back, so derivation leaves the stored state unchanged. State, welcome and trust must exist,
     * and the caller must zero the returned key.
     */
    private byte[] callKey(SQLiteDatabase database, byte[] binding)
        throws GeneralSecurityException {
        byte[] state = record(database, "state");
        if (state == null) throw new IllegalStateException("Call protection is not ready");
        byte[][] outputs;
        try {
            if (record(database, "welcome") == null || record(database, "trust") == null) {
                throw new IllegalStateException("Call protection is not ready");
            }
            outputs = NativeMls.step(state, 11, new byte[][]{binding});
        } finally {
            Arrays.fill(state, (byte) 0);
        }
        // The state output is discarded here, unlike in invoke.
        Arrays.fill(outputs[0], (byte) 0);
        return outputs[1];
    }

    /**
     * The ID must start with "call_v2_" and the payload be at most 16384 bytes. Journaling and
     * classification happen in sealControl.
     */
    public byte[] sealCall(String messageID, byte[] binding, byte[] payload) {
        validateId(messageID);
        if (!messageID.startsWith("call_v2_") || payload.length > 16384) {
            throw new IllegalArgumentException("Invalid call frame");
        }
        return sealControl("call-v2", messageID, binding, payload);
    }

    /**
     * The payload is always the single byte 1, and the binding is limited to 2048 bytes.
     */
    public byte[] sealNearbyReceipt(String messageID, byte[] binding) {
        validateId(messageID);
        if (!messageID.startsWith("nearby_v1_") || binding.length > 2048) {
            throw new IllegalArgumentException("Invalid nearby receipt");
        }
        return sealControl(
            "nearby-receipt-v1",
            messageID,
            binding,
            new byte[]{1}
        );
    }

    /**
     * The wire must be exactly 29 bytes: the one-byte payload plus the 28 bytes the open-side
     * bounds allow for sealing, as with 0 to 1500 bytes becoming 28 to 1528 in openNearbySession.
     * The plaintext is discarded; only a value other than byte 1 throws.
     */
    public void openNearbyReceipt(
        String messageID,
        byte[] binding,
        byte[] wire
    ) {
        validateId(messageID);
        if (!messageID.startsWith("nearby_v1_")
            || binding.length > 2048
            || wire.length != 29) {
            throw new IllegalArgumentException("Invalid nearby receipt");
        }
        openControl(messageID, binding, wire, plaintext ->
            Arrays.equals(plaintext, new byte[]{1})
        );
    }

    /**
     * The binding is the 27-byte prefix plus 64 hex digits, 91 bytes in all. A group is required,
     * and the signature output is returned.
     */
    public byte[] signGroupTransition(byte[] binding) {
        checkGroupTransitionBinding(binding);
        return transaction(database -> groupTransitionStep(
            database,
            12,
            new byte[][]{binding}
        ));
    }

    public void verifyGroupTransition(
        byte[] binding,
        byte[] publicKey,
        byte[] signature
    ) {
        checkGroupTransitionBinding(binding);
        // Requires a 64-byte signature and a 32-byte key. The step returns nothing useful, so a
        // failed verification surfaces as an exception.
        if (signature.length != 64 || publicKey.length != 32) {
            throw new IllegalArgumentException("Invalid group transition proof");
        }
        transaction(database -> groupTransitionStep(
            database,
            13,
            new byte[][]{binding, publicKey, signature}
        ));
    }

    /**
     * The prefix is 24 bytes, so the binding is 88. Only state is needed, not a group.
     */
    public byte[] signDeviceRoster(byte[] binding) {
        checkPurposeBinding(binding, "shumim-device-roster-v1:");
        return transaction(database -> signatureStep(
            database,
            14,
            new byte[][]{binding},
            false
        ));
    }

    public void verifyDeviceRoster(
        byte[] binding,
        byte[] publicKey,
        byte[] signature
    ) {
        checkPurposeBinding(binding, "shumim-device-roster-v1:");
        if (publicKey.length != 32 || signature.length != 64) {
            throw new IllegalArgumentException("Invalid roster proof");
        }
        transaction(database -> signatureStep(
            database,
            15,
            new byte[][]{binding, publicKey, signature},
            false
        ));
    }

    /**
     * The prefix is 23 bytes, so the binding is 87, and a group is required.
     */
    public byte[] signAccountRootBridge(byte[] binding) {
        checkPurposeBinding(binding, "shumim-account-root-v1:");
        return transaction(database -> signatureStep(
            database,
            16,
            new byte[][]{binding},
            true
        ));
    }

    public void verifyAccountRootBridge(
        byte[] binding,
        byte[] publicKey,
        byte[] signature
    ) {
        checkPurposeBinding(binding, "shumim-account-root-v1:");
        if (publicKey.length != 32 || signature.length != 64) {
            throw new IllegalArgumentException("Invalid root proof");
        }
        transaction(database -> signatureStep(
            database,
            17,
            new byte[][]{binding, publicKey, signature},
            true
        ));
    }

    private byte[] groupTransitionStep(
        SQLiteDatabase database,
        int operation,
        byte[][] inputs
    ) throws GeneralSecurityException {
        return signatureStep(database, operation, inputs, true);
    }

    /**
     * Runs a signing or verifying step on a copy of the state without writing it back, and does
     * not consult the send barrier. requireGroup adds the welcome and trust preconditions.
     */
    private byte[] signatureStep(
        SQLiteDatabase database,
        int operation,
        byte[][] inputs,
        boolean requireGroup
    ) throws GeneralSecurityException {
        byte[] state = record(database, "state");
        if (state == null) throw new IllegalStateException("Protection is not ready");
        try {
            if (requireGroup && (
                record(database, "welcome") == null
                    || record(database, "trust") == null
            )) {
                throw new IllegalStateException("Group protection is not ready");
            }
            byte[][] outputs = NativeMls.step(state, operation, inputs);
            Arrays.fill(outputs[0], (byte) 0);
            return outputs[1];
        } finally {
            Arrays.fill(state, (byte) 0);
        }
    }

    private static void checkGroupTransitionBinding(byte[] binding) {
        checkPurposeBinding(binding, "shumim-group-transition-v1:");
    }

    /**
     * The binding must be exactly the prefix followed by 64 lowercase hex digits; uppercase
     * letters are rejected. Example: a 24-byte prefix requires 88 bytes.
     */
    private static void checkPurposeBinding(
        byte[] binding,
        String purpose
    ) {
        byte[] prefix = purpose.getBytes(StandardCharsets.UTF_8);
        if (
            binding.length != prefix.length + 64
                || !Arrays.equals(
                    prefix,
                    Arrays.copyOf(binding, prefix.length)
                )
        ) {
            throw new IllegalArgumentException("Invalid signature binding");
        }
        for (int i = prefix.length; i < binding.length; i++) {
            byte value = binding[i];
            if ((value < '0' || value > '9')
                && (value < 'a' || value > 'f')) {
                throw new IllegalArgumentException("Invalid signature digest");
            }
        }
    }

    /**
     * The binding is 32 to 2048 bytes and the packet at most 1500. The output is not journaled.
     */
    public byte[] sealNearbySession(byte[] binding, byte[] packet) {
        if (binding.length < 32
            || binding.length > 2048
            || packet.length > 1500) {
            throw new IllegalArgumentException("Invalid nearby session frame");
        }
        return transaction(database -> {
            byte[] key = callKey(database, binding);
            try {
                return CallCipher.seal(key, binding, packet);
            } finally {
                Arrays.fill(key, (byte) 0);
            }
        });
    }

    /**
     * Accepts 28 to 1528 bytes, the sealed sizes of packets from 0 to 1500 bytes with 28 bytes
     * added.
     */
    public byte[] openNearbySession(byte[] binding, byte[] wire) {
        if (binding.length < 32
            || binding.length > 2048
            || wire.length < 28
            || wire.length > 1528) {
            throw new IllegalArgumentException("Invalid nearby session frame");
        }
        return transaction(database -> {
            byte[] key = callKey(database, binding);
            try {
                return CallCipher.open(key, binding, wire);
            } finally {
                Arrays.fill(key, (byte) 0);
            }
        });
    }

    /**
     * Packets are whole multiples of 1024 bytes, from 1024 up to 25600.
     */
    public byte[] sealNearbyParcel(byte[] binding, byte[] packet) {
        if (binding.length < 32
            || binding.length > 2048
            || packet.length < 1024
            || packet.length > 25 * 1024
            || packet.length % 1024 != 0) {
            throw new IllegalArgumentException("Invalid sealed relay frame");
        }
        return transaction(database -> {
            byte[] key = callKey(database, binding);
            try {
                return NearbyParcelCipher.seal(key, binding, packet);
            } finally {
                Arrays.fill(key, (byte) 0);
            }
        });
    }

    public byte[] openNearbyParcel(byte[] binding, byte[] wire) {
        return openNearbyParcel(binding, wire, false);
    }

    public byte[] openNearbyParcelIfMatches(
        byte[] binding,
        byte[] wire
    ) {
        return openNearbyParcel(binding, wire, true);
    }

    /**
     * Wire sizes mirror sealNearbyParcel plus 28; for example, a 3072-byte packet arrives as 3100.
     * With ignoreMismatch, only a bad tag becomes null and other failures still throw.
     */
    private byte[] openNearbyParcel(
        byte[] binding,
        byte[] wire,
        boolean ignoreMismatch
    ) {
        if (binding.length < 32
            || binding.length > 2048
            || wire.length < 1052
            || wire.length > 25 * 1024 + 28
            || (wire.length - 28) % 1024 != 0) {
            throw new IllegalArgumentException("Invalid sealed relay frame");
        }
        return transaction(database -> {
            byte[] key = callKey(database, binding);
            try {
                return NearbyParcelCipher.open(key, binding, wire);
            } catch (AEADBadTagException ignored) {
                // Rethrown as a checked exception, so transaction wraps it in
                // IllegalStateException.
                if (!ignoreMismatch) throw ignored;
                return null;
            } finally {
                Arrays.fill(key, (byte) 0);
            }
        });
    }

    /**
     * Journaled control frame. A retry with the same ID returns the stored wire after confirming
     * it still opens to the same payload; a new ID is sealed, stored and classified. It is blocked
     * while old sends are frozen, like send, but uses no generation window.
     */
    private byte[] sealControl(
        String kind,
        String messageID,
        byte[] binding,
        byte[] payload
    ) {
        return transaction(database -> {
            requireOrdinarySend(database);
            FreshControlBinding.check(
                kind,
                messageID,
                binding
            );
            try (Cursor cursor = database.query(
                "outbox",
                new String[]{"wire", "body"},
                "id=?",
                new String[]{messageID},
                null,
                null,
                null
            )) {
                if (cursor.moveToFirst()) {
                    byte[] stored = protector.open(
                        "out-body:" + messageID,
                        cursor.getBlob(1)
                    );
                    try {
                        if (!Arrays.equals(stored, payload)) {
                            throw new IllegalStateException("Call ID conflict");
                        }
                    } finally {
                        Arrays.fill(stored, (byte) 0);
                    }
                    byte[] wire = protector.open(
                        "out-wire:" + messageID,
                        cursor.getBlob(0)
                    );
                    byte[] key = callKey(database, binding);
                    try {
                        byte[] opened = CallCipher.open(
                            key,
                            binding,
                            wire
                        );
                        try {
                            if (!Arrays.equals(opened, payload)) {
                                throw new IllegalStateException(
                                    "Call ID conflict"
                                );
                            }
                        } finally {
                            Arrays.fill(opened, (byte) 0);
                        }
                    } finally {
                        Arrays.fill(key, (byte) 0);
                    }
                    // For a retry this either writes a missing classification or confirms it
                    // equals the existing one.
                    saveControlClassification(
                        database,
                        kind,
                        messageID,
                        binding,
                        wire,
                        payload
                    );
                    return wire;
                }
            }
            byte[] key = callKey(database, binding);
            byte[] wire;
            try {
                wire = CallCipher.seal(key, binding, payload);
            } finally {
                Arrays.fill(key, (byte) 0);
            }
            ContentValues values = new ContentValues();
            values.put("id", messageID);
            values.put("wire", protector.seal("out-wire:" + messageID, wire));
            values.put("body", protector.seal("out-body:" + messageID, payload));
            database.insertOrThrow("outbox", null, values);
            saveControlClassification(
                database,
                kind,
                messageID,
                binding,
                wire,
                payload
            );
            return wire;
        });
    }

    public byte[] openCall(
        String messageID,
        byte[] binding,
        byte[] wire,
        Predicate<byte[]> expected
    ) {
        validateId(messageID);
        if (!messageID.startsWith("call_v2_") || wire.length > 16412) {
            throw new IllegalArgumentException("Invalid call frame");
        }
        return openControl(messageID, binding, wire, expected);
    }

    /**
     * Replay-protected open. The hash covers a 4-byte binding length, the binding and the wire, so
     * different splits of the same bytes hash differently. A replay returns the stored plaintext,
     * and a new frame is opened and stored. The send barrier does not apply.
     */
    private byte[] openControl(
        String messageID,
        byte[] binding,
        byte[] wire,
        Predicate<byte[]> expected
    ) {
        return transaction(database -> {
            ByteArrayOutputStream hashInputBytes = new ByteArrayOutputStream();
            DataOutputStream hashInput = new DataOutputStream(hashInputBytes);
            hashInput.writeInt(binding.length);
            hashInput.write(binding);
            hashInput.write(wire);
            byte[] hash = hash(hashInputBytes.toByteArray());
            try (Cursor cursor = database.query(
                "inbox",
                new String[]{"wire_hash", "body"},
                "id=?",
                new String[]{messageID},
                null,
                null,
                null
            )) {
                if (cursor.moveToFirst()) {
                    byte[] stored = protector.open(
                        "in-hash:" + messageID,
                        cursor.getBlob(0)
                    );
                    if (!Arrays.equals(stored, hash)) {
                        throw new IllegalStateException("Call ID conflict");
                    }
                    byte[] body = protector.open(
                        "in-body:" + messageID,
                        cursor.getBlob(1)
                    );
                    if (!expected.test(body)) {
                        throw new IllegalStateException("Call context mismatch");
                    }
                    return body;
                }
            }
            byte[] key = callKey(database, binding);
            byte[] opened;
            try {
                opened = CallCipher.open(key, binding, wire);
            } finally {
                Arrays.fill(key, (byte) 0);
            }
            if (!expected.test(opened)) {
                throw new IllegalStateException("Call context mismatch");
            }
            ContentValues values = new ContentValues();
            values.put("id", messageID);
            values.put("wire_hash", protector.seal("in-hash:" + messageID, hash));
            values.put("body", protector.seal("in-body:" + messageID, opened));
            database.insertOrThrow("inbox", null, values);
            return opened;
        });
    }

    private byte[] receiveAuthenticated(
        String messageID,
        byte[] wire,
        byte[] senderIdentity,
        byte[] senderProof,
        Predicate<byte[]> expected
    ) {
        // Wire messages are limited to 262144 bytes.
        validateId(messageID);
        if (wire.length > 262144) {
            throw new IllegalArgumentException("Wire message too large");
        }
        return transaction(database -> {
            // Without a sender, the replay hash covers the raw wire only.
            byte[] processed = wire;
            if (senderIdentity != null) {
                ByteArrayOutputStream bound = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bound);
                // Length prefixes keep the identity, proof and wire boundaries unambiguous.
                // senderProof must be non-null whenever senderIdentity is.
                out.writeInt(senderIdentity.length);
                out.write(senderIdentity);
                out.writeInt(senderProof.length);
                out.write(senderProof);
                out.write(wire);
                processed = bound.toByteArray();
            }
            byte[] hash = hash(processed);
            try (Cursor cursor = database.query(
                "inbox",
                new String[]{"wire_hash", "body"},
                "id=?",
                new String[]{messageID},
                null,
                null,
                null
            )) {
                if (cursor.moveToFirst()) {
                    byte[] stored = protector.open(
                        "in-hash:" + messageID,
                        cursor.getBlob(0)
                    );
                    // The same ID with different bytes is a conflict. A stored receipt is answered
                    // from the inbox and never re-processed, so replays do not advance state.
                    if (!Arrays.equals(stored, hash)) {
                        throw new IllegalStateException("Message ID conflict");
                    }
                    byte[] body = protector.open(
                        "in-body:" + messageID,
                        cursor.getBlob(1)
                    );
                    if (!expected.test(body)) {
                        throw new IllegalStateException("Message context mismatch");
                    }
                    return body;
                }
            }
            // Steps 7 and 10 are the ones invoke lets through while old sends are frozen.
            byte[] plain = (senderIdentity == null
                    ? invoke(database, 7, new byte[][]{wire})
                    : invoke(
                        database,
                        10,
                        new byte[][]{wire, senderIdentity, senderProof}
                    ))[1];
            byte[] authenticated;
            try {
                // decode rejects plaintext whose embedded ID differs from messageID.
                authenticated = decode(messageID, plain);
            } finally {
                Arrays.fill(plain, (byte) 0);
            }
            if (!expected.test(authenticated)) {
                throw new IllegalStateException("Message context mismatch");
            }
            ContentValues values = new ContentValues();
            values.put("id", messageID);
            values.put("wire_hash", protector.seal("in-hash:" + messageID, hash));
            values.put(
                "body",
                protector.seal("in-body:" + messageID, authenticated)
            );
            database.insertOrThrow("inbox", null, values);
            return authenticated;
        });
    }

    /**
     * Layout is int 1, then writeUTF of the ID, an int body length and the body. Example: ID "m1"
     * with a 3-byte body gives 4 + 2 + 2 + 4 + 3 = 15 bytes.
     */
    private static byte[] encode(String messageID, byte[] body) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(output);
        stream.writeInt(1);
        stream.writeUTF(messageID);
        stream.writeInt(body.length);
        stream.write(body);
        stream.flush();
        return output.toByteArray();
    }

    /**
     * The inverse of encode. It requires version 1, the same ID, a length from 0 to 16384, and
     * exactly that many bytes left, so trailing or missing bytes are rejected.
     */
    private static byte[] decode(String messageID, byte[] frame) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(frame));
        if (input.readInt() != 1 || !messageID.equals(input.readUTF())) {
            throw new IOException("Authenticated ID mismatch");
        }
        int length = input.readInt();
        if (length < 0 || length > 16384 || input.available() != length) {
            throw new IOException("Invalid message frame");
        }
        byte[] body = new byte[length];
        input.readFully(body);
        return body;
    }

    /**
     * IDs are 1 to 64 characters from letters, digits, underscore and hyphen.
     */
    private static void validateId(String messageID) {
        if (messageID == null || !messageID.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("Invalid message ID");
        }
    }

    /**
     * SHA-256; an unavailable algorithm becomes IllegalStateException.
     */
    private static byte[] hash(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte digest gives 64 characters.
     */
    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        for (byte item : value) {
            result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return result.toString();
    }

    /**
     * Closes the database helper only; LocalReader instances are closed separately.
     */
    @Override public void close() {
        helper.close();
    }

    /**
     * Lets transaction bodies throw checked exceptions, which transaction wraps.
     */
    @FunctionalInterface
    private interface Work {
        byte[] run(SQLiteDatabase database) throws Exception;
    }

    /**
     * A distinct subclass lets callers tell a full send window from other failures while still
     * catching it as IllegalStateException.
     */
    public static final class SendWindowFullException extends IllegalStateException {
        public SendWindowFullException() {
            super("Unconfirmed encrypted sends require recovery");
        }
    }
}
