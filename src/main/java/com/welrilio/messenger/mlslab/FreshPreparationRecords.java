package com.welrilio.messenger.mlslab;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * The retained initial preparation of each conversation in the account store: the intent, and the
 * core once it is pinned to that intent. Opened for one journal; every call requires that journal
 * to be current and runs the recheck before and after.
 */
public final class FreshPreparationRecords {
    private final AccountDeviceStore account;
    private final byte[] journal;
    private final Runnable recheck;

    FreshPreparationRecords(AccountDeviceStore account, byte[] journal, Runnable recheck) {
        this.account = account;
        this.journal = journal.clone();
        this.recheck = recheck;
    }

    public static final class Entry {
        private final byte[] intent, core;

        Entry(byte[] intent, byte[] core) {
            this.intent = intent;
            this.core = core;
        }

        public byte[] intent() {
            return intent == null ? null : intent.clone();
        }

        public byte[] core() {
            return core == null ? null : core.clone();
        }
    }

    /** What a pre-freeze abort was captured from: the ordinary checkpoint of a proposal not yet frozen. */
    public static final class PreFreezeCapture {
        public final FreshCutoverStore.Proposal proposal;
        public final String origin, phase, retainedTerminal, sourceDigest, nonce, intentDigest, coreHash,
            referencesDigest, markerHash;
        public final long revision;

        PreFreezeCapture(FreshCutoverStore.Proposal proposal, String origin, String phase, String retainedTerminal,
                String sourceDigest, String nonce, String intentDigest, String coreHash, String referencesDigest,
                long revision, String markerHash) {
            this.proposal = proposal;
            this.origin = origin;
            this.phase = phase;
            this.retainedTerminal = retainedTerminal;
            this.sourceDigest = FreshCutoverStore.digest(sourceDigest);
            this.nonce = nonce;
            this.intentDigest = FreshCutoverStore.digest(intentDigest);
            this.coreHash = FreshCutoverStore.digest(coreHash);
            this.referencesDigest = FreshCutoverStore.digest(referencesDigest);
            this.revision = revision;
            this.markerHash = FreshCutoverStore.digest(markerHash);
        }
    }

    public Entry read(String conversation) {
        return run(conversation, null, null);
    }

    /** Keeps the first intent retained for the conversation and returns what is stored. */
    public Entry retain(String conversation, byte[] intent) {
        return run(conversation, intent, null);
    }

    /** Pins the core to the stored intent; a different intent or an other core already pinned fails. */
    public void pinCore(String conversation, byte[] intent, byte[] core) {
        run(conversation, intent, core);
    }

    public void requireOutsideTransaction() {
        account.requireOutsideTransaction();
    }

    private Entry run(String conversation, byte[] intent, byte[] core) {
        recheck.run();
        String id = "fresh-preparation:" + FreshCutoverStore.uuid(conversation);
        Entry result = account.transaction(database -> {
            account.requireJournal(database, journal);
            byte[] raw = account.read(database, id);
            JSONObject stored = raw == null ? null : new JSONObject(new String(raw, java.nio.charset.StandardCharsets.UTF_8));
            byte[] storedIntent = stored == null ? null : FreshCutoverStore.unb64(stored.getString("intent"), 1 << 20);
            byte[] storedCore = stored == null || stored.isNull("core") ? null
                : FreshCutoverStore.unb64(stored.getString("core"), 1 << 22);
            if (intent == null) return stored == null ? null : new Entry(storedIntent, storedCore);
            if (storedIntent == null) {
                if (core != null) throw FreshCutoverStore.bad("fresh_initial_intent_missing");
                storedIntent = intent.clone();
            } else if (core != null && !Arrays.equals(storedIntent, intent)) {
                throw FreshCutoverStore.bad("fresh_initial_record_changed");
            }
            if (core != null) {
                if (storedCore != null && !Arrays.equals(storedCore, core)) throw FreshCutoverStore.bad("fresh_initial_record_changed");
                storedCore = core.clone();
            }
            account.put(database, id, new JSONObject().put("intent", FreshCutoverStore.b64(storedIntent))
                .put("core", storedCore == null ? JSONObject.NULL : FreshCutoverStore.b64(storedCore))
                .toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return new Entry(storedIntent, storedCore);
        });
        recheck.run();
        return result;
    }
}
