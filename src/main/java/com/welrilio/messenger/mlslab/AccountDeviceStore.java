package com.welrilio.messenger.mlslab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/**
 * The account-level store of this primary device (noBackupFilesDir/account-device-v1/<hash of key>.db):
 * sealed records such as the link journal ("document") and the primary key, the epoch channels,
 * and the fresh cutover's inventory and retained conversations. Every write runs in a
 * transaction that rolls back on any failure.
 */
public final class AccountDeviceStore implements AutoCloseable {
    public interface Work<T> {
        T run(SQLiteDatabase database) throws Exception;
    }

    private final SQLiteOpenHelper helper;
    private final KeyProtector protector;

    public AccountDeviceStore(Context context, String key) {
        if (key == null || key.isEmpty() || key.length() > 512) throw new IllegalArgumentException("Invalid account key");
        String digest = FreshCutoverStore.hash(FreshCutoverStore.bytes(key));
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
            }

            @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                throw new IllegalStateException("Unsupported account schema; preserve data");
            }
        };
    }

    public <T> T transaction(Work<T> work) {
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

    /** The opened record, or null when there is none. */
    byte[] read(SQLiteDatabase database, String id) throws Exception {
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

    /** Callers that open their own transaction on another database must not nest it in this one. */
    void requireOutsideTransaction() {
        if (helper.getWritableDatabase().inTransaction()) throw new IllegalStateException("account_transaction_nested");
    }

    @Override public void close() {
        helper.close();
    }
}
