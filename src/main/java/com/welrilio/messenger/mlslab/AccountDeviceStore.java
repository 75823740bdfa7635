package com.welrilio.messenger.mlslab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BiFunction;

import org.json.JSONArray;

/**
 * The account-level store of this primary device (noBackupFilesDir/account-device-v1/<hash of key>.db):
 * sealed records such as the link journal ("document") and the primary key, the epoch channels,
 * and the fresh cutover's inventory and retained conversations. Every write runs in a
 * transaction that rolls back on any failure.
 */
public final class AccountDeviceStore implements AutoCloseable, PrimaryDeviceMessages.Records {

    private final SQLiteOpenHelper helper;
    private final KeyProtector protector;

    /** The journal document and the two public keys: the account root and this primary device. */
    public static final class Snapshot {
        public final byte[] document, rootKey, primaryKey;

        Snapshot(byte[] document, byte[] rootKey, byte[] primaryKey) {
            this.document = document;
            this.rootKey = rootKey;
            this.primaryKey = primaryKey;
        }
    }

    public AccountDeviceStore(Context context, String key) {
        String digest = digest(key);
        protector = new KeyProtector("account:" + digest);
        File directory = new File(context.getNoBackupFilesDir(), "account-device-v1");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException("Store unavailable");
        helper = new SQLiteOpenHelper(context, new File(directory, digest + ".db").getAbsolutePath(), null, 1) {
            @Override public void onConfigure(SQLiteDatabase database) {
                database.execSQL("PRAGMA synchronous=FULL");
            }

            @Override public void onCreate(SQLiteDatabase database) {
                database.execSQL("CREATE TABLE records (id TEXT PRIMARY KEY NOT NULL, value BLOB NOT NULL)");
                database.execSQL("CREATE TABLE fresh_inventory (proposal TEXT NOT NULL, id TEXT NOT NULL, "
                    + "message TEXT NOT NULL, PRIMARY KEY(proposal,id))");
                database.execSQL("CREATE TABLE fresh_retained (conversation TEXT PRIMARY KEY NOT NULL, "
                    + "proposal TEXT NOT NULL)");
                EpochDeviceMessages.createTables(database);
                PrimaryDeviceMessages.createTables(database);
            }

            @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                throw new IllegalStateException("Unsupported account schema; preserve data");
            }
        };
    }

    @Override public <T> T transaction(PrimaryDeviceMessages.Work<T> work) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();
        try {
            T result = work.run(database);
            database.setTransactionSuccessful();
            return result;
        } catch (RuntimeException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException("Account operation failed; state preserved", error);
        } finally {
            database.endTransaction();
        }
    }

    private static String digest(String key) {
        if (key == null || key.isEmpty() || key.length() > 512) throw new IllegalArgumentException("Invalid account key");
        return FreshCutoverStore.hash(FreshCutoverStore.bytes(key));
    }

    /** Whether a store was ever created under this key; nothing is created here. */
    public static boolean hasState(Context context, String key) {
        return new File(new File(context.getNoBackupFilesDir(), "account-device-v1"), digest(key) + ".db").isFile();
    }

    public Snapshot snapshot() {
        return transaction(database -> {
            byte[] document = read(database, "document");
            if (document == null) throw new IllegalStateException("account_state_missing");
            return new Snapshot(document, read(database, "root-key"), read(database, "primary-key"));
        });
    }

    /**
     * Creates the root and primary keys (native identities of the account) and the first journal
     * built from their public keys. An existing state is kept when it belongs to the same identity.
     */
    public void initialize(byte[] identity, BiFunction<byte[], byte[], byte[]> document) {
        transaction(database -> {
            byte[] existing = read(database, "identity");
            if (existing != null) {
                if (!Arrays.equals(existing, identity)) throw new IllegalStateException("account_identity_changed");
                return null;
            }
            byte[][] root = NativeMls.step(null, 1, identity);
            byte[][] primary = NativeMls.step(null, 1, identity);
            write(database, "root-state", root[0]);
            write(database, "primary-state", primary[0]);
            write(database, "root-key", root[1]);
            write(database, "primary-key", primary[1]);
            write(database, "document", document.apply(root[1], primary[1]));
            write(database, "identity", identity);
            return null;
        });
    }

    /** A recovered account starts its own keys under the recovered key, before anything is published. */
    public void initializeUnpublishedRecovery(byte[] identity, BiFunction<byte[], byte[], byte[]> document) {
        initialize(identity, document);
    }

    public boolean compareAndSet(byte[] expected, byte[] next) {
        return transaction(database -> {
            if (!Arrays.equals(read(database, "document"), expected)) return false;
            write(database, "document", next);
            return true;
        });
    }

    /** Runs one native step on a stored state and keeps the state it returns. */
    @Override public byte[] step(SQLiteDatabase database, String state, int operation, byte[]... inputs) throws Exception {
        byte[] current = read(database, state);
        if (current == null) throw new IllegalStateException("account_state_missing");
        byte[][] outputs = NativeMls.step(current, operation, inputs);
        write(database, state, outputs[0]);
        return outputs[1];
    }

    @Override public void put(SQLiteDatabase database, String id, byte[] value) throws Exception {
        write(database, id, value);
    }

    void requireJournal(SQLiteDatabase database, byte[] journal) throws Exception {
        if (!Arrays.equals(read(database, "document"), journal)) throw new IllegalStateException("account_roster_changed");
    }

    public byte[] signRoster(byte[] binding) {
        return transaction(database -> step(database, "root-state", 12, binding));
    }

    public void verifyRoster(byte[] binding, byte[] signature) {
        transaction(database -> step(database, "root-state", 13, binding, read(database, "root-key"), signature));
    }

    public void verifyPinnedRoster(byte[] binding, byte[] pinnedRoot, byte[] signature) {
        transaction(database -> step(database, "root-state", 13, binding, pinnedRoot, signature));
    }

    public byte[] signContactGrant(byte[] binding) {
        return signRoster(binding);
    }

    public byte[] signGroupGrant(byte[] binding) {
        return signRoster(binding);
    }

    /** The engine for messages with linked devices, pinned to the journal state it was opened for. */
    public PrimaryDeviceMessages messages(byte[] stateKey, Runnable onStateChanged) {
        return new PrimaryDeviceMessages(this, stateKey.clone(), onStateChanged);
    }

    /** Signs a capability of this primary device for the current journal only. */
    public byte[] signEpochCapability(byte[] journal, byte[] binding, byte[] helperId, byte[] deviceKey) {
        return transaction(database -> {
            requireJournal(database, journal);
            if (!Arrays.equals(read(database, "identity"), helperId) || !Arrays.equals(read(database, "primary-key"), deviceKey)) {
                throw new IllegalStateException("fresh_capability_authority_changed");
            }
            return step(database, "primary-state", 12, binding);
        });
    }

    public void verifyEpochCapability(byte[] journal, byte[] binding, byte[] deviceKey, byte[] signature) {
        transaction(database -> {
            requireJournal(database, journal);
            return step(database, "primary-state", 13, binding, deviceKey, signature);
        });
    }

    public void verifyFreshReadiness(byte[] journal, byte[] binding, byte[] digest, byte[] deviceKey, byte[] signature) {
        if (digest.length != 32) throw new IllegalArgumentException("invalid_fresh_readiness");
        transaction(database -> {
            requireJournal(database, journal);
            return step(database, "primary-state", 13, binding, deviceKey, signature);
        });
    }

    /** The opened record, or null when there is none. */
    @Override public byte[] read(SQLiteDatabase database, String id) throws Exception {
        try (Cursor cursor = database.query("records", new String[]{"value"}, "id=?", new String[]{id}, null, null, null)) {
            return cursor.moveToFirst() ? protector.open("account:" + id, cursor.getBlob(0)) : null;
        }
    }

    private void write(SQLiteDatabase database, String id, byte[] value) throws Exception {
        ContentValues values = new ContentValues();
        values.put("id", id);
        protector.createOnly();
        values.put("value", protector.seal("account:" + id, value));
        database.insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    int pruneExpiredEpochOpaque(int limit) {
        return transaction(database -> EpochDeviceMessages.pruneExpiredOpaque(database, limit));
    }

    boolean hasRetainedFreshConversation(String conversation) {
        return transaction(database -> {
            try (Cursor cursor = database.rawQuery("SELECT 1 FROM fresh_retained WHERE conversation=?",
                    new String[]{FreshCutoverStore.uuid(conversation)})) {
                return cursor.moveToFirst();
            }
        });
    }

    /**
     * Records what the first ordinary route of a proposal started from. The marker is the hash of
     * that record and must be handed back to requireInitialOrdinary unchanged.
     */
    String prepareInitialOrdinary(FreshCutoverStore.Proposal proposal, String origin, String sourceDigest,
            String referencesDigest) {
        byte[] record = initial(proposal, origin, sourceDigest, referencesDigest);
        return transaction(database -> {
            String id = "fresh-initial:" + proposal.id;
            byte[] existing = read(database, id);
            if (existing != null && !java.util.Arrays.equals(existing, record)) {
                throw FreshCutoverStore.bad("fresh_initial_record_changed");
            }
            if (existing == null) write(database, id, record);
            return FreshCutoverStore.hash(record);
        });
    }

    void requireInitialOrdinary(FreshCutoverStore.Proposal proposal, String origin, String sourceDigest,
            String referencesDigest, String marker) {
        byte[] record = initial(proposal, origin, sourceDigest, referencesDigest);
        transaction(database -> {
            byte[] stored = read(database, "fresh-initial:" + proposal.id);
            if (stored == null || !java.util.Arrays.equals(stored, record) ||
                    marker != null && !marker.equals(FreshCutoverStore.hash(stored))) {
                throw FreshCutoverStore.bad("fresh_initial_record_changed");
            }
            return null;
        });
    }

    private static byte[] initial(FreshCutoverStore.Proposal proposal, String origin, String sourceDigest,
            String referencesDigest) {
        return new JSONArray().put("shumim-fresh-initial-v1").put(proposal.binding()).put(origin)
            .put(FreshCutoverStore.digest(sourceDigest)).put(FreshCutoverStore.digest(referencesDigest))
            .toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The epoch channels of this account, usable while the journal is current and authority admits the grant. */
    EpochDeviceMessages epochMessages(byte[] journal, EpochDeviceMessages.Authority authority) {
        return new EpochDeviceMessages(this, protector, journal, authority);
    }

    /** The ordinary-send checkpoints of owner at origin; db must be the message database's open writer. */
    FreshOrdinaryStore freshOrdinary(SQLiteDatabase db, String owner, String origin) {
        return new FreshOrdinaryStore(db, this, protector, owner, origin);
    }

    /** The retained initial preparations, for the journal they are read under. */
    public FreshPreparationRecords freshPreparation(byte[] journal, Runnable recheck) {
        return new FreshPreparationRecords(this, journal, recheck);
    }

    /** Runs work in one account transaction, so what it verifies and what it installs commit together. */
    public <T> T withInstalledTransaction(java.util.function.Supplier<T> work) {
        return transaction(database -> work.get());
    }

    /** Runs work in one account transaction, so readiness it checks and records commit together. */
    public <T> T withReadinessTransaction(java.util.function.Supplier<T> work) {
        return transaction(database -> work.get());
    }

    /** Callers that open their own transaction on another database must not nest it in this one. */
    void requireOutsideTransaction() {
        if (helper.getWritableDatabase().inTransaction()) throw new IllegalStateException("account_transaction_nested");
    }

    @Override public void close() {
        helper.close();
    }
}
