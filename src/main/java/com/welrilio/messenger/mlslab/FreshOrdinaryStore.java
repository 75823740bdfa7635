/*
 * Keeps one owner's per-conversation cutover routes in three SQLite tables, each row's JSON sealed
 * through KeyProtector under a label built from owner, origin, table and row id, plus sealed,
 * Base64-encoded receipts under key prefixes in social_metadata. A route moves from PREPARING
 * through ACCOUNT_FROZEN to READY, or to the terminal ABORTED, and each step is checked against
 * the account store and FreshOrdinaryWriter before save advances the revision with a
 * compare-and-set update. The parked message list is bound to its route by an HMAC under a random
 * per-route key kept inside the sealed route, and require recomputes it on every call. Writes and
 * most checks need the caller's open transaction and an unchanged identity row, while the
 * committed() methods of the receipt classes run only outside a transaction, to confirm a recorded
 * receipt is visible after commit. Acknowledge methods accept a repeat that matches what is
 * stored; record methods refuse a second receipt.
 */
package com.welrilio.messenger.mlslab;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no cached route state: each call rereads and reopens rows, and the JSONObject that
 * routeOrNull returns is freshly parsed, so a method can change it and then persist it through
 * save.
 */
public final class FreshOrdinaryStore {
    /**
     * MAX_ITEM caps both the length of a parked list and the plaintext bytes of one parked row;
     * MAX_RECORD caps route and proposal plaintext; MAX_ITEMS caps total rows across the three
     * tables and the negative and target receipt counts, and the accepted scan uses the same
     * number written out; MAX_ROUTES caps how many routes begin may create.
     */
    private static final int MAX_ITEM = 4096, MAX_ITEMS = 16384,
            MAX_RECORD = 192 * 1024, MAX_ROUTES = 256;
    private final SQLiteDatabase db;
    private final AccountDeviceStore account;
    private final KeyProtector protector;
    /**
     * Normalized through FreshCutoverStore.uuid, then compared as text with the identity row, with
     * each proposal's account and device, and with the owner field inside every sealed record.
     */
    private final String owner;
    private final String origin;
    /**
     * Guard that runs first in every mutating method and most readers: the database must already
     * be in a transaction, so these checks and the writes after them commit or roll back together,
     * and the social_metadata identity row must still equal owner. A missing identity row fails
     * the same way as a different one.
     */
    private void locked() {
        if (!db.inTransaction()) throw bad("fresh_ordinary_writer_required");
        try (Cursor c = db.rawQuery(
                "SELECT value FROM social_metadata WHERE key='identity'",
                null)) {
            if (!c.moveToFirst() || !owner.equals(c.getString(0))) {
                throw bad("fresh_ordinary_owner_changed");
            }
        }
    }

    /**
     * Calls locked() at once, so a store can only be built inside a transaction for the current
     * identity; protector and origin are stored as given.
     */
    FreshOrdinaryStore(SQLiteDatabase db, AccountDeviceStore account,
                       KeyProtector protector, String owner, String origin) {
        this.db = Objects.requireNonNull(db);
        this.account = Objects.requireNonNull(account);
        this.protector = protector;
        this.owner = FreshCutoverStore.uuid(owner);
        this.origin = origin;
        locked();
    }

    /**
     * Hands the same database, account store, protector, owner and origin to a new
     * EpochHistoryStore, after confirming the transaction and identity.
     */
    EpochHistoryStore epochHistory() {
        locked();
        return new EpochHistoryStore(db, account, protector, owner, origin);
    }

    /**
     * Builds an EpochPhotoUploadStore over the same database, protector, owner and origin, after
     * the same transaction and identity check.
     */
    EpochPhotoUploadStore photoUploads() {
        locked();
        return new EpochPhotoUploadStore(db, protector, owner, origin);
    }

    /**
     * Treats the three tables as one unit: all three present is normal, none present with
     * initialize true creates them, and any other case, including an empty schema seen from
     * require, fails with fresh_ordinary_schema_recovery rather than rebuilding part of it.
     */
    private void ensureTables(boolean initialize) {
        locked();
        Set<String> found = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE " +
                "type='table' AND name IN ('fresh_ordinary_routes'," +
                "'fresh_ordinary_proposals','fresh_ordinary_parked')",
                null)) {
            while (c.moveToNext()) found.add(c.getString(0));
        }
        if (found.size() == 3) return;
        if (!found.isEmpty() || !initialize) {
            throw bad("fresh_ordinary_schema_recovery");
        }
        // Routes are keyed by conversation and carry the revision used by save; proposals enforce
        // a unique target; parked rows are keyed by proposal and item id. Each table stores the
        // plaintext size beside the sealed value so usage() can check framing without opening
        // anything.
        db.execSQL("CREATE TABLE fresh_ordinary_routes(" +
                "conversation TEXT PRIMARY KEY NOT NULL," +
                "proposal TEXT NOT NULL,revision INTEGER NOT NULL," +
                "size INTEGER NOT NULL,value BLOB NOT NULL)");
        db.execSQL("CREATE TABLE fresh_ordinary_proposals(" +
                "proposal TEXT PRIMARY KEY NOT NULL," +
                "conversation TEXT NOT NULL,target TEXT UNIQUE NOT NULL," +
                "size INTEGER NOT NULL,value BLOB NOT NULL)");
        db.execSQL("CREATE TABLE fresh_ordinary_parked(" +
                "proposal TEXT NOT NULL,id TEXT NOT NULL," +
                "size INTEGER NOT NULL,value BLOB NOT NULL," +
                "PRIMARY KEY(proposal,id))");
    }

    /**
     * Starts or resumes the route for a proposal. With a route already present it acts as a replay
     * check: the source and reference digests must match those stored, the writer and parked rows
     * must still verify, and the stored checkpoint is returned unchanged. Without one it reserves
     * the conversation, id and target, creates the route at revision 1 in phase PREPARING, stores
     * the parked list and asks FreshOrdinaryWriter to prepare, all inside the caller's
     * transaction.
     */
    Checkpoint begin(FreshCutoverStore.Proposal proposal,
                     String sourceDigest, String referencesDigest,
                     List<Parked> parked) throws Exception {
        locked();
        check(proposal);
        FreshCutoverStore.digest(sourceDigest);
        FreshCutoverStore.digest(referencesDigest);
        // A null list is refused like an oversize one; an empty list is allowed and commits to an
        // empty array.
        if (parked == null || parked.size() > MAX_ITEM) {
            throw bad("fresh_queue_limit");
        }
        // Copies before sorting so the caller's list is untouched. Sorting by id gives one
        // canonical order for the commitment and puts duplicates side by side, so one pass over
        // neighbours finds them: ids b, a, b sort to a, b, b and fail at the third entry.
        List<Parked> stable = new ArrayList<>(parked);
        stable.sort(Comparator.comparing(x -> x.id));
        for (int i = 1; i < stable.size(); i++) {
            if (stable.get(i - 1).id.equals(stable.get(i).id)) {
                throw bad("fresh_queue_duplicate");
            }
        }
        // Creates the tables on first use; usage() then checks the framing of every row already
        // stored before any of it is trusted.
        ensureTables(true);
        usage();
        JSONObject route = routeOrNull(proposal);
        if (route != null) {
            check(proposal, route);
            // ABORTED is terminal, so begin cannot resume an aborted route.
            if (route.getString("phase").equals("ABORTED")) {
                throw bad("fresh_ordinary_terminal");
            }
            if (!route.getString("sourceDigest").equals(sourceDigest) ||
                    !route.getString("referencesDigest").equals(
                            referencesDigest)) {
                throw bad("fresh_ordinary_snapshot_changed");
            }
            // Before classification the resubmitted list must commit to the stored digest; once
            // completeParked has replaced the list with the classified set the original list no
            // longer matches, so only the stored rows are checked.
            verifyItems(proposal, route,
                    route.getBoolean("classified") ? null : stable);
            // A replay also requires the writer's state for this proposal to verify.
            FreshOrdinaryWriter.verify(db, owner, proposal);
            return new Checkpoint(route);
        }
        // With no route present, a retained fresh conversation in the account store or a proposals
        // row sharing this conversation, id or target means state exists without its route, and
        // begin refuses to start over it.
        if (account.hasRetainedFreshConversation(proposal.conversation)) {
            throw bad("fresh_ordinary_anchor_missing");
        }
        try (Cursor c = db.rawQuery(
                "SELECT 1 FROM fresh_ordinary_proposals WHERE " +
                        "conversation=? OR proposal=? OR target=? LIMIT 1",
                new String[]{proposal.conversation, proposal.id,
                        proposal.target})) {
            if (c.moveToFirst()) throw bad("fresh_ordinary_anchor_missing");
        }
        // At most MAX_ROUTES routes exist: with 256 rows already stored, the 257th begin fails.
        if (count("fresh_ordinary_routes") >= MAX_ROUTES) {
            throw bad("fresh_ordinary_limit");
        }
        // The writer must not already hold a proposal for this conversation.
        if (FreshOrdinaryWriter.proposal(
                db, owner, proposal.conversation) != null) {
            throw bad("fresh_writer_anchor_missing");
        }
        // The account store records the initial ordinary state first; a non-null marker it returns
        // is kept in the route so check() can pass it back to requireInitialOrdinary on every
        // later call.
        String marker = account.prepareInitialOrdinary(
                proposal, origin, sourceDigest, referencesDigest);
        // A fresh 32-byte HMAC key per route, stored Base64 inside the sealed route JSON and
        // zeroed in memory by the finally block; verifyItems rejects a stored key of any other
        // length.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        try {
            // parkedRevision, nonce and accountRevision start as JSON null and are filled later by
            // completeParked and acknowledgeAccount; Checkpoint reads a null parkedRevision as 0
            // and a null nonce as null.
            JSONObject next = new JSONObject()
                    .put("version", 1).put("owner", owner).put("origin", origin)
                    .put("proposal", proposal.id)
                    .put("binding", proposal.binding()).put("revision", 1)
                    .put("phase", "PREPARING")
                    .put("sourceDigest", sourceDigest)
                    .put("referencesDigest", referencesDigest)
                    .put("key", Base64.getEncoder().encodeToString(key))
                    .put("parkedCount", stable.size())
                    .put("parkedDigest", commitment(proposal, stable, key))
                    .put("classified", false)
                    .put("parkedRevision", JSONObject.NULL)
                    .put("nonce", JSONObject.NULL)
                    .put("accountRevision", JSONObject.NULL);
            // With a null marker the key is left out, and check() then passes null through its
            // has() test.
            if (marker != null) next.put("initialMarker", marker);
            ContentValues p = new ContentValues();
            p.put("proposal", proposal.id);
            p.put("conversation", proposal.conversation);
            p.put("target", proposal.target);
            // The proposals row is written before the route so check() finds its anchor, and its
            // unique target column makes a second proposal for the same target fail on insert.
            write("fresh_ordinary_proposals", proposal.id, p,
                    new JSONObject().put("binding", proposal.binding())
                            .put("owner", owner).put("origin", origin),
                    null, null);
            ContentValues row = new ContentValues();
            row.put("conversation", proposal.conversation);
            row.put("proposal", proposal.id);
            row.put("revision", 1);
            // Inserted at revision 1 with no where clause; every later change goes through save,
            // which requires the current revision to still be in the column.
            write("fresh_ordinary_routes", proposal.conversation, row, next,
                    null, null);
            // Each parked row is sealed under a label ending in proposal id and item id, the same
            // id verifyItems passes to open().
            for (Parked x : stable) {
                ContentValues c = new ContentValues();
                c.put("proposal", proposal.id);
                c.put("id", x.id);
                write("fresh_ordinary_parked", proposal.id + ":" + x.id, c,
                        new JSONObject()
                                .put("binding", proposal.binding())
                                .put("item", x.canonical()), null, null);
            }
            // The writer prepares with the same digests inside this transaction, after every row
            // above is in place.
            FreshOrdinaryWriter.prepare(db, owner, proposal,
                    sourceDigest, referencesDigest);
            // Rechecks the totals after the inserts, so a route that pushes storage past the byte
            // or row caps fails before the caller commits.
            usage();
            return new Checkpoint(next);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Loads and fully checks an existing route: anchor and account state through check(), stored
     * parked rows against the stored commitment, and the writer snapshot. Route and writer phases
     * must agree: an ABORTED route needs an ABORTED writer holding the identical abort marker
     * text, while every other phase needs the writer still PREPARING. Passing false to
     * ensureTables makes a missing schema fail instead of being created.
     */
    Checkpoint require(FreshCutoverStore.Proposal proposal) throws Exception {
        locked();
        ensureTables(false);
        usage();
        JSONObject route = routeOrNull(proposal);
        if (route == null) throw bad("fresh_ordinary_barrier_missing");
        check(proposal, route);
        // Null skips any caller list, so only the rows as stored must match the stored count and
        // digest.
        verifyItems(proposal, route, null);
        FreshOrdinaryWriter.Snapshot write =
                FreshOrdinaryWriter.verify(db, owner, proposal);
        if (route.getString("phase").equals("ABORTED")) {
            if (!write.phase.equals("ABORTED") ||
                    !route.getJSONArray("abort").toString()
                            .equals(write.abort)) {
                throw bad("fresh_ordinary_terminal_changed");
            }
        } else if (!write.phase.equals("PREPARING")) {
            throw bad("fresh_ordinary_terminal_changed");
        }
        return new Checkpoint(route);
    }

    /**
     * Records the account freeze. The status must be FROZEN for this proposal and carry a nonce.
     * If a nonce is already stored the call is a replay and succeeds only with the same nonce,
     * whatever the phase; otherwise the route must be PREPARING, moves to ACCOUNT_FROZEN and
     * stores the nonce and account revision. A route at revision 1 is saved as revision 2.
     */
    Checkpoint acknowledgeAccount(
            FreshCutoverStore.Proposal proposal,
            FreshCutoverStore.Status status) throws Exception {
        Checkpoint checkpoint = require(proposal);
        // Rereads the route as a JSONObject to change; the Checkpoint from require holds only
        // copied fields.
        JSONObject route = routeOrNull(proposal);
        if (!status.proposal.equals(proposal.id) ||
                !status.phase.equals("FROZEN") || status.freezeNonce == null) {
            throw bad("fresh_account_freeze_changed");
        }
        if (checkpoint.nonce != null) {
            if (!checkpoint.nonce.equals(status.freezeNonce)) {
                throw bad("fresh_account_freeze_changed");
            }
            return checkpoint;
        }
        if (!checkpoint.phase.equals("PREPARING")) {
            throw bad("fresh_ordinary_phase_changed");
        }
        route.put("nonce", status.freezeNonce)
                .put("accountRevision", status.revision)
                .put("phase", "ACCOUNT_FROZEN");
        save(proposal, route);
        return new Checkpoint(route);
    }

    /**
     * Replaces the parked list with the classified set once the account is frozen. The inventory
     * must carry the same proposal binding, a FROZEN status and the nonce stored by
     * acknowledgeAccount, and the route must be ACCOUNT_FROZEN. The new list may not reuse an id
     * from inventory.ids or repeat an id. A repeat call after classification only checks that the
     * list matches the stored commitment.
     */
    Checkpoint completeParked(
            FreshCutoverStore.Proposal proposal,
            FreshCutoverStore.PreparedInventory inventory,
            List<Parked> parked) throws Exception {
        Checkpoint checkpoint = require(proposal);
        JSONObject route = routeOrNull(proposal);
        if (!inventory.proposal.binding().toString()
                .equals(proposal.binding().toString()) ||
                !inventory.status.phase.equals("FROZEN") ||
                !Objects.equals(checkpoint.nonce,
                        inventory.status.freezeNonce) ||
                !checkpoint.phase.equals("ACCOUNT_FROZEN")) {
            throw bad("fresh_account_freeze_changed");
        }
        if (parked == null || parked.size() > MAX_ITEM) {
            throw bad("fresh_queue_limit");
        }
        List<Parked> stable = new ArrayList<>(parked);
        stable.sort(Comparator.comparing(x -> x.id));
        // One pass over the sorted list checks both rules: each id against the inventory and
        // against its predecessor.
        for (int i = 0; i < stable.size(); i++) {
            if (inventory.ids.contains(stable.get(i).id) ||
                    (i > 0 && stable.get(i - 1).id
                            .equals(stable.get(i).id))) {
                throw bad("fresh_queue_classification_changed");
            }
        }
        if (route.getBoolean("classified")) {
            verifyItems(proposal, route, stable);
            return checkpoint;
        }
        // Deletes every earlier parked row for this proposal before inserting the new set, so the
        // table ends holding exactly the classified list.
        db.delete("fresh_ordinary_parked", "proposal=?",
                new String[]{proposal.id});
        for (Parked x : stable) {
            ContentValues c = new ContentValues();
            c.put("proposal", proposal.id);
            c.put("id", x.id);
            write("fresh_ordinary_parked", proposal.id + ":" + x.id, c,
                    new JSONObject()
                            .put("binding", proposal.binding())
                            .put("item", x.canonical()), null, null);
        }
        // Reuses the route's existing key, so the new digest replaces the old one under the same
        // key; the decoded copy is zeroed afterwards.
        byte[] key = Base64.getDecoder().decode(route.getString("key"));
        try {
            // parkedRevision is set to the revision save is about to assign: a route stored as
            // revision 2 by acknowledgeAccount gets parkedRevision 3 and is then saved as revision
            // 3. Math.addExact throws on overflow rather than wrapping.
            route.put("parkedDigest", commitment(proposal, stable, key))
                    .put("parkedCount", stable.size())
                    .put("classified", true)
                    .put("parkedRevision",
                            Math.addExact(route.getLong("revision"), 1))
                    .put("preparedRevision", inventory.status.revision);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
        save(proposal, route);
        return new Checkpoint(route);
    }

    /**
     * Same checks as require, plus the route must have passed completeParked.
     */
    Checkpoint requireClassified(FreshCutoverStore.Proposal proposal)
            throws Exception {
        Checkpoint checkpoint = require(proposal);
        if (!routeOrNull(proposal).getBoolean("classified")) {
            throw bad("fresh_queue_classification_required");
        }
        return checkpoint;
    }

    /**
     * Checks a caller's list against the classified commitment, with the same null, size and
     * duplicate rules as begin.
     */
    Checkpoint verifyParked(
            FreshCutoverStore.Proposal proposal,
            List<Parked> parked) throws Exception {
        Checkpoint checkpoint = requireClassified(proposal);
        if (parked == null || parked.size() > MAX_ITEM) {
            throw bad("fresh_queue_limit");
        }
        List<Parked> stable = new ArrayList<>(parked);
        stable.sort(Comparator.comparing(x -> x.id));
        for (int i = 1; i < stable.size(); i++) {
            if (stable.get(i - 1).id.equals(stable.get(i).id)) {
                throw bad("fresh_queue_duplicate");
            }
        }
        verifyItems(proposal, routeOrNull(proposal), stable);
        return checkpoint;
    }

    /**
     * Moves an ACCOUNT_FROZEN route to READY when the account reports INVENTORIED under the stored
     * nonce, recording the readiness digest and the account revision. A repeat on a READY route
     * succeeds only with the same readiness value; any other phase fails.
     */
    Checkpoint acknowledgeReady(
            FreshCutoverStore.Proposal proposal,
            FreshCutoverStore.Status status,
            String readiness) throws Exception {
        FreshCutoverStore.digest(readiness);
        Checkpoint checkpoint = requireClassified(proposal);
        JSONObject route = routeOrNull(proposal);
        if (!status.proposal.equals(proposal.id) ||
                !status.phase.equals("INVENTORIED") ||
                !Objects.equals(checkpoint.nonce,
                        status.freezeNonce)) {
            throw bad("fresh_account_freeze_changed");
        }
        if (checkpoint.phase.equals("READY")) {
            if (!readiness.equals(route.getString("readiness"))) {
                throw bad("fresh_readiness_changed");
            }
            return checkpoint;
        }
        if (!checkpoint.phase.equals("ACCOUNT_FROZEN")) {
            throw bad("fresh_ordinary_phase_changed");
        }
        route.put("phase", "READY")
                .put("readiness", readiness)
                .put("accountRevision", status.revision);
        save(proposal, route);
        return new Checkpoint(route);
    }

    /**
     * Returns the stored readiness, revalidated by FreshCutoverStore.digest, and fails unless the
     * route is READY.
     */
    String readyDigest(FreshCutoverStore.Proposal proposal) throws Exception {
        Checkpoint checkpoint = requireClassified(proposal);
        JSONObject route = routeOrNull(proposal);
        if (!checkpoint.phase.equals("READY")) {
            throw bad("fresh_readiness_changed");
        }
        return FreshCutoverStore.digest(route.getString("readiness"));
    }

    /**
     * Fails unless the route is READY and holds exactly this readiness value.
     */
    Checkpoint requireReady(
            FreshCutoverStore.Proposal proposal,
            String readiness) throws Exception {
        FreshCutoverStore.digest(readiness);
        Checkpoint checkpoint = requireClassified(proposal);
        JSONObject route = routeOrNull(proposal);
        if (!checkpoint.phase.equals("READY") ||
                !readiness.equals(route.getString("readiness"))) {
            throw bad("fresh_readiness_changed");
        }
        return checkpoint;
    }

    /**
     * Attaches install evidence to a READY route whose account status is ADOPTED_OBSERVED under
     * the stored nonce. The certificate and receipt must each pass FreshCutoverStore.digest first.
     * The phase stays READY; a repeat call must supply the identical pair, compared as JSON text.
     */
    Checkpoint acknowledgeInstalled(
            FreshCutoverStore.Proposal proposal,
            FreshCutoverStore.Status status,
            String readiness,
            String certificate,
            String installedReceipt) throws Exception {
        FreshCutoverStore.digest(certificate);
        FreshCutoverStore.digest(installedReceipt);
        Checkpoint checkpoint = requireReady(proposal, readiness);
        JSONObject route = routeOrNull(proposal);
        if (!status.proposal.equals(proposal.id) ||
                !status.phase.equals("ADOPTED_OBSERVED") ||
                !Objects.equals(checkpoint.nonce,
                        status.freezeNonce)) {
            throw bad("fresh_account_freeze_changed");
        }
        // Stored as the array [1, certificate, installedReceipt]; the installed checks further
        // down require this exact three-element shape with version 1.
        JSONArray actual = new JSONArray().put(1)
                .put(certificate)
                .put(installedReceipt);
        if (route.has("installed")) {
            if (!actual.toString().equals(
                    route.getJSONArray("installed").toString())) {
                throw bad("fresh_install_changed");
            }
            return checkpoint;
        }
        route.put("installed", actual);
        save(proposal, route);
        return new Checkpoint(route);
    }

    /**
     * The identity half of locked() without the transaction rule, for reads that also run after
     * commit, such as the committed() and recheck paths.
     */
    private void identity() {
        try (Cursor c = db.rawQuery(
                "SELECT value FROM social_metadata WHERE " +
                        "key='identity'",
                null)) {
            if (!c.moveToFirst() || !owner.equals(c.getString(0))) {
                throw bad("fresh_ordinary_owner_changed");
            }
        }
    }

    /**
     * Key prefix for accepted receipts in social_metadata; a full key joins prefix, proposal id
     * and evidence key with colons, and recordAccepted scans every key starting with it.
     */
    private static final String ACCEPTED_PREFIX =
            "fresh-accepted-v1:";

    private String acceptedKey(
            FreshCutoverStore.AcceptedHandoff permit) {
        return ACCEPTED_PREFIX + permit.proposal.id + ":" + permit.evidence.key;
    }

    /**
     * Builds the whole accepted receipt from permit, owner and origin, so completedAccepted can
     * compare stored text with a rebuilt copy character for character; the last element tags the
     * row kind.
     */
    private String acceptedRow(
            FreshCutoverStore.AcceptedHandoff permit) throws Exception {
        return new JSONArray().put(1).put(owner).put(origin)
                .put(permit.proposal.binding()).put(permit.binding)
                .put(permit.handoff).put(permit.proofDigest)
                .put(permit.certificateDigest)
                .put(permit.evidence.frameHash).put("accepted-sent")
                .toString();
    }

    /**
     * Shared precondition for accepted receipts: open transaction and identity, a rechecked permit
     * for this owner and origin, and a READY route whose installed array is version 1 with exactly
     * the permit's certificate and installed-receipt digests.
     */
    private void requireAcceptedInstalled(
            FreshCutoverStore.AcceptedHandoff permit)
            throws Exception {
        locked();
        permit.recheck();
        check(permit.proposal);
        if (!origin.equals(permit.origin())) {
            throw bad("fresh_ordinary_owner_changed");
        }
        Checkpoint checkpoint = require(permit.proposal);
        JSONObject route = routeOrNull(permit.proposal);
        if (!checkpoint.phase.equals("READY") || !route.has("installed")) {
            throw bad("fresh_install_pending");
        }
        JSONArray installed = route.getJSONArray("installed");
        if (installed.length() != 3 || installed.getInt(0) != 1 ||
                !installed.getString(1).equals(permit.certificateDigest) ||
                !installed.getString(2).equals(
                        permit.installedReceiptDigest)) {
            throw bad("fresh_install_changed");
        }
        FreshCutoverStore.digest(installed.getString(2));
    }

    /**
     * Looks up the accepted receipt for a permit. Absent with no account receipt on the permit
     * means not yet recorded and returns null; absent while the permit already names one fails. A
     * present row must equal the row rebuilt from the permit, and a named account receipt must
     * equal the hash of that row.
     */
    AcceptedReceipt completedAccepted(
            FreshCutoverStore.AcceptedHandoff permit)
            throws Exception {
        requireAcceptedInstalled(permit);
        String key = acceptedKey(permit);
        String row = readAccepted(key);
        if (row == null) {
            if (permit.accountReceipt != null) {
                throw bad("fresh_accepted_receipt_missing");
            }
            return null;
        }
        if (!row.equals(acceptedRow(permit))) {
            throw bad("fresh_accepted_receipt_changed");
        }
        AcceptedReceipt receipt = new AcceptedReceipt(
                this, permit.binding, key, row);
        if (permit.accountReceipt != null &&
                !permit.accountReceipt.equals(receipt.digest)) {
            throw bad("fresh_accepted_receipt_changed");
        }
        return receipt;
    }

    /**
     * Writes the accepted receipt once; a second call for the same permit fails. It first checks
     * every stored accepted receipt for TEXT type and length and caps their count and total
     * length, then seals and inserts the new row and returns it through completedAccepted, which
     * reads and opens it back.
     */
    AcceptedReceipt recordAccepted(
            FreshCutoverStore.AcceptedHandoff permit) throws Exception {
        if (completedAccepted(permit) != null) {
            throw bad("fresh_accepted_receipt_exists");
        }
        long rows = 0;
        long total = 0;
        // rows is incremented before the limit test, so 16,383 existing receipts pass and the
        // 16,384th stops the insert; total sums the stored Base64 lengths with overflow checking.
        try (Cursor c = db.rawQuery(
                "SELECT typeof(value),length(value) FROM social_metadata " +
                        "WHERE key LIKE ?",
                new String[]{ACCEPTED_PREFIX + "%"})) {
            while (c.moveToNext()) {
                if (!"text".equals(c.getString(0)) || c.getLong(1) < 40 ||
                        c.getLong(1) > 8192) {
                    throw bad("fresh_accepted_receipt_changed");
                }
                rows++;
                total = Math.addExact(total, c.getLong(1));
                if (rows >= 16_384 || total > 8_380_416) {
                    throw bad("fresh_accepted_receipt_limit");
                }
            }
        }
        String key = acceptedKey(permit);
        // Both byte buffers are zeroed in finally blocks; the 4096-byte plaintext limit here is
        // what the 4125-byte sealed bound in readAccepted allows for.
        byte[] plain = bytes(acceptedRow(permit));
        try {
            if (plain.length > 4096) {
                throw bad("fresh_accepted_receipt_limit");
            }
            // The sealing label binds owner, origin and the full key, and readAccepted rebuilds
            // the same label to open it.
            byte[] sealed = protector.seal(
                    "fresh:ordinary:accepted:" + owner + ":" + origin +
                            ":" + key,
                    plain);
            try {
                ContentValues v = new ContentValues();
                v.put("key", key);
                v.put("value", Base64.getEncoder()
                        .encodeToString(sealed));
                db.insertOrThrow("social_metadata", null, v);
            } finally {
                Arrays.fill(sealed, (byte) 0);
            }
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        // completedAccepted reruns every precondition and reopens the row just inserted, so the
        // returned receipt is built from storage, not from the local values.
        return Objects.requireNonNull(completedAccepted(permit));
    }

    /**
     * Returns the opened accepted row, or null when no row has the key. The value must be TEXT of
     * 40 to 8192 characters holding Base64 of 30 to 4125 sealed bytes, which is 1 to 4096
     * plaintext bytes plus the 29 bytes by which a sealed value exceeds its plaintext elsewhere in
     * this class.
     */
    private String readAccepted(String key) throws Exception {
        identity();
        try (Cursor c = db.rawQuery(
                "SELECT typeof(value),value FROM social_metadata WHERE " +
                        "key=?",
                new String[]{key})) {
            if (!c.moveToFirst()) return null;
            if (!"text".equals(c.getString(0))) {
                throw bad("fresh_accepted_receipt_changed");
            }
            String encoded = c.getString(1);
            if (encoded.length() < 40 || encoded.length() > 8192) {
                throw bad("fresh_accepted_receipt_changed");
            }
            byte[] sealed = Base64.getDecoder().decode(encoded);
            try {
                // Re-encoding the decoded bytes must give back the stored text, so only the exact
                // output of Base64.getEncoder is accepted, for example no unpadded form.
                if (!Base64.getEncoder().encodeToString(sealed)
                        .equals(encoded) || sealed.length < 30 ||
                        sealed.length > 4125) {
                    throw bad("fresh_accepted_receipt_changed");
                }
                byte[] plain = protector.open(
                        "fresh:ordinary:accepted:" + owner + ":" + origin +
                                ":" + key,
                        sealed);
                try {
                    // Java replaces malformed UTF-8 with U+FFFD when decoding, so re-encoding then
                    // differs from the input; the comparison rejects any plaintext that is not
                    // valid UTF-8.
                    String row = new String(plain, StandardCharsets.UTF_8);
                    if (!Arrays.equals(plain, bytes(row))) {
                        throw bad("fresh_accepted_receipt_changed");
                    }
                    return row;
                } finally {
                    Arrays.fill(plain, (byte) 0);
                }
            } finally {
                Arrays.fill(sealed, (byte) 0);
            }
        }
    }
    /**
     * Key prefix for negative admission receipts, keyed by proposal id and evidence key like the
     * accepted ones.
     */
    private static final String NEGATIVE_PREFIX =
            "fresh-negative-v1:";

    private String negativeKey(
            FreshCutoverStore.NotAcceptedHandoff permit) {
        return NEGATIVE_PREFIX + permit.proposal.id + ":" +
                permit.evidence.key;
    }

    /**
     * The ten fixed fields of a negative receipt, indices 0 to 9, all taken from permit, owner and
     * origin; negativeRecord compares a stored row with them element by element.
     */
    private JSONArray negativeBase(
            FreshCutoverStore.NotAcceptedHandoff permit)
            throws Exception {
        return new JSONArray().put(1).put(owner).put(origin)
                .put(permit.proposal.binding()).put(permit.binding)
                .put(permit.handoff).put(permit.proofDigest)
                .put(permit.certificateDigest)
                .put(permit.evidence.frameHash)
                .put("negative-admission");
    }

    /**
     * Parses and checks a negative row: exactly 17 elements, the first ten equal to negativeBase,
     * then body at 10, metadata object or null at 11, snapshot revision of at least 1 at 12,
     * snapshot tail digest at 13, scope and local frame strings at 14 and 15, and the action
     * digest at 16. The permit finally validates body and metadata.
     */
    private JSONArray negativeRecord(
            FreshCutoverStore.NotAcceptedHandoff permit,
            String row) throws Exception {
        JSONArray actual = new JSONArray(row);
        JSONArray base = negativeBase(permit);
        if (actual.length() != 17) {
            throw bad("fresh_negative_receipt_changed");
        }
        // Each base element is compared by its toString text, so nested binding arrays are
        // compared as serialized JSON.
        for (int i = 0; i < base.length(); i++) {
            if (!base.get(i).toString().equals(
                    actual.get(i).toString())) {
                throw bad("fresh_negative_receipt_changed");
            }
        }
        if (!(actual.get(10) instanceof String) ||
                !(actual.isNull(11) ||
                        actual.get(11) instanceof JSONObject) ||
                actual.getLong(12) < 1 ||
                !(actual.get(14) instanceof String) ||
                !(actual.get(15) instanceof String)) {
            throw bad("fresh_negative_receipt_changed");
        }
        FreshCutoverStore.digest(actual.getString(13));
        FreshCutoverStore.digest(actual.getString(16));
        permit.validateContent(actual.getString(10),
                actual.isNull(11) ? null : actual.getJSONObject(11));
        return actual;
    }

    /**
     * The negative counterpart of requireAcceptedInstalled, with the same transaction, identity,
     * permit, origin, phase and installed-array checks.
     */
    private void requireNegativeInstalled(
            FreshCutoverStore.NotAcceptedHandoff permit)
            throws Exception {
        locked();
        permit.recheck();
        check(permit.proposal);
        if (!origin.equals(permit.origin())) {
            throw bad("fresh_ordinary_owner_changed");
        }
        Checkpoint checkpoint = require(permit.proposal);
        JSONObject route = routeOrNull(permit.proposal);
        if (!checkpoint.phase.equals("READY") || !route.has("installed")) {
            throw bad("fresh_install_pending");
        }
        JSONArray installed = route.getJSONArray("installed");
        if (installed.length() != 3 || installed.getInt(0) != 1 ||
                !installed.getString(1).equals(permit.certificateDigest) ||
                !installed.getString(2).equals(
                        permit.installedReceiptDigest)) {
            throw bad("fresh_install_changed");
        }
        FreshCutoverStore.digest(installed.getString(2));
    }

    /**
     * Same lookup rules as completedAccepted, except the stored row cannot be rebuilt from the
     * permit alone, so negativeRecord checks its fixed prefix and structure instead.
     */
    NegativeReceipt completedNegative(
            FreshCutoverStore.NotAcceptedHandoff permit)
            throws Exception {
        requireNegativeInstalled(permit);
        String key = negativeKey(permit);
        String row = readNegative(key);
        if (row == null) {
            if (permit.accountReceipt != null) {
                throw bad("fresh_negative_receipt_missing");
            }
            return null;
        }
        negativeRecord(permit, row);
        NegativeReceipt receipt = new NegativeReceipt(
                this, permit.binding, key, row);
        if (permit.accountReceipt != null &&
                !permit.accountReceipt.equals(receipt.digest)) {
            throw bad("fresh_negative_receipt_changed");
        }
        return receipt;
    }

    /**
     * Digest of the writer's intents aimed at one target: each matching action adds [id, ordinal,
     * digest] in snapshot order and the JSON text of the list is hashed. With no match the hash
     * covers the text []. NegativeClaim.requireFirst recomputes it to detect change since the
     * receipt was written.
     */
    private static String negativeActions(
            FreshOrdinaryWriter.Snapshot snapshot, String target)
            throws Exception {
        JSONArray rows = new JSONArray();
        for (FreshOrdinaryWriter.Action action : snapshot.intents) {
            if (action.target.equals(target)) {
                rows.put(new JSONArray().put(action.id)
                        .put(action.ordinal).put(action.digest));
            }
        }
        return FreshCutoverStore.hash(bytes(rows.toString()));
    }

    /**
     * Writes the negative admission receipt once per permit. It caps existing negative receipts,
     * validates body and metadata through the permit, assembles the 17-element row from the
     * permit, body, a copy of metadata, the writer snapshot, scope, local frame and action digest,
     * and runs negativeRecord on it before sealing, so a row that would fail on read is never
     * stored. The result is read back through completedNegative.
     */
    NegativeReceipt recordNegative(
            FreshCutoverStore.NotAcceptedHandoff permit, String body,
            JSONObject metadata, FreshOrdinaryWriter.Snapshot snapshot,
            String scope, String localFrame) throws Exception {
        if (completedNegative(permit) != null) {
            throw bad("fresh_negative_receipt_exists");
        }
        long rows = 0;
        long total = 0;
        try (Cursor c = db.rawQuery(
                "SELECT typeof(value),length(value) FROM social_metadata " +
                        "WHERE key LIKE ?",
                new String[]{NEGATIVE_PREFIX + "%"})) {
            while (c.moveToNext()) {
                if (!"text".equals(c.getString(0)) || c.getLong(1) < 40 ||
                        c.getLong(1) > 65536) {
                    throw bad("fresh_negative_receipt_changed");
                }
                rows++;
                total = Math.addExact(total, c.getLong(1));
                // Same counting as recordAccepted, with MAX_ITEMS rows and a larger per-row bound
                // of 65536 characters.
                if (rows >= MAX_ITEMS || total > 8_323_072) {
                    throw bad("fresh_negative_receipt_limit");
                }
            }
        }
        permit.validateContent(body, metadata);
        String key = negativeKey(permit);
        // Metadata is copied through its JSON text, so the stored row does not depend on the
        // caller's object after this point.
        String row = negativeBase(permit).put(body)
                .put(metadata == null ? JSONObject.NULL :
                        new JSONObject(metadata.toString()))
                .put(snapshot.revision).put(snapshot.tail)
                .put(scope).put(localFrame)
                .put(negativeActions(snapshot, permit.evidence.id))
                .toString();
        negativeRecord(permit, row);
        byte[] plain = bytes(row);
        try {
            // 32 KiB of plaintext here matches the 32 * 1024 + 29 sealed bound in readNegative.
            if (plain.length > 32 * 1024) {
                throw bad("fresh_negative_receipt_limit");
            }
            byte[] sealed = protector.seal(
                    "fresh:ordinary:negative:" + owner + ":" + origin +
                            ":" + key, plain);
            try {
                ContentValues v = new ContentValues();
                v.put("key", key);
                v.put("value", Base64.getEncoder()
                        .encodeToString(sealed));
                db.insertOrThrow("social_metadata", null, v);
            } finally {
                Arrays.fill(sealed, (byte) 0);
            }
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        return Objects.requireNonNull(completedNegative(permit));
    }

    /**
     * Same decoding checks as readAccepted with the negative bounds: at most 65536 Base64
     * characters and 32 * 1024 + 29 sealed bytes, opened under the negative label.
     */
    private String readNegative(String key) throws Exception {
        identity();
        try (Cursor c = db.rawQuery(
                "SELECT typeof(value),value FROM social_metadata WHERE " +
                        "key=?",
                new String[]{key})) {
            if (!c.moveToFirst()) return null;
            if (!"text".equals(c.getString(0))) {
                throw bad("fresh_negative_receipt_changed");
            }
            String encoded = c.getString(1);
            if (encoded.length() < 40 ||
                    encoded.length() > 65536) {
                throw bad("fresh_negative_receipt_changed");
            }
            byte[] sealed = Base64.getDecoder().decode(encoded);
            try {
                if (!Base64.getEncoder().encodeToString(sealed)
                        .equals(encoded) || sealed.length < 30 ||
                        sealed.length > 32 * 1024 + 29) {
                    throw bad("fresh_negative_receipt_changed");
                }
                byte[] plain = protector.open(
                        "fresh:ordinary:negative:" + owner + ":" + origin +
                                ":" + key,
                        sealed);
                try {
                    String row = new String(plain, StandardCharsets.UTF_8);
                    if (!Arrays.equals(plain, bytes(row))) {
                        throw bad("fresh_negative_receipt_changed");
                    }
                    return row;
                } finally {
                    Arrays.fill(plain, (byte) 0);
                }
            } finally {
                Arrays.fill(sealed, (byte) 0);
            }
        }
    }

    /**
     * Makes a claim only when the permit's account receipt is exactly the recorded receipt's
     * digest; a missing receipt or account receipt reads as admission still pending.
     */
    NegativeClaim negativeClaim(FreshCutoverStore.NotAcceptedHandoff permit)
            throws Exception {
        NegativeReceipt receipt = completedNegative(permit);
        if (receipt == null || permit.accountReceipt == null ||
                !permit.accountReceipt.equals(receipt.digest)) {
            throw bad("fresh_negative_admission_pending");
        }
        NegativeClaim claim = new NegativeClaim(
                this, receipt, permit);
        claim.recheck();
        return claim;
    }

    /**
     * Handle over a confirmed negative receipt that keeps no parsed content: every accessor goes
     * through row(), which needs an open transaction and rereads storage, so no value is served
     * from a row that changed after the claim was made.
     */
    public static final class NegativeClaim {
        private final FreshOrdinaryStore owner;
        private final NegativeReceipt receipt;
        final FreshCutoverStore.NotAcceptedHandoff permit;

        private NegativeClaim(
                FreshOrdinaryStore owner, NegativeReceipt receipt,
                FreshCutoverStore.NotAcceptedHandoff permit) {
            this.owner = owner;
            this.receipt = receipt;
            this.permit = permit;
        }

        String digest() {
            return receipt.digest;
        }

        /**
         * Fails if the permit no longer names this receipt's digest or the stored text differs,
         * then returns the row parsed and validated by negativeRecord.
         */
        private JSONArray row() throws Exception {
            owner.locked();
            permit.recheck();
            if (permit.accountReceipt == null ||
                    !permit.accountReceipt.equals(receipt.digest) ||
                    !receipt.row.equals(
                            owner.readNegative(receipt.key))) {
                throw bad("fresh_negative_admission_changed");
            }
            return owner.negativeRecord(permit, receipt.row);
        }

        void recheck() throws Exception {
            row();
        }

        /**
         * Also requires the writer's accepted snapshot to be PREPARING and its intents for this
         * evidence target to hash to the digest stored at index 16, so any intent added, removed
         * or changed for that target since the receipt fails.
         */
        void requireFirst() throws Exception {
            JSONArray actual = row();
            FreshOrdinaryWriter.Snapshot snapshot =
                    FreshOrdinaryWriter.acceptedSnapshot(
                            owner.db, owner.owner, permit.proposal);
            if (!snapshot.phase.equals("PREPARING") ||
                    !negativeActions(snapshot, permit.evidence.id)
                            .equals(actual.getString(16))) {
                throw bad("fresh_negative_action_conflict");
            }
        }

        /**
         * Accessors read fixed indices of the validated row: body at 10, scope at 14, local frame
         * at 15.
         */
        String body() throws Exception {
            return row().getString(10);
        }

        /**
         * Returns a new copy of the stored metadata object, or null when the receipt stored none.
         */
        JSONObject metadata() throws Exception {
            JSONArray actual = row();
            return actual.isNull(11) ? null :
                    new JSONObject(actual.getJSONObject(11).toString());
        }

        String retainedLocalFrame() throws Exception {
            return row().getString(15);
        }

        String retainedScope() throws Exception {
            return row().getString(14);
        }
    }

    /**
     * Finds target histories for up to 50 requested message ids. Duplicates are dropped with
     * first-seen order kept, an empty request returns an empty list, and each id is validated
     * before the route scope is checked. Matching fresh_inventory rows for this proposal are read
     * inside account.transaction, and each becomes a history only if a target projection exists
     * for its inventory id; others are skipped.
     */
    List<AcceptedTargetHistory> acceptedTargetHistories(
            FreshCutoverStore.Proposal proposal,
            EpochDeviceMessages messages,
            EpochDeviceMessages.Grant grant,
            Collection<String> requested) throws Exception {
        if (requested == null ||
                requested.size() > 50) {
            throw bad("fresh_target_history_limit");
        }
        LinkedHashSet<String> ids =
                new LinkedHashSet<>(requested);
        if (ids.isEmpty()) return Collections.emptyList();
        for (String id : ids) FreshCutoverStore.messageId(id);
        JSONArray stable = targetHistoryScope(
                proposal, messages, grant);
        FreshCutoverStore.Proposal proposalFilter = proposal;
        List<String[]> candidates = account.transaction(database -> {
                String marks = String.join(
                        ",", Collections.nCopies(ids.size(), "?"));
                List<String> args = new ArrayList<>();
                args.add(proposalFilter.id);
                args.addAll(ids);
                List<String[]> found = new ArrayList<>();
                // LIMIT 101 lets a 101st match be seen, so more than 100 matches fail instead of
                // being cut short silently; results come in inventory id order.
                try (Cursor c = database.rawQuery(
                        "SELECT id,message FROM fresh_inventory " +
                                "WHERE proposal=? AND message IN (" +
                                marks + ") ORDER BY id LIMIT 101",
                        args.toArray(new String[0]))) {
                    while (c.moveToNext()) {
                        if (found.size() == 100) {
                            throw bad("fresh_target_history_limit");
                        }
                        // Each pair holds the inventory id, checked as a digest, and the message
                        // id; targetHistory receives them as requestedId and conversation.
                        found.add(new String[]{
                                FreshCutoverStore.digest(
                                        c.getString(0)),
                                FreshCutoverStore.messageId(
                                        c.getString(1))});
                    }
                }
                return found;
            });
        List<AcceptedTargetHistory> result = new ArrayList<>();
        for (String[] item : candidates) {
            AcceptedTargetHistory history = targetHistory(
                    proposal, messages, grant, stable, item[0],
                    item[1]);
            if (history != null) result.add(history);
        }
        return result;
    }

    /**
     * Single-item form: validates the given id and conversation, computes the scope, and returns
     * null when no projection exists for requestedId.
     */
    AcceptedTargetHistory acceptedTargetHistory(
            FreshCutoverStore.Proposal proposal,
            EpochDeviceMessages messages,
            EpochDeviceMessages.Grant grant, String requestedId,
            String conversation) throws Exception {
        FreshCutoverStore.digest(requestedId);
        FreshCutoverStore.messageId(conversation);
        return targetHistory(proposal, messages, grant,
                targetHistoryScope(
                        proposal, messages, grant),
                requestedId, conversation);
    }

    /**
     * Shared precondition for target histories: transaction and identity, a proposal for this
     * owner, a messages store belonging to the same account, and a grant whose conversation,
     * context and self ids equal the proposal's conversation, target and owner. The route must be
     * READY with a version-1 installed array of two valid digests, which is returned for
     * validateTargetHistory to compare against.
     */
    private JSONArray targetHistoryScope(
            FreshCutoverStore.Proposal proposal,
            EpochDeviceMessages messages,
            EpochDeviceMessages.Grant grant) throws Exception {
        locked();
        check(proposal);
        if (!messages.belongsTo(account) ||
                !proposal.conversation.equals(
                        grant.policy.conversationId) ||
                !proposal.target.equals(grant.policy.contextId) ||
                !owner.equals(grant.policy.selfId)) {
            throw bad("fresh_target_history_changed");
        }
        messages.historyBinding(grant);
        if (!require(proposal).phase.equals("READY")) {
            throw bad("fresh_install_pending");
        }
        JSONArray installed = routeOrNull(proposal)
                .getJSONArray("installed");
        if (installed.length() != 3 ||
                installed.getInt(0) != 1) {
            throw bad("fresh_install_changed");
        }
        FreshCutoverStore.digest(installed.getString(1));
        FreshCutoverStore.digest(installed.getString(2));
        return installed;
    }

    /**
     * Keys both lookups on proposal id and requestedId under the target and negative prefixes. No
     * projection returns null, but a projection without its negative receipt fails. The
     * conversation argument is checked against index 2 of the stored local frame and becomes the
     * id of the returned history.
     */
    private AcceptedTargetHistory targetHistory(
            FreshCutoverStore.Proposal proposal,
            EpochDeviceMessages messages,
            EpochDeviceMessages.Grant grant,
            JSONArray installed, String requestedId,
            String conversation) throws Exception {
        String projectionKey = TARGET_PREFIX + proposal.id + ":" +
                requestedId;
        String projection = readTargetProjection(projectionKey);
        if (projection == null) return null;
        String negativeKey = NEGATIVE_PREFIX + proposal.id + ":" +
                requestedId;
        String negative = readNegative(negativeKey);
        if (negative == null) {
            throw bad("fresh_target_history_changed");
        }
        String[] proof = validateTargetHistory(
                proposal, grant, owner, origin, installed,
                conversation, projection, negative);
        return new AcceptedTargetHistory(
                this, messages, grant, proposal,
                conversation, projectionKey, projection,
                negativeKey, negative, proof);
    }

    /**
     * Cross-checks a projection row against its negative receipt, the installed array, the
     * proposal and the grant, without touching storage. It returns the negative receipt's scope
     * and local frame once every check passes and throws fresh_target_history_changed on the first
     * that fails.
     */
    static String[] validateTargetHistory(
            FreshCutoverStore.Proposal proposal,
            EpochDeviceMessages.Grant grant,
            String expectedOwner, String expectedOrigin,
            JSONArray installed, String expectedConversation,
            String projection, String negative)
            throws Exception {
        JSONArray target = new JSONArray(projection);
        JSONArray admission = new JSONArray(negative);
        // Owner must be the proposal's account, device and grant self id; both rows need version
        // 1, their lengths, owner, origin, binding and kind tag; the projection's certificate and
        // receipt digests must match the installed array and the admission row; and index 7 must
        // be the hash of the exact negative text, the value NegativeReceipt keeps as digest.
        // Versions use Integer.valueOf(1).equals, so a string "1" fails.
        if (!expectedOwner.equals(proposal.account) ||
                !expectedOwner.equals(proposal.device) ||
                !expectedOwner.equals(grant.policy.selfId) ||
                !proposal.conversation.equals(
                        grant.policy.conversationId) ||
                !proposal.target.equals(grant.policy.contextId) ||
                target.length() != 13 ||
                admission.length() != 17 ||
                installed.length() != 3 ||
                !Integer.valueOf(1).equals(installed.get(0)) ||
                !Integer.valueOf(1).equals(target.get(0)) ||
                !Integer.valueOf(1).equals(admission.get(0)) ||
                !expectedOwner.equals(target.getString(1)) ||
                !expectedOwner.equals(admission.getString(1)) ||
                !expectedOrigin.equals(target.getString(2)) ||
                !expectedOrigin.equals(admission.getString(2)) ||
                !proposal.binding().toString().equals(
                        target.getJSONArray(3).toString()) ||
                !proposal.binding().toString().equals(
                        admission.getJSONArray(3).toString()) ||
                !target.getString(9).equals("target-sent") ||
                !admission.getString(9).equals("negative-admission") ||
                !target.getString(5).equals(
                        installed.getString(1)) ||
                !admission.getString(7).equals(
                        target.getString(5)) ||
                !target.getString(6).equals(
                        installed.getString(2)) ||
                !target.getString(7).equals(
                        FreshCutoverStore.hash(
                                bytes(negative)))) {
            throw bad("fresh_target_history_changed");
        }
        // Indices 4 to 7, 10 and 12 of the projection must each pass FreshCutoverStore.digest.
        int[] digests = new int[]{4, 5, 6, 7, 10, 12};
        for (int digest : digests) {
            FreshCutoverStore.digest(target.getString(digest));
        }
        // The sequence is a decimal string of one to six digits without a leading zero and at most
        // 131199; the regex runs first so Long.parseLong never sees a sign or overlong input.
        if (!target.getString(11).matches("[1-9][0-9]{0,5}") ||
                Long.parseLong(target.getString(11)) > 131199L) {
            throw bad("fresh_target_history_changed");
        }
        // The transport proof needs exactly ten keys: an app event on the proposal's target
        // channel at protocol version 2 with no parent, the grant's member binding, and an actor
        // counter from 1 to 9007199254740991, the largest integer a double holds exactly. Its
        // eventId must equal the one EpochDeviceMessages.eventId derives from target, owner and
        // that counter.
        JSONObject transportProof = target.getJSONObject(8);
        if (transportProof.length() != 10 ||
                !transportProof.getString("channelId")
                        .equals(proposal.target) ||
                !transportProof.getString("memberBinding")
                        .equals(grant.memberBinding) ||
                !Integer.valueOf(2).equals(
                        transportProof.get("protocolVersion")) ||
                !transportProof.isNull("parentLastEvent") ||
                !transportProof.getString("kind").equals("app") ||
                !transportProof.getString("actorCounter")
                        .matches("[1-9][0-9]{0,15}") ||
                Long.parseLong(transportProof.getString(
                        "actorCounter")) > 9007199254740991L ||
                !transportProof.getString("eventId").equals(
                        EpochDeviceMessages.eventId(
                                proposal.target, expectedOwner,
                                Long.parseLong(transportProof.getString(
                                        "actorCounter"))))) {
            throw bad("fresh_target_history_changed");
        }
        // The local frame at admission index 15 is a nine-element array whose first four entries
        // must be the owner, the proposal conversation, the expected conversation and the admitted
        // body.
        JSONArray parsedFrame = new JSONArray(
                admission.getString(15));
        if (parsedFrame.length() != 9 ||
                !parsedFrame.getString(0).equals(expectedOwner) ||
                !parsedFrame.getString(1)
                        .equals(proposal.conversation) ||
                !parsedFrame.getString(2)
                        .equals(expectedConversation) ||
                !parsedFrame.getString(3)
                        .equals(admission.getString(10))) {
            throw bad("fresh_target_history_changed");
        }
        JSONObject metadata = admission.isNull(11) ? null :
                admission.getJSONObject(11);
        // With metadata present, frame entries 4 to 7 must match replyTo, editOf, deleteOf and
        // createdAt; with null metadata those entries are not compared.
        if (metadata != null && (!parsedFrame.get(4)
                .equals(metadata.get("replyTo")) ||
                !parsedFrame.get(5).equals(metadata.get("editOf")) ||
                !parsedFrame.get(6)
                        .equals(metadata.get("deleteOf")) ||
                parsedFrame.getLong(7) !=
                        metadata.getLong("createdAt"))) {
            throw bad("fresh_target_history_changed");
        }
        // Scope follows the same one to 2048 character rule that Parked applies.
        String scope = admission.getString(14);
        if (scope.isEmpty() || scope.length() > 2048) {
            throw bad("fresh_target_history_changed");
        }
        // Re-encodes the stored body and metadata under the grant's policy, parses the wire bytes
        // back and hashes the parsed form's text; the hash must equal index 12, which
        // recordTargetProjection took from projection.frame(). The wire buffer is zeroed
        // afterwards.
        byte[] wire = EpochApplicationCodec.encode(
                grant.policy, expectedConversation,
                admission.getString(10), metadata);
        try {
            String actual = FreshCutoverStore.hash(
                    bytes(EpochApplicationCodec.parse(
                            grant.policy, expectedOwner, wire).toString()));
            if (!actual.equals(target.getString(12))) {
                throw bad("fresh_target_history_changed");
            }
        } finally {
            Arrays.fill(wire, (byte) 0);
        }
        return new String[]{
                scope, admission.getString(15)};
    }

    /**
     * A negative row read back after writing, identified by its key and by digest, the hash of its
     * UTF-8 text, which permits carry as accountReceipt.
     */
    public static final class NegativeReceipt {
        private final FreshOrdinaryStore owner;
        private final String binding, key, row, digest;

        private NegativeReceipt(
                FreshOrdinaryStore owner, String binding,
                String key, String row) {
            this.owner = owner;
            this.binding = binding;
            this.key = key;
            this.row = row;
            digest = FreshCutoverStore.hash(bytes(row));
        }

        /**
         * Confirms after the caller's transaction has ended that the written row is visible:
         * neither this database nor the account store may be in a transaction, and the row reread
         * must equal the one written. Identity is checked before and after the read, so the
         * confirmation holds for one owner throughout.
         */
        CommittedNegative committed() throws Exception {
            if (owner.db.inTransaction()) {
                throw bad("fresh_negative_commit_required");
            }
            owner.account.requireOutsideTransaction();
            owner.identity();
            if (!row.equals(owner.readNegative(key))) {
                throw bad("fresh_negative_receipt_changed");
            }
            owner.identity();
            return new CommittedNegative(this);
        }
    }
    /**
     * Produced only by NegativeReceipt.committed; recheck lets a later step confirm it still
     * applies to a given permit.
     */
    static final class CommittedNegative {
        private final NegativeReceipt receipt;

        private CommittedNegative(NegativeReceipt receipt) {
            this.receipt = receipt;
        }

        String digest() {
            return receipt.digest;
        }

        /**
         * Runs without needing a transaction: binding, owner as the proposal's account, origin,
         * the unchanged stored row, and, when the permit names an account receipt, that it equals
         * this digest. && binds tighter than ||, so a null account receipt passes that last
         * clause.
         */
        void recheck(FreshCutoverStore.NotAcceptedHandoff permit)
                throws Exception {
            FreshOrdinaryStore owner = receipt.owner;
            owner.identity();
            if (!receipt.binding.equals(permit.binding) ||
                    !owner.owner.equals(permit.proposal.account) ||
                    !owner.origin.equals(permit.origin()) ||
                    !receipt.row.equals(
                            owner.readNegative(receipt.key)) ||
                    permit.accountReceipt != null &&
                            !permit.accountReceipt.equals(
                                    receipt.digest)) {
                throw bad("fresh_negative_receipt_changed");
            }
            owner.identity();
        }
    }

    /**
     * Key prefix for target projections; the suffix is shared with the negative receipt the
     * projection rests on.
     */
    private static final String TARGET_PREFIX =
            "fresh-target-projection-v1:";

    /**
     * Uses the negative permit's proposal id and evidence key, the same suffix as negativeKey,
     * which targetHistory relies on to find both rows from one requested id.
     */
    private String targetKey(FreshCutoverStore.TargetClaim claim) {
        return TARGET_PREFIX + claim.negative.proposal.id + ":" +
                claim.negative.evidence.key;
    }

    /**
     * Ten fixed fields: version, owner, origin, proposal binding, claim binding, certificate and
     * installed-receipt digests, admission digest, the claim's identity object and the kind tag;
     * validateTargetHistory reads the same positions.
     */
    private JSONArray targetBase(
            FreshCutoverStore.TargetClaim claim) throws Exception {
        return new JSONArray().put(1).put(owner).put(origin)
                .put(claim.negative.proposal.binding())
                .put(claim.binding)
                .put(claim.negative.certificateDigest)
                .put(claim.negative.installedReceiptDigest)
                .put(claim.admissionDigest)
                .put(claim.identity()).put("target-sent");
    }

    /**
     * Checks a stored projection: 13 elements of the expected types, the ten fixed fields equal to
     * targetBase as text, token and frame hash at 10 and 12 as digests, and the sequence at 11 as
     * one to six digits no greater than 131199.
     */
    private JSONArray targetRecord(
            FreshCutoverStore.TargetClaim claim, String row)
            throws Exception {
        JSONArray actual = new JSONArray(row);
        JSONArray base = targetBase(claim);
        if (actual.length() != 13 ||
                !(actual.get(3) instanceof JSONArray) ||
                !(actual.get(8) instanceof JSONObject) ||
                !(actual.get(10) instanceof String) ||
                !(actual.get(11) instanceof String) ||
                !(actual.get(12) instanceof String)) {
            throw bad("fresh_target_receipt_changed");
        }
        for (int i = 0; i < base.length(); i++) {
            if (!base.get(i).toString().equals(
                    actual.get(i).toString())) {
                throw bad("fresh_target_receipt_changed");
            }
        }
        FreshCutoverStore.digest(actual.getString(10));
        FreshCutoverStore.digest(actual.getString(12));
        if (!actual.getString(11).matches("[1-9][0-9]{0,5}") ||
                Long.parseLong(actual.getString(11)) > 131199L) {
            throw bad("fresh_target_receipt_changed");
        }
        return actual;
    }

    /**
     * Returns the stored projection for a claim, or null when none exists, after rechecking the
     * claim and the negative permit's install preconditions; there is no account receipt to
     * compare here.
     */
    TargetProjectionReceipt completedTargetProjection(
            FreshCutoverStore.TargetClaim claim)
            throws Exception {
        claim.recheck();
        requireNegativeInstalled(claim.negative);
        String key = targetKey(claim);
        String row = readTargetProjection(key);
        if (row == null) return null;
        targetRecord(claim, row);
        return new TargetProjectionReceipt(this, claim.binding, key, row);
    }

    /**
     * Records the projection once per claim, after the claim accepts it, under the same cap scan
     * and 32 KiB plaintext limit as negative receipts. The row appends the projection token, its
     * sequence and the hash of its frame's JSON text to targetBase, and targetRecord validates it
     * before sealing.
     */
    TargetProjectionReceipt recordTargetProjection(FreshCutoverStore.TargetClaim claim,
            EpochDeviceMessages.AcceptedProjection projection) throws Exception {
        if (completedTargetProjection(claim) != null) {
            throw bad("fresh_target_receipt_exists");
        }
        claim.requireProjection(projection);
        long rows = 0;
        long total = 0;
        try (Cursor scan = db.rawQuery(
                "SELECT typeof(value),length(value) FROM social_metadata WHERE key LIKE ?",
                new String[]{TARGET_PREFIX + "%"})) {
            while (scan.moveToNext()) {
                if (!"text".equals(scan.getString(0)) || scan.getLong(1) < 40
                        || scan.getLong(1) > 65536) {
                    throw bad("fresh_target_receipt_changed");
                }
                rows++;
                total = Math.addExact(total, scan.getLong(1));
                if (rows >= MAX_ITEMS || total > 8_323_072) {
                    throw bad("fresh_target_receipt_limit");
                }
            }
        }
        String key = targetKey(claim);
        String row = targetBase(claim).put(projection.token)
                .put(projection.sequence).put(FreshCutoverStore.hash(bytes(projection.frame().toString()))).toString();
        targetRecord(claim, row);
        byte[] plain = bytes(row);
        try {
            if (plain.length > 32 * 1024) {
                throw bad("fresh_target_receipt_limit");
            }
            byte[] sealed = protector.seal(
                    "fresh:ordinary:target-projection:" + owner + ":" + origin + ":" + key, plain);
            try {
                ContentValues v = new ContentValues();
                v.put("key", key);
                v.put("value", Base64.getEncoder().encodeToString(sealed));
                db.insertOrThrow("social_metadata", null, v);
            } finally {
                Arrays.fill(sealed, (byte) 0);
            }
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        return Objects.requireNonNull(completedTargetProjection(claim));
    }

    /**
     * Same decoding checks as readNegative, opened under the target-projection label.
     */
    private String readTargetProjection(String key) throws Exception {
        identity();
        try (Cursor c = db.rawQuery(
                "SELECT typeof(value),value FROM social_metadata WHERE key=?",
                new String[]{key})) {
            if (!c.moveToFirst()) return null;
            if (!"text".equals(c.getString(0))) {
                throw bad("fresh_target_receipt_changed");
            }
            String encoded = c.getString(1);
            if (encoded.length() < 40 || encoded.length() > 65536) {
                throw bad("fresh_target_receipt_changed");
            }
            byte[] sealed = Base64.getDecoder().decode(encoded);
            try {
                if (!Base64.getEncoder().encodeToString(sealed).equals(encoded) || sealed.length < 30
                        || sealed.length > 32 * 1024 + 29) {
                    throw bad("fresh_target_receipt_changed");
                }
                byte[] plain = protector.open(
                        "fresh:ordinary:target-projection:" + owner + ":" + origin + ":" + key, sealed);
                try {
                    String row = new String(plain, StandardCharsets.UTF_8);
                    if (!Arrays.equals(plain, bytes(row))) {
                        throw bad("fresh_target_receipt_changed");
                    }
                    return row;
                } finally {
                    Arrays.fill(plain, (byte) 0);
                }
            } finally {
                Arrays.fill(sealed, (byte) 0);
            }
        }
    }

    /**
     * Projection row read back after writing; committed() confirms it outside any transaction the
     * same way NegativeReceipt does.
     */
    public static final class TargetProjectionReceipt {
        private final FreshOrdinaryStore owner;
        private final String binding, key, row;

        private TargetProjectionReceipt(FreshOrdinaryStore owner,
                String binding, String key, String row) {
            this.owner = owner;
            this.binding = binding;
            this.key = key;
            this.row = row;
        }

        CommittedTargetProjection committed() throws Exception {
            if (owner.db.inTransaction()) {
                throw bad("fresh_target_commit_required");
            }
            owner.account.requireOutsideTransaction();
            owner.identity();
            if (!row.equals(owner.readTargetProjection(key))) {
                throw bad("fresh_target_receipt_changed");
            }
            owner.identity();
            return new CommittedTargetProjection(this);
        }
    }

    /**
     * Produced only by TargetProjectionReceipt.committed.
     */
    static final class CommittedTargetProjection {
        private final TargetProjectionReceipt receipt;

        private CommittedTargetProjection(TargetProjectionReceipt receipt) {
            this.receipt = receipt;
        }

        /**
         * Parses the held row, not storage, and returns the token at index 10.
         */
        String token() throws Exception {
            return new JSONArray(receipt.row).getString(10);
        }

        /**
         * Unlike CommittedNegative.recheck this calls locked(), so it needs an open transaction;
         * it also recomputes the key from the claim and reruns targetRecord on the held row.
         */
        void recheck(FreshCutoverStore.TargetClaim claim) throws Exception {
            FreshOrdinaryStore owner = receipt.owner;
            owner.locked();
            claim.recheck();
            if (!receipt.binding.equals(claim.binding) || !receipt.key.equals(owner.targetKey(claim))
                    || !receipt.row.equals(owner.readTargetProjection(receipt.key))) {
                throw bad("fresh_target_receipt_changed");
            }
            owner.requireNegativeInstalled(claim.negative);
            owner.targetRecord(claim, receipt.row);
        }
    }

    /**
     * A validated pairing of a target projection and its negative receipt, keeping both keys and
     * exact texts plus the scope and local frame that validateTargetHistory returned.
     */
    public static final class AcceptedTargetHistory {
        private final FreshOrdinaryStore store;
        private final EpochDeviceMessages epochs;
        private final EpochDeviceMessages.Grant grant;
        final String owner, conversation, id;
        private final String targetKey, negativeKey;
        private final String targetRow, negativeRow;
        private final String scope, frame;

        private AcceptedTargetHistory(
                FreshOrdinaryStore store,
                EpochDeviceMessages epochs,
                EpochDeviceMessages.Grant grant,
                FreshCutoverStore.Proposal proposal,
                String id, String targetKey,
                String targetRow, String negativeKey,
                String negativeRow, String[] proof) {
            this.store = store;
            this.epochs = epochs;
            this.grant = grant;
            owner = store.owner;
            this.conversation = proposal.conversation;
            this.id = id;
            this.targetKey = targetKey;
            this.targetRow = targetRow;
            this.negativeKey = negativeKey;
            this.negativeRow = negativeRow;
            scope = proof[0];
            frame = proof[1];
        }

        /**
         * Within a transaction, confirms both stored rows are unchanged and throws if not, then
         * reports whether a local record agrees on owner, conversation, id, scope and frame;
         * disagreement returns false rather than throwing.
         */
        boolean matchesLocal(
                String localOwner, String localConversation,
                String localId, String localScope,
                String localFrame) throws Exception {
            store.locked();
            epochs.historyBinding(grant);
            if (!targetRow.equals(store.readTargetProjection(
                    targetKey)) ||
                    !negativeRow.equals(store.readNegative(
                            negativeKey))) {
                throw bad("fresh_target_history_changed");
            }
            return owner.equals(localOwner) &&
                    conversation.equals(localConversation) &&
                    id.equals(localId) &&
                    scope.equals(localScope) &&
                    frame.equals(localFrame);
        }
    }

    /**
     * Accepted row read back after writing, with digest the hash of its UTF-8 text.
     */
    static final class AcceptedReceipt {
        private final FreshOrdinaryStore owner;
        private final String binding, key, row, digest;

        private AcceptedReceipt(
                FreshOrdinaryStore owner, String binding,
                String key, String row) {
            this.owner = owner;
            this.binding = binding;
            this.key = key;
            this.row = row;
            digest = FreshCutoverStore.hash(bytes(row));
        }

        /**
         * Same post-commit confirmation as NegativeReceipt.committed, for the accepted row.
         */
        CommittedAccepted committed() throws Exception {
            if (owner.db.inTransaction()) {
                throw bad("fresh_accepted_commit_required");
            }
            owner.account.requireOutsideTransaction();
            owner.identity();
            if (!row.equals(owner.readAccepted(key))) {
                throw bad("fresh_accepted_receipt_changed");
            }
            owner.identity();
            return new CommittedAccepted(this);
        }
    }

    /**
     * Produced only by AcceptedReceipt.committed.
     */
    static final class CommittedAccepted {
        private final AcceptedReceipt receipt;

        private CommittedAccepted(AcceptedReceipt receipt) {
            this.receipt = receipt;
        }

        String digest() {
            return receipt.digest;
        }

        /**
         * Same checks as CommittedNegative.recheck, against the accepted row.
         */
        void recheck(FreshCutoverStore.AcceptedHandoff permit)
                throws Exception {
            FreshOrdinaryStore owner = receipt.owner;
            owner.identity();
            if (!receipt.binding.equals(permit.binding) ||
                    !owner.owner.equals(permit.proposal.account) ||
                    !owner.origin.equals(permit.origin()) ||
                    !receipt.row.equals(
                            owner.readAccepted(receipt.key)) ||
                    permit.accountReceipt != null &&
                            !permit.accountReceipt.equals(
                                    receipt.digest)) {
                throw bad("fresh_accepted_receipt_changed");
            }
            owner.identity();
        }
    }

    /**
     * Read-only copy of route fields taken when built; it does not follow later saves, so callers
     * needing current values call require again.
     */
    public static final class Checkpoint {
        final long revision, parkedRevision;
        final String proposal, phase, nonce, digest;
        final String sourceDigest, referencesDigest;
        final int count;

        Checkpoint(JSONObject route) throws Exception {
            revision = route.getLong("revision");
            // A route not yet classified has null here and reads as 0.
            parkedRevision = route.isNull("parkedRevision") ? 0 :
                    route.getLong("parkedRevision");
            proposal = route.getString("proposal");
            phase = route.getString("phase");
            nonce = route.isNull("nonce") ? null :
                    route.getString("nonce");
            digest = route.getString("parkedDigest");
            sourceDigest = route.getString("sourceDigest");
            referencesDigest = route.getString("referencesDigest");
            count = route.getInt("parkedCount");
        }
    }

    /**
     * One parked message. The constructor validates every field, so caller-built items and items
     * rebuilt from storage in verifyItems pass the same rules.
     */
    public static final class Parked {
        final String id, scope, bodyDigest, receiptDigest;
        final long sendRevision;

        Parked(String id, String scope, String bodyDigest,
               String receiptDigest, long sendRevision) {
            // Each id must pass FreshCutoverStore.messageId; scope must be 1 to 2048 characters;
            // both digests must pass FreshCutoverStore.digest.
            this.id = FreshCutoverStore.messageId(id);
            if (scope == null || scope.length() < 1 ||
                    scope.length() > 2048) {
                throw bad("fresh_queue_scope");
            }
            this.scope = scope;
            this.bodyDigest = FreshCutoverStore.digest(bodyDigest);
            this.receiptDigest = FreshCutoverStore.digest(receiptDigest);
            this.sendRevision = sendRevision;
        }

        /**
         * The five-element form that is stored and committed; sendRevision is written as a decimal
         * string and parsed back with Long.parseLong, so verifyItems rebuilds an identical item.
         */
        JSONArray canonical() {
            return new JSONArray().put(id).put(scope).put(bodyDigest)
                    .put(receiptDigest).put(Long.toString(sendRevision));
        }
    }

    /**
     * Opens every parked row of the proposal in id order, requires each row's stored id and
     * binding to match its key and proposal, and requires the count and commitment of the rebuilt
     * list to equal parkedCount and parkedDigest. A given expectedAll must also commit to the
     * stored digest. The commitment is order-sensitive, so the SQL id order must agree with the
     * Comparator order used when the list was written.
     */
    private void verifyItems(FreshCutoverStore.Proposal proposal,
                             JSONObject route, List<Parked> expectedAll)
            throws Exception {
        List<Parked> actual = new ArrayList<>();
        try (Cursor c = db.rawQuery(
                "SELECT id,size,value FROM fresh_ordinary_parked WHERE " +
                        "proposal=? ORDER BY id",
                new String[]{proposal.id})) {
            while (c.moveToNext()) {
                // The test runs before each add, so the 4097th row fails.
                if (actual.size() >= MAX_ITEM) {
                    throw bad("fresh_queue_limit");
                }
                JSONObject item = open(
                        "fresh_ordinary_parked",
                        proposal.id + ":" + c.getString(0),
                        c.getBlob(2), c.getInt(1));
                JSONArray row = item.getJSONArray("item");
                // The first item field must equal the row's id column, and the sealed binding must
                // equal this proposal's.
                if (row.length() != 5 || !row.getString(0)
                        .equals(c.getString(0)) ||
                        !proposal.binding().toString().equals(
                                item.getJSONArray("binding").toString())) {
                    throw bad("fresh_queue_corrupt");
                }
                actual.add(new Parked(row.getString(0), row.getString(1),
                        row.getString(2), row.getString(3),
                        Long.parseLong(row.getString(4))));
            }
        }
        byte[] key = Base64.getDecoder().decode(route.getString("key"));
        try {
            if (key.length != 32 ||
                    route.getInt("parkedCount") != actual.size() ||
                    !commitment(proposal, actual, key).equals(
                            route.getString("parkedDigest"))) {
                throw bad("fresh_queue_changed");
            }
            if (expectedAll != null &&
                    !commitment(proposal, expectedAll, key).equals(
                            route.getString("parkedDigest"))) {
                throw bad("fresh_queue_changed");
            }
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    // HMAC over the proposal binding followed by the parked items framed as a JSON array.
    private static String commitment(FreshCutoverStore.Proposal proposal,
                                     List<Parked> parked, byte[] key)
            throws Exception {
        // HMAC-SHA256 under the route key; the leading array holds a version tag and the binding,
        // so the same items under another proposal give another digest.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(bytes(new JSONArray()
                .put("shumim-fresh-ordinary-parked-v1")
                .put(proposal.binding()).toString()));
        // Brackets around the items and a comma before every item after the first reproduce the
        // text of a JSON array of the items without building one: two items give [a,b], an empty
        // list gives [].
        mac.update((byte) '[');
        boolean first = true;
        for (Parked x : parked) {
            if (!first) mac.update((byte) ',');
            first = false;
            mac.update(bytes(x.canonical().toString()));
        }
        mac.update((byte) ']');
        // The digest is the hex form of the MAC, compared as text in verifyItems.
        return FreshCutoverStore.hex(mac.doFinal());
    }

    /**
     * Persists a changed route with compare-and-set: the JSON revision and the column both move to
     * before + 1, and the update matches only while the column still holds before, so if the row
     * moved on since it was read no row is updated and write throws
     * fresh_ordinary_revision_changed.
     */
    private void save(FreshCutoverStore.Proposal proposal, JSONObject route)
            throws Exception {
        long before = route.getLong("revision");
        long after = Math.addExact(before, 1);
        // The JSON copy is updated before sealing because routeOrNull rejects a route whose sealed
        // revision differs from its column.
        route.put("revision", after);
        ContentValues values = new ContentValues();
        values.put("revision", after);
        write("fresh_ordinary_routes", proposal.conversation, values,
                route, "conversation=? AND revision=?",
                new String[]{proposal.conversation,
                        Long.toString(before)});
        usage();
    }

    /**
     * Returns the opened route for the proposal's conversation, or null when none exists. A route
     * belonging to another proposal on the same conversation is returned too and rejected later by
     * check through its binding.
     */
    private JSONObject routeOrNull(FreshCutoverStore.Proposal proposal)
            throws Exception {
        try (Cursor c = db.rawQuery(
                "SELECT proposal,typeof(revision),revision,size,value " +
                        "FROM fresh_ordinary_routes WHERE conversation=?",
                new String[]{proposal.conversation})) {
            if (!c.moveToFirst()) return null;
            // The revision column must be an INTEGER from 1 to 2^53 - 2, so save's increment stays
            // at or below 2^53 - 1.
            if (!"integer".equals(c.getString(1)) || c.getLong(2) < 1 ||
                    c.getLong(2) >= (1L << 53) - 1) {
                throw bad("fresh_ordinary_corrupt");
            }
            JSONObject route = open(
                    "fresh_ordinary_routes", proposal.conversation,
                    c.getBlob(4), c.getInt(3));
            // The sealed JSON must repeat the column's proposal and revision.
            if (!route.getString("proposal").equals(c.getString(0)) ||
                    route.getLong("revision") != c.getLong(2)) {
                throw bad("fresh_ordinary_corrupt");
            }
            return route;
        }
    }

    /**
     * The proposal's account and device must both be the owner.
     */
    private void check(FreshCutoverStore.Proposal proposal) {
        if (!proposal.account.equals(owner) ||
                !proposal.device.equals(owner)) {
            throw bad("fresh_ordinary_owner_changed");
        }
    }
    /**
     * Full consistency check of a route: the account store confirms the initial ordinary state
     * with the stored digests and marker, the route names this owner, origin and binding with one
     * of the four known phases, and the proposals anchor row matches on conversation and target in
     * its plain columns and on binding, owner and origin in its sealed value.
     */
    private void check(FreshCutoverStore.Proposal proposal, JSONObject route)
            throws Exception {
        account.requireInitialOrdinary(
                proposal, origin, route.getString("sourceDigest"),
                route.getString("referencesDigest"),
                route.has("initialMarker") ?
                        route.getString("initialMarker") : null);
        check(proposal);
        if (!owner.equals(route.getString("owner")) ||
                !origin.equals(route.getString("origin")) ||
                !proposal.binding().toString().equals(
                        route.getJSONArray("binding").toString()) ||
                !Arrays.asList("PREPARING", "ACCOUNT_FROZEN", "READY",
                        "ABORTED").contains(route.getString("phase"))) {
            throw bad("fresh_ordinary_changed");
        }
        try (Cursor c = db.rawQuery(
                "SELECT conversation,target,size,value FROM " +
                        "fresh_ordinary_proposals WHERE proposal=?",
                new String[]{proposal.id})) {
            if (!c.moveToFirst() ||
                    !proposal.conversation.equals(c.getString(0)) ||
                    !proposal.target.equals(c.getString(1))) {
                throw bad("fresh_ordinary_anchor_missing");
            }
            JSONObject p = open("fresh_ordinary_proposals", proposal.id,
                    c.getBlob(3), c.getInt(2));
            if (!proposal.binding().toString().equals(
                    p.getJSONArray("binding").toString()) ||
                    !owner.equals(p.getString("owner")) ||
                    !origin.equals(p.getString("origin"))) {
                throw bad("fresh_ordinary_anchor_changed");
            }
        }
    }

    /**
     * Opens a sealed row after checking its framing: size within the table's limit and the blob
     * exactly 29 bytes longer. The label repeats owner, origin, table and id exactly as write
     * built it, and the plaintext must be size bytes long before it is parsed.
     */
    private JSONObject open(String table, String id, byte[] blob, int size)
            throws Exception {
        if (size < 1 || size > (table.equals(
                "fresh_ordinary_parked") ? MAX_ITEM : MAX_RECORD) ||
                blob.length != size + 29) {
            throw bad("fresh_ordinary_corrupt");
        }
        byte[] plain = protector.open("fresh:ordinary:" + owner + ":" +
                origin + ":" + table + ":" + id, blob);
        try {
            // A size column that disagrees with the opened length fails here; the plaintext buffer
            // is zeroed once the JSON is parsed.
            if (plain.length != size) {
                throw bad("fresh_ordinary_corrupt");
            }
            return new JSONObject(new String(
                    plain, StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Serializes, size-checks and seals a record, storing the plaintext length in size. With no
     * where clause it inserts and insertOrThrow turns any SQLite failure into an exception; with
     * one it must update exactly one row.
     */
    private void write(String table, String id, ContentValues v,
                       JSONObject value, String where, String[] args)
            throws Exception {
        byte[] plain = bytes(value.toString());
        try {
            // Parked rows get the smaller MAX_ITEM limit, every other table MAX_RECORD; an empty
            // serialization is refused.
            if (plain.length < 1 || plain.length > (table.equals(
                    "fresh_ordinary_parked") ? MAX_ITEM : MAX_RECORD)) {
                throw bad("fresh_ordinary_limit");
            }
            v.put("size", plain.length);
            v.put("value", protector.seal("fresh:ordinary:" + owner + ":" +
                    origin + ":" + table + ":" + id, plain));
            if (where == null) {
                db.insertOrThrow(table, null, v);
            } else if (db.update(table, v, where, args) != 1) {
                throw bad("fresh_ordinary_revision_changed");
            }
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    // Validates every sealed row's framing and bounds the total stored size and row count.
    private void usage() {
        // A 1000-byte route must be stored as a 1029-byte blob whose first byte is 0x01. The
        // totals run across all three tables together, up to 32 MiB of plaintext and 16384 rows,
        // with overflow-checked additions.
        long bytes = 0, rows = 0;
        for (String table : new String[]{
                "fresh_ordinary_routes", "fresh_ordinary_proposals",
                "fresh_ordinary_parked"}) {
            try (Cursor c = db.rawQuery(
                    "SELECT typeof(size),size,typeof(value)," +
                            "length(value),hex(substr(value,1,1)) FROM " +
                            table,
                    null)) {
                while (c.moveToNext()) {
                    long size = c.getLong(1);
                    if (!"integer".equals(c.getString(0)) || size < 1 ||
                            size > (table.equals(
                                    "fresh_ordinary_parked") ? MAX_ITEM :
                                    MAX_RECORD) ||
                            !"blob".equals(c.getString(2)) ||
                            c.getLong(3) != size + 29 ||
                            !"01".equals(c.getString(4))) {
                        throw bad("fresh_ordinary_corrupt");
                    }
                    bytes = Math.addExact(bytes, size);
                    rows = Math.addExact(rows, 1);
                    if (bytes > 33_554_432L ||
                            rows > MAX_ITEMS) {
                        throw bad("fresh_ordinary_limit");
                    }
                }
            }
        }
    }

    /**
     * The table name is concatenated into SQL, so callers pass only constant names.
     */
    private long count(String table) {
        try (Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Every failure in this class is an IllegalStateException whose message is a status string.
     */
    private static IllegalStateException bad(String status) {
        return new IllegalStateException(status);
    }

    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
    /**
     * Values handed to FreshOrdinaryWriter.completeAbort: proposal id, terminal digest, the abort
     * marker text, and the hash of the sealed route row as saved with that marker.
     */
    static final class AbortCommit {
        final String proposal, terminal, marker, rowHash;

        private AbortCommit(String proposal, String terminal,
                            String marker, String rowHash) {
            this.proposal = proposal;
            this.terminal = terminal;
            this.marker = marker;
            this.rowHash = rowHash;
        }
    }

    /**
     * Checks the five permit-derived marker entries: version 1, proposal id, terminal digest,
     * nonce and revision; the snapshot entries after them and the local receipt are not compared
     * here.
     */
    private void checkAbortMarker(
            FreshCutoverStore.AbortComplete permit, JSONArray marker)
            throws Exception {
        if (marker.length() != 9 || marker.getInt(0) != 1 ||
                !marker.getString(1).equals(permit.proposal.id) ||
                !marker.getString(2).equals(permit.terminalDigest) ||
                !marker.getString(3).equals(permit.nonce) ||
                marker.getLong(4) != permit.revision) {
            throw bad("fresh_abort_terminal_changed");
        }
    }

    /**
     * Returns null while the route is not ABORTED; otherwise checks the stored marker against the
     * permit and returns the hash of its JSON text, as completeAbort does. The permit is rechecked
     * before and after.
     */
    String completedAbort(
            FreshCutoverStore.AbortComplete permit) throws Exception {
        permit.recheck();
        FreshCutoverStore.Proposal proposal = permit.proposal;
        if (!require(proposal).phase.equals("ABORTED")) {
            return null;
        }
        JSONArray marker = routeOrNull(proposal).getJSONArray("abort");
        checkAbortMarker(permit, marker);
        permit.recheck();
        return FreshCutoverStore.hash(bytes(marker.toString()));
    }

    /**
     * Moves a route that is not yet ABORTED to ABORTED. A stored freeze nonce must equal the
     * permit's, while a PREPARING route with no nonce can abort directly. The writer must still be
     * PREPARING with exactly the caller's snapshot revision, action count and tail. The marker
     * holds the permit's terminal digest, nonce and revision, the verified snapshot and
     * localReceipt.
     */
    String completeAbort(
            FreshCutoverStore.AbortComplete permit,
            FreshOrdinaryWriter.Snapshot write,
            String localReceipt) throws Exception {
        locked();
        FreshCutoverStore.digest(localReceipt);
        permit.recheck();
        FreshCutoverStore.Proposal proposal = permit.proposal;
        Checkpoint checkpoint = require(proposal);
        if (checkpoint.phase.equals("ABORTED")) {
            throw bad("fresh_ordinary_terminal");
        }
        if (checkpoint.nonce != null &&
                !checkpoint.nonce.equals(permit.nonce)) {
            throw bad("fresh_account_freeze_changed");
        }
        FreshOrdinaryWriter.Snapshot verified =
                FreshOrdinaryWriter.verify(db, owner, proposal);
        if (!verified.phase.equals("PREPARING") ||
                !write.proposal.equals(proposal.id) ||
                verified.revision != write.revision ||
                verified.actions != write.actions ||
                !verified.tail.equals(write.tail)) {
            throw bad("fresh_abort_replay_changed");
        }
        // Nine entries in a fixed order; checkAbortMarker reads the first five back by index.
        JSONArray marker = new JSONArray().put(1)
                .put(proposal.id).put(permit.terminalDigest)
                .put(permit.nonce).put(permit.revision)
                .put(verified.revision).put(verified.actions)
                .put(verified.tail).put(localReceipt);
        JSONObject route = routeOrNull(proposal);
        route.put("phase", "ABORTED").put("abort", marker);
        // Saved first, so the sealed row read next already holds the ABORTED phase and marker, and
        // its hash binds the writer's abort to that exact row.
        save(proposal, route);
        byte[] row;
        try (Cursor c = db.rawQuery(
                "SELECT value FROM fresh_ordinary_routes WHERE " +
                        "conversation=?",
                new String[]{proposal.conversation})) {
            if (!c.moveToFirst()) {
                throw bad("fresh_ordinary_anchor_missing");
            }
            row = c.getBlob(0);
        }
        // The hash covers the raw sealed blob, not the decrypted JSON.
        AbortCommit commit = new AbortCommit(
                proposal.id, permit.terminalDigest,
                marker.toString(), FreshCutoverStore.hash(row));
        FreshOrdinaryWriter.completeAbort(
                db, owner, permit, commit);
        // require now takes its ABORTED branch, so it passes only if the writer recorded ABORTED
        // with the same marker text.
        require(proposal);
        permit.recheck();
        return FreshCutoverStore.hash(
                bytes(marker.toString()));
    }
}
