/*
 * Keeps one sealed candidate record per fresh cutover proposal in fresh_candidates, plus a sealed
 * claim per proposal in fresh_candidate_claims whose hash is registered with the freeze store.
 * prepareLeader or prepareReceiver creates a CANDIDATE record from native MLS output; ready signs
 * a readiness body and moves it to READY; install adopts a certificate and moves it to INSTALLED,
 * dropping the native state and welcome. savedReady, retainedReady, existing, installedForHandoff
 * and captureRequest read a record back and check it again against the core JSON, the claim row,
 * the freeze store and the native group context. Most entry points run inside tx or readyTx, which
 * check the freeze checkpoint, the row quotas and every claim both before and after the work. The
 * record must pass through the phases in that order, because each later step requires the fields
 * the earlier one stored.
 */
package com.welrilio.messenger.mlslab;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FreshCandidateStore {
    /**
     * Cap on decoded native MLS state: 4 << 20 is 4,194,304 bytes. candidate, decode and
     * nativeHash all enforce it.
     */
    private static final int MAX_NATIVE = 4 << 20;
    /**
     * Cap on the plaintext of one candidate row: 8 << 20 is 8,388,608 bytes. write checks it
     * before sealing, usage checks the stored size column, and load checks the opened JSON.
     */
    private static final int MAX_ROW = 8 << 20;
    /**
     * Cap on the summed plaintext sizes of all candidate rows: 64L << 20 is 67,108,864 bytes. It
     * is a long so the running totals in usage and write compare without int overflow.
     */
    private static final long MAX_BYTES = 64L << 20;
    /**
     * Row cap for fresh_candidates. write refuses to create a row once 64 exist, and usage fails
     * if a scan ever counts more than 64.
     */
    private static final int MAX_ROWS = 64;

    /**
     * Supplies the transactions, the sealed key reads ("primary-state", "primary-key", "document")
     * and the readiness checks for the account this store serves.
     */
    private final AccountDeviceStore account;
    /**
     * Seals and opens row values under a purpose string. The purpose embeds the proposal id, and
     * for candidate rows also the revision, so a blob moved to another row or revision does not
     * open.
     */
    private final KeyProtector protector;
    /**
     * Cutover state for the same account: checkpoints, the recorded claim hash, inventory status
     * and terminal observations. It must agree with the rows here on every call.
     */
    private final FreshCutoverStore freeze;

    /**
     * Rejects a freeze store from a different account, so each cross-check below compares records
     * of one account.
     */
    FreshCandidateStore(AccountDeviceStore account, KeyProtector protector,
                        FreshCutoverStore freeze) {
        if (!freeze.belongsTo(account)) throw bad("fresh_account_changed");
        this.account = account;
        this.protector = protector;
        this.freeze = freeze;
    }

    /**
     * Both tables are keyed by proposal, with a UNIQUE target and a UNIQUE nullable prekey. That
     * allows one candidate per target and one per consumed prekey, while SQLite's UNIQUE permits
     * many NULL prekeys for leader candidates. Candidate rows carry a revision that write bumps,
     * whereas claim rows have none because they are only ever inserted.
     */
    static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE fresh_candidates(proposal TEXT PRIMARY KEY NOT NULL,"
                + "target TEXT UNIQUE NOT NULL,prekey TEXT UNIQUE,"
                + "revision INTEGER NOT NULL,size INTEGER NOT NULL,value BLOB NOT NULL)");
        db.execSQL("CREATE TABLE fresh_candidate_claims(proposal TEXT PRIMARY KEY NOT NULL,"
                + "target TEXT UNIQUE NOT NULL,prekey TEXT UNIQUE,"
                + "size INTEGER NOT NULL,value BLOB NOT NULL)");
    }

    /**
     * Wraps work in an account transaction and brackets it with the same checks on both sides: the
     * freeze candidate checkpoint, the quota and format scan of fresh_candidates, and a
     * decrypt-and-compare of every claim. The second round proves the work left the tables within
     * limits and consistent. Any exception from a check leaves the lambda, so no result is
     * returned.
     */
    private <T> T tx(FreshCutoverStore.Proposal proposal, Work<T> work) {
        return account.transaction(db -> {
            freeze.candidateCheckpoint(proposal);
            usage(db);
            verifyClaims(db);
            T out = work.run(db);
            usage(db);
            verifyClaims(db);
            freeze.candidateCheckpoint(proposal);
            return out;
        });
    }

    /**
     * Same bracketing as tx, but opened through account.freshTransaction. Only ready uses it.
     */
    private <T> T readyTx(FreshCutoverStore.Proposal proposal, Work<T> work) {
        return account.freshTransaction(db -> {
            freeze.candidateCheckpoint(proposal);
            usage(db);
            verifyClaims(db);
            T out = work.run(db);
            usage(db);
            verifyClaims(db);
            freeze.candidateCheckpoint(proposal);
            return out;
        });
    }

    /**
     * Creates the leader's candidate, or returns the saved offer when one already exists for this
     * proposal, so a retried call yields the same welcome. The packages map goes from member
     * device id to that member's key package bytes.
     */
    Offer prepareLeader(FreshCutoverStore.Proposal proposal, String coreJson,
                        Map<String, byte[]> packages) {
        // Checks the map up front, outside the transaction: at most 99 entries, each key passing
        // FreshCutoverStore.uuid and each value 1 to 16,384 bytes. The values are cloned so caller
        // changes cannot affect the hashes checked later, and so the finally block can wipe its
        // own copies.
        if (packages == null || packages.size() > 99) {
            throw bad("fresh_package_limit");
        }
        Map<String, byte[]> copies = new HashMap<>();
        for (Map.Entry<String, byte[]> entry : packages.entrySet()) {
            FreshCutoverStore.uuid(entry.getKey());
            byte[] value = entry.getValue();
            if (value == null || value.length < 1 || value.length > 16384) {
                throw bad("fresh_package_size");
            }
            copies.put(entry.getKey(), value.clone());
        }
        try {
            return tx(proposal, db -> {
                Input input = new Input(proposal, coreJson);
                // Only the device named as leaderDeviceId in the core target may prepare as
                // leader. Input has already checked that the core matches the proposal and that
                // this device is the account's primary member.
                if (!input.target.getString("leaderDeviceId").equals(proposal.device)) {
                    throw bad("fresh_wrong_leader");
                }
                // An existing record is re-verified in full by checkSaved rather than trusted. The
                // packages passed on a retry are not compared against it.
                JSONObject existing = load(db, proposal);
                if (existing != null) {
                    checkSaved(db, proposal, input, existing);
                    return new Offer(existing);
                }
                // Fails when the freeze store already has a candidate for the proposal, or when a
                // claim row exists for this proposal id or target. A claim without a loadable
                // candidate therefore needs recovery instead of a second insert.
                requireNew(db, proposal);
                // Equal counts plus the lookup below tie the supplied packages to the core's
                // keyPackages list. For example, one extra supplied package fails here even if
                // every listed one matches.
                if (input.packages.length() != copies.size()) {
                    throw bad("fresh_packages_changed");
                }
                for (int index = 0; index < input.packages.length(); index++) {
                    JSONObject expected = input.packages.getJSONObject(index);
                    byte[] value = copies.get(expected.getString("deviceId"));
                    // Each listed package needs a supplied value whose hash equals its id and an
                    // expiresAt strictly in the future. An expiresAt equal to the current
                    // millisecond counts as expired.
                    if (value == null
                            || !hash(value).equals(expected.getString("id"))
                            || expected.getLong("expiresAt")
                            <= System.currentTimeMillis()) {
                        throw bad("fresh_packages_changed");
                    }
                }
                // The primary MLS state and identity key are read inside the transaction. The
                // finally block zeroes them and the native outputs whether the step succeeds or
                // throws.
                byte[] state = account.read(db, "primary-state");
                byte[] primary = account.read(db, "primary-key");
                byte[][] out = null;
                try {
                    // The stored primary key must equal the key the core lists for this device,
                    // otherwise the proposal names a different identity.
                    checkIdentity(input, proposal, primary);
                    // Native operation 8 takes the primary state plus the target id and the pinned
                    // member list, with key packages filled in from copies. Its first output is
                    // kept as the candidate state and its second as the welcome.
                    out = NativeMls.step(state, 8,
                            new byte[][]{bytes(proposal.target),
                                    bytes(input.pins(copies).toString())});
                    JSONObject value = candidate(proposal, input, out[0], out[1], null);
                    // insertCandidate writes the claim row, the candidate row at revision 0 and
                    // the freeze record together in this transaction.
                    insertCandidate(db, proposal, value, null);
                    return new Offer(value);
                } finally {
                    Arrays.fill(state, (byte) 0);
                    Arrays.fill(primary, (byte) 0);
                    wipe(out);
                }
            });
        } finally {
            // Zeroes the cloned package bytes after the transaction, whether it returned or threw.
            for (byte[] value : copies.values()) Arrays.fill(value, (byte) 0);
        }
    }

    /**
     * Creates a non-leader candidate by joining from the leader's welcome, consuming this device's
     * stored prekey. As with the leader path, an existing record is returned if it matches.
     */
    Offer prepareReceiver(FreshCutoverStore.Proposal proposal, String coreJson, String proposalJson,
                          byte[] welcome) {
        // The welcome is limited to 1 to 262,144 bytes and cloned, and the clone is wiped in the
        // outer finally.
        byte[] welcomeBytes = bounded(welcome, 262144);
        try {
            return tx(proposal, db -> {
                Input input = new Input(proposal, coreJson);
                if (input.target.getString("leaderDeviceId").equals(proposal.device)) {
                    throw bad("fresh_wrong_receiver");
                }
                // Parses the leader's offer JSON under the core digest and member count and yields
                // its proposal digest. The saved candidate must later reproduce that digest.
                FreshReadinessCanonical.Binding binding =
                        FreshReadinessCanonical.freshProposalBinding(proposalJson, input.core.digest,
                                input.members.length());
                JSONObject offerJson = new JSONObject(proposalJson);
                // The welcome must match the offer's declared size and hash exactly before
                // anything is stored or any native call runs.
                if (welcomeBytes.length != offerJson.getInt("welcomeSize")
                        || !hash(welcomeBytes).equals(offerJson.getString("welcomeHash"))) {
                    throw bad("fresh_welcome_changed");
                }
                JSONObject existing = load(db, proposal);
                if (existing != null) {
                    checkSaved(db, proposal, input, existing);
                    // On a retry, the saved record must carry the same proposal digest and the
                    // same base64 welcome. A different offer for the same proposal is refused
                    // rather than answered with the old candidate.
                    if (!existing.getString("proposalDigest").equals(binding.digest)
                            || !existing.getString("welcome").equals(b64(welcomeBytes))) {
                        throw bad("fresh_candidate_changed");
                    }
                    return new Offer(existing);
                }
                requireNew(db, proposal);
                JSONObject mine = null;
                // Picks this device's entry from the core's keyPackages. If the device appears
                // more than once, the last entry wins.
                for (int index = 0; index < input.packages.length(); index++) {
                    if (input.packages.getJSONObject(index).getString("deviceId").equals(proposal.device)) {
                        mine = input.packages.getJSONObject(index);
                    }
                }
                if (mine == null) throw bad("fresh_prekey_missing");
                String prekeyId = mine.getString("id");
                // A prekey id that a device context already uses, or that another candidate claim
                // already holds, counts as consumed. UNION ALL with LIMIT 1 stops at the first hit
                // in either table.
                try (Cursor cursor = db.rawQuery("SELECT 1 FROM device_contexts WHERE "
                        + "prekey_id=? UNION ALL SELECT 1 FROM fresh_candidate_claims WHERE "
                        + "prekey=? LIMIT 1", new String[]{prekeyId, prekeyId})) {
                    if (cursor.moveToFirst()) throw bad("fresh_prekey_consumed");
                }
                JSONObject package_;
                // Checks the stored prekey row's column types and a value length of 30 to
                // 6,291,456 bytes before opening it, so a malformed row fails as corrupt instead
                // of as a decrypt error.
                try (Cursor cursor = db.rawQuery("SELECT typeof(expires_at),expires_at,typeof(value),"
                                + "length(value),value FROM device_prekeys WHERE id=?",
                        new String[]{prekeyId})) {
                    if (!cursor.moveToFirst()) throw bad("fresh_prekey_missing");
                    if (!"integer".equals(cursor.getString(0))
                            || !"blob".equals(cursor.getString(2))
                            || cursor.getLong(3) < 30
                            || cursor.getLong(3) > 6291456L) {
                        throw bad("fresh_prekey_corrupt");
                    }
                    // Opens the sealed prekey under its id-specific purpose, with the same
                    // 6,291,456-byte ceiling on the plaintext JSON.
                    package_ = open("device:prekey:" + prekeyId, cursor.getBlob(4), 6291456);
                    // The expiry column, the sealed package's expiresAt and the core's listed
                    // expiresAt must all be equal and still in the future. The package must also
                    // name this device as self.
                    if (cursor.getLong(1) != package_.getLong("expiresAt")
                            || cursor.getLong(1) != mine.getLong("expiresAt")
                            || cursor.getLong(1) <= System.currentTimeMillis()
                            || !proposal.device.equals(package_.getString("self"))) {
                        throw bad("fresh_prekey_changed");
                    }
                }
                // The key package is limited to 16,384 bytes, matching the leader-side limit, and
                // the prekey's MLS state to MAX_NATIVE.
                byte[] keyPackage = decode(package_.getString("keyPackage"), 16384);
                byte[] state = decode(package_.getString("mls"), MAX_NATIVE);
                byte[] primary = account.read(db, "primary-key");
                byte[][] out = null;
                try {
                    // The prekey id is the hash of the key package, which ties the id listed in
                    // the core to the bytes actually stored.
                    if (!hash(keyPackage).equals(prekeyId)) throw bad("fresh_prekey_changed");
                    checkIdentity(input, proposal, primary);
                    // Native operation 9 takes the prekey's MLS state, the welcome, the target and
                    // the pinned members. An empty package map puts an empty key_package array in
                    // every pin. Only the first output, the new state, is kept.
                    out = NativeMls.step(state, 9,
                            new byte[][]{welcomeBytes, bytes(proposal.target),
                                    bytes(input.pins(Collections.emptyMap()).toString())});
                    // The saved welcome is the received welcome, so a receiver's offer hashes the
                    // same bytes as the leader's offer.
                    JSONObject value = candidate(proposal, input, out[0], welcomeBytes, prekeyId);
                    // candidate recomputes the proposal digest from the group context of the
                    // joined state. Equality with the leader's digest shows the join produced the
                    // group the leader described.
                    if (!value.getString("proposalDigest").equals(binding.digest)) {
                        throw bad("fresh_group_context_changed");
                    }
                    insertCandidate(db, proposal, value, prekeyId);
                    // The prekey row is deleted in the same transaction as the insert. The claim
                    // row's UNIQUE prekey and the consumed check above keep it from being reused.
                    // Any delete count other than 1 aborts.
                    if (db.delete("device_prekeys", "id=?", new String[]{prekeyId}) != 1) {
                        throw bad("fresh_prekey_changed");
                    }
                    return new Offer(value);
                } finally {
                    Arrays.fill(keyPackage, (byte) 0);
                    Arrays.fill(state, (byte) 0);
                    Arrays.fill(primary, (byte) 0);
                    wipe(out);
                }
            });
        } finally {
            // Wipes the cloned welcome after the transaction, on success and failure alike.
            Arrays.fill(welcomeBytes, (byte) 0);
        }
    }

    /**
     * Builds a new CANDIDATE record from native state and a welcome. The offer block holds the
     * core digest, the welcome hash and size, the group context hash and the initial epoch, and
     * its canonical binding gives the proposalDigest. The ready fields start as JSON null for
     * ready to fill in later.
     */
    private JSONObject candidate(FreshCutoverStore.Proposal proposal, Input input, byte[] state,
                                 byte[] welcome, String prekeyId) throws Exception {
        // Both byte arrays must be non-empty. The state may be at most MAX_NATIVE bytes and the
        // welcome at most 262,144.
        if (state.length < 1 || state.length > MAX_NATIVE
                || welcome.length < 1 || welcome.length > 262144) {
            throw bad("fresh_candidate_size");
        }
        // Holds the 32-byte group context derived from the state, not proposal data. It is wiped
        // in the finally block.
        byte[] proposal_ = publicContext(input, state);
        try {
            JSONObject offer = new JSONObject()
                    .put("coreDigest", input.core.digest)
                    .put("welcomeHash", hash(welcome))
                    .put("welcomeSize", welcome.length)
                    .put("groupContextHash", hex(proposal_))
                    .put("initialEpoch", input.epoch);
            FreshReadinessCanonical.Binding binding =
                    FreshReadinessCanonical.freshProposalBinding(offer.toString(), input.core.digest,
                            input.members.length());
            return new JSONObject().put("version", 1).put("revision", 0)
                    .put("proposal", proposal.binding()).put("core", input.core.normalizedJson())
                    .put("phase", "CANDIDATE").put("native", b64(state))
                    .put("welcome", b64(welcome))
                    .put("prekey", prekeyId == null ? JSONObject.NULL : prekeyId)
                    .put("offer", offer).put("proposalDigest", binding.digest)
                    .put("freezeNonce", freeze.candidateCheckpoint(proposal).freezeNonce)
                    .put("ready", JSONObject.NULL).put("readyRevision", JSONObject.NULL)
                    .put("currentReferences", JSONObject.NULL);
        } finally {
            Arrays.fill(proposal_, (byte) 0);
        }
    }

    /**
     * Signs this device's readiness for a CANDIDATE record and stores it as READY. Called again on
     * a READY record, it returns the saved readiness if the rebuilt body is unchanged. Each return
     * is a copy, so the caller cannot change the saved record.
     */
    JSONObject ready(FreshCutoverStore.Proposal proposal, String coreJson,
                     FreshCurrentReferences current) {
        Objects.requireNonNull(current);
        return readyTx(proposal, db -> {
            Input input = new Input(proposal, coreJson);
            // Readiness needs a completed inventory: the freeze phase must be exactly INVENTORIED.
            FreshCutoverStore.Status inventory = freeze.verifyInventory(proposal);
            if (!inventory.phase.equals("INVENTORIED")) {
                throw bad("fresh_inventory_incomplete");
            }
            JSONObject saved = load(db, proposal);
            if (saved == null) throw bad("fresh_candidate_missing");
            checkSaved(db, proposal, input, saved);
            // The freeze store must still hold this candidate's offer digest.
            freeze.requireCandidateOffer(proposal, saved.getString("proposalDigest"));
            String proposalDigest = saved.getString("proposalDigest");
            long inventoryRevision = inventory.revision;
            // The current references must be valid for this proposal, core, digest and inventory
            // revision before signing. They are checked again before returning or storing.
            current.requireCurrent(proposal, input.core, account, db, proposalDigest,
                    inventoryRevision);
            // When the references report they are still preparing, a record that already has a
            // readiness is refused.
            if (current.preparing() && !saved.isNull("ready")) {
                throw bad("fresh_ready_requires_server_offer");
            }
            // retainObservedFloor returns an updated status. Its freeze nonce must still equal the
            // one saved at candidate creation, otherwise the inventory was redone after this
            // candidate was made.
            inventory = freeze.retainObservedFloor(proposal, inventoryRevision,
                    current.globalFloor());
            if (!saved.getString("freezeNonce").equals(inventory.freezeNonce)) {
                throw bad("fresh_inventory_changed");
            }
            byte[] state = decode(saved.getString("native"), MAX_NATIVE);
            byte[] context = null;
            byte[][] out = null;
            try {
                // Recomputes the group context from the saved native state and requires it to
                // equal the offer's stored hash before signing over it.
                context = publicContext(input, state);
                JSONObject offer = saved.getJSONObject("offer");
                if (!hex(context).equals(offer.getString("groupContextHash"))) {
                    throw bad("fresh_group_context_changed");
                }
                // The unsigned body names the proposal digest, this account and device, its
                // identity key and the inventory nonce, digest and count. It is compared by its
                // toString with the saved body, so rebuilding it must give identical text.
                JSONObject unsigned = new JSONObject().put("version", 1)
                        .put("protocolVersion", 2)
                        .put("mode", "fresh-v2")
                        .put("claim", "retained-frozen-v1")
                        .put("proposalDigest", saved.getString("proposalDigest"))
                        .put("accountId", proposal.account).put("deviceId", proposal.device)
                        .put("identityKey", input.own(proposal.device).getString("key"))
                        .put("freezeNonce", inventory.freezeNonce)
                        .put("inventoryDigest", inventory.inventoryDigest)
                        .put("inventoryCount", inventory.inventoryCount);
                // Canonical readiness binding of the body, proposal digest, group context and core
                // members. Its binding bytes are what native code signs.
                FreshReadinessCanonical.Readiness expected =
                        FreshReadinessCanonical.freshReadinessBinding(unsigned.toString(),
                                saved.getString("proposalDigest"), hex(context),
                                input.core.members());
                if (!saved.isNull("ready")) {
                    JSONObject existing = saved.getJSONObject("ready");
                    // An existing readiness must have the same body text as the one just rebuilt.
                    // Any changed inventory or key yields fresh_ready_changed instead of a second
                    // signature.
                    if (!existing.getJSONObject("body").toString().equals(unsigned.toString())) {
                        throw bad("fresh_ready_changed");
                    }
                    current.requireCurrent(proposal, input.core, account, db,
                            saved.getString("proposalDigest"), inventoryRevision);
                    return new JSONObject(existing.toString());
                }
                // Native operation 29 takes the policy, the readiness binding, the device id and
                // the decoded identity key. The result is accepted only as two outputs: the state
                // returned unchanged, and a 64-byte value used as the signature.
                out = NativeMls.step(state, 29,
                        new byte[][]{input.policy(), expected.binding(),
                                bytes(proposal.device),
                                Base64.getUrlDecoder().decode(input.own(proposal.device)
                                        .getString("key"))});
                if (out.length != 2 || !Arrays.equals(out[0], state) || out[1].length != 64) {
                    throw bad("fresh_readiness_native_changed");
                }
                // The signature is stored as unpadded URL-safe base64. captureRequest later
                // requires exactly this encoding.
                JSONObject ready = new JSONObject().put("body", unsigned).put("signature",
                        Base64.getUrlEncoder().withoutPadding().encodeToString(out[1]));
                // The references and inventory are checked again after the native call, so nothing
                // moved while signing. The inventory revision and digest must equal the values
                // read at the start.
                current.requireCurrent(proposal, input.core, account, db,
                        saved.getString("proposalDigest"), inventoryRevision);
                FreshCutoverStore.Status after = freeze.verifyInventory(proposal);
                if (after.revision != inventory.revision
                        || !after.inventoryDigest.equals(inventory.inventoryDigest)) {
                    throw bad("fresh_inventory_changed");
                }
                // readyRevision records the inventory revision that was signed over. Readers
                // accept the READY record only while the inventory is still at that revision.
                saved.put("phase", "READY").put("ready", ready)
                        .put("readyRevision", inventory.revision)
                        .put("currentReferences", current.commitment());
                // write bumps the revision and reseals under the new revision's purpose, keeping
                // the same prekey column.
                write(db, proposal, saved, saved.isNull("prekey")
                        ? null : saved.getString("prekey"), false);
                return new JSONObject(ready.toString());
            } finally {
                if (state != null) Arrays.fill(state, (byte) 0);
                if (context != null) Arrays.fill(context, (byte) 0);
                wipe(out);
            }
        });
    }

    /**
     * Requires a verified READY record and never returns null.
     */
    SavedReady savedReady(FreshCutoverStore.Proposal proposal, String coreJson) {
        return readReady(proposal, coreJson, false);
    }

    /**
     * Also accepts a CANDIDATE record with no readiness yet, and returns null in that case.
     */
    SavedReady retainedReady(FreshCutoverStore.Proposal proposal, String coreJson) {
        return readReady(proposal, coreJson, true);
    }

    /**
     * Loads and re-verifies a saved readiness: phase and inventory revision, the install request's
     * readiness digest, the identity key and the readiness signature, all inside tx.
     */
    private SavedReady readReady(FreshCutoverStore.Proposal proposal, String coreJson,
                                 boolean candidateAllowed) {
        return tx(proposal, db -> {
            Input input = new Input(proposal, coreJson);
            FreshCutoverStore.Status inventory = freeze.verifyInventory(proposal);
            JSONObject saved = load(db, proposal);
            if (saved == null) throw bad("fresh_candidate_missing");
            // The candidate branch requires a completed inventory and all three ready fields still
            // null, then checks the record and offer. Returning null tells the caller no readiness
            // exists yet.
            if (candidateAllowed && saved.getString("phase").equals("CANDIDATE")) {
                if (!inventory.phase.equals("INVENTORIED") || !saved.isNull("ready")
                        || !saved.isNull("readyRevision")
                        || !saved.isNull("currentReferences")) {
                    throw bad("fresh_saved_ready_required");
                }
                checkSaved(db, proposal, input, saved);
                freeze.requireCandidateOffer(proposal, saved.getString("proposalDigest"));
                return null;
            }
            // A usable readiness needs the INVENTORIED phase, a READY record and a readyRevision
            // equal to the current inventory revision. Any inventory change after signing makes
            // the saved readiness stale.
            if (!inventory.phase.equals("INVENTORIED")
                    || !saved.getString("phase").equals("READY")
                    || saved.isNull("ready") || saved.isNull("readyRevision")
                    || saved.getLong("readyRevision") != inventory.revision) {
                throw bad("fresh_saved_ready_required");
            }
            // The return value is discarded, so only an exception from FreshCutoverStore.digest on
            // currentReferences matters here.
            FreshCutoverStore.digest(saved.getString("currentReferences"));
            checkSaved(db, proposal, input, saved);
            freeze.requireCandidateOffer(proposal, saved.getString("proposalDigest"));
            byte[] document = account.read(db, "document");
            byte[] primary = account.read(db, "primary-key");
            try {
                // The install request rebuilt from the account document must carry a readiness
                // digest equal to the hash of the saved ready JSON text.
                FreshInstallRequest request = account.freshInstallRequest(document,
                        proposal.account, input.value.getString("server"), proposal.conversation);
                JSONObject ready = saved.getJSONObject("ready");
                if (!request.readinessDigest().equals(hash(bytes(ready.toString())))) {
                    throw bad("fresh_saved_ready_changed");
                }
                checkIdentity(input, proposal, primary);
                String proposalDigest = saved.getString("proposalDigest");
                String groupContext = saved.getJSONObject("offer")
                        .getString("groupContextHash");
                // Rebuilds the canonical binding from the saved body, digest and group context,
                // which is the same input ready signed.
                FreshReadinessCanonical.Readiness readiness =
                        FreshReadinessCanonical.freshReadinessBinding(
                                ready.getJSONObject("body").toString(), proposalDigest,
                                groupContext, input.core.members());
                byte[] context = new byte[32];
                byte[] signature = null;
                try {
                    // The stored group context hash is hex; verification needs the raw bytes.
                    for (int index = 0; index < context.length; index++) {
                        // Two hex characters become one byte. For example "0a" becomes 10 and "ff"
                        // becomes -1 as a Java byte, and 64 characters fill all 32 bytes.
                        context[index] = (byte) Integer.parseInt(
                                groupContext.substring(index * 2, index * 2 + 2), 16);
                    }
                    signature = Base64.getUrlDecoder().decode(ready.getString("signature"));
                    // Verifies the stored signature over the binding and context against the
                    // primary key from this account's document.
                    account.verifyFreshReadiness(document, readiness.binding(), context, primary,
                            signature);
                    return new SavedReady(saved, inventory);
                } finally {
                    Arrays.fill(context, (byte) 0);
                    if (signature != null) Arrays.fill(signature, (byte) 0);
                }
            } finally {
                Arrays.fill(document, (byte) 0);
                Arrays.fill(primary, (byte) 0);
            }
        });
    }

    /**
     * Adopts a server certificate for a READY candidate. It records the terminal outcome with the
     * freeze store, installs the native state as the initial epoch and stores an INSTALLED record.
     * Calling it on an already INSTALLED record re-verifies and returns the same result.
     */
    Installed install(FreshCutoverStore.Proposal proposal, String coreJson,
                      FreshCertificateCanonical.Parsed certificate,
                      EpochDeviceMessages epochs, EpochDeviceMessages.Grant grant,
                      String readinessDigest) {
        Objects.requireNonNull(certificate);
        Objects.requireNonNull(epochs);
        Objects.requireNonNull(grant);
        // The readiness digest is checked before any work starts, and the certificate's canonical
        // JSON is limited to 131,072 bytes.
        FreshCutoverStore.digest(readinessDigest);
        if (!epochs.belongsTo(account)) throw bad("fresh_account_changed");
        byte[] canonical = bytes(certificate.normalizedJson());
        try {
            if (canonical.length > 131072) {
                throw bad("fresh_certificate_size");
            }
            return account.transaction(db -> {
                // Uses the installation checkpoint instead of tx's candidate checkpoint, and runs
                // the two pre-scans by hand. The status it returns drives the phase and revision
                // checks below.
                FreshCutoverStore.Status inventory = freeze.installationCheckpoint(proposal);
                usage(db);
                verifyClaims(db);
                Input input = new Input(proposal, coreJson);
                JSONObject value = new JSONObject(certificate.normalizedJson());
                checkInstallAuthority(proposal, input, certificate, value, grant);
                JSONObject saved = load(db, proposal);
                if (saved == null) throw bad("fresh_candidate_missing");
                // The caller's readiness digest must hash the saved ready JSON on both the fresh
                // and the repeat path.
                if (saved.isNull("ready") || !readinessDigest.equals(
                        hash(bytes(saved.getJSONObject("ready").toString())))) {
                    throw bad("fresh_ordinary_readiness_changed");
                }
                // An INSTALLED record skips the READY checks and goes straight to verifyInstalled.
                if (saved.getString("phase").equals("INSTALLED")) {
                    return verifyInstalled(db, proposal, input, certificate, value, canonical,
                            saved, epochs, grant);
                }
                if (!inventory.phase.equals("INVENTORIED")
                        || !saved.getString("phase").equals("READY")
                        || saved.isNull("ready") || saved.isNull("readyRevision")
                        || saved.getLong("readyRevision") != inventory.revision) {
                    throw bad("fresh_install_ready_changed");
                }
                checkSaved(db, proposal, input, saved);
                // The freeze store must hold the certificate's proposal digest as this candidate's
                // offer.
                freeze.requireCandidateOffer(proposal, certificate.proposalDigest);
                checkOwnReady(input, proposal, certificate, value, saved, inventory);
                // The saved digest and a fresh binding of the saved offer must both equal the
                // certificate's proposal digest.
                if (!saved.getString("proposalDigest").equals(certificate.proposalDigest)
                        || !FreshReadinessCanonical.freshProposalBinding(
                        saved.getJSONObject("offer").toString(), input.core.digest,
                        input.members.length()).digest.equals(certificate.proposalDigest)) {
                    throw bad("fresh_install_offer_changed");
                }
                // Install requires an observed fresh floor of at least 1 for the account.
                if (account.observedFreshFloor(db) < 1) {
                    throw bad("fresh_floor_anchor_missing");
                }
                byte[] state = decode(saved.getString("native"), MAX_NATIVE);
                try {
                    // Both hashes are taken while the record is still READY. claim then hashes the
                    // native field, which equals candidateHash once the phase changes, so the
                    // claim row need not be rewritten.
                    String candidateHash = hash(state);
                    String claimDigest = hash(bytes(claim(proposal, saved).toString()));
                    // Order matters here: the epoch checkpoint is installed, then the ADOPTED
                    // terminal is observed, then the floor is promoted. Only after that is the
                    // record marked INSTALLED.
                    String initialState = epochs.installFreshCheckpoint(grant, state,
                            certificate.initialEpoch);
                    freeze.observeTerminal(proposal, inventory.revision, "ADOPTED", canonical);
                    freeze.promoteInstalledFloor(proposal);
                    JSONObject installed = new JSONObject().put("version", 1)
                            .put("certificateDigest", certificate.digest)
                            .put("initialStateDigest", initialState)
                            .put("candidateHash", candidateHash)
                            .put("claimDigest", claimDigest)
                            .put("groupContextHash", certificate.groupContextHash);
                    // native and welcome become JSON null, so later phase checks can tell an
                    // installed record from a live candidate.
                    saved.put("phase", "INSTALLED").put("candidateHash", candidateHash)
                            .put("installed", installed).put("certificate", value)
                            .put("native", JSONObject.NULL).put("welcome", JSONObject.NULL);
                    write(db, proposal, saved, saved.isNull("prekey")
                            ? null : saved.getString("prekey"), false);
                    // The scans run again after the write and before verifyInstalled reads the
                    // record back.
                    usage(db);
                    verifyClaims(db);
                    return verifyInstalled(db, proposal, input, certificate, value, canonical,
                            saved, epochs, grant);
                } finally {
                    Arrays.fill(state, (byte) 0);
                }
            });
        } finally {
            Arrays.fill(canonical, (byte) 0);
        }
    }

    /**
     * Every field of the grant's policy must agree with the core and the certificate: target,
     * conversation, self device, member binding, leader, route generation, deadline and initial
     * epoch. Core version 2 must coincide with selfChat and version 3 with groupChat.
     */
    private void checkInstallAuthority(FreshCutoverStore.Proposal proposal, Input input,
                                       FreshCertificateCanonical.Parsed certificate,
                                       JSONObject exactCertificate,
                                       EpochDeviceMessages.Grant grant) throws Exception {
        if (!certificate.core.digest.equals(input.core.digest)
                || !Arrays.equals(certificate.core.canonical(), input.core.canonical())
                || !proposal.target.equals(grant.policy.contextId)
                || !proposal.conversation.equals(grant.policy.conversationId)
                || !proposal.device.equals(grant.policy.selfId)
                || !input.value.getString("memberBinding").equals(grant.memberBinding)
                || !input.target.getString("leaderDeviceId").equals(grant.policy.leader)
                || !exactCertificate.getString("routeGeneration").equals(grant.generation)
                || input.value.getLong("channelExpiresAt") != grant.deadline
                || certificate.initialEpoch != input.epoch
                || grant.policy.selfChat != (input.target.getInt("version") == 2)
                || grant.policy.groupChat != (input.target.getInt("version") == 3)
                || grant.policy.members.size() != input.members.length()) {
            throw bad("fresh_install_authority_changed");
        }
        // Members are compared position by position. A member with a null expiresAt matches only a
        // grant member whose expiresAt is also null.
        for (int index = 0; index < input.members.length(); index++) {
            JSONObject expected = input.members.getJSONObject(index);
            PrimaryDeviceMessages.Member actual = grant.policy.members.get(index);
            if (!expected.getString("id").equals(actual.id)
                    || !expected.getString("accountId").equals(actual.accountId)
                    || !expected.getString("key").equals(actual.key)
                    || !Objects.equals(expected.isNull("expiresAt") ? null
                    : expected.getLong("expiresAt"), actual.expiresAt)) {
                throw bad("fresh_install_members_changed");
            }
        }
    }

    /**
     * Finds this device's readiness in the certificate (the last match if it is repeated). Its
     * canonical binding and signature must equal the saved readiness, and the inventory nonce,
     * digest and count must match the saved body.
     */
    private void checkOwnReady(Input input, FreshCutoverStore.Proposal proposal,
                               FreshCertificateCanonical.Parsed certificate,
                               JSONObject value, JSONObject saved,
                               FreshCutoverStore.Status inventory) throws Exception {
        JSONArray ready = value.getJSONArray("readiness");
        JSONObject own = null;
        for (int index = 0; index < ready.length(); index++) {
            JSONObject item = ready.getJSONObject(index);
            if (item.getJSONObject("body").getString("deviceId").equals(proposal.device)) {
                own = item;
            }
        }
        if (own == null || saved.isNull("ready")) throw bad("fresh_install_ready_missing");
        JSONObject current = saved.getJSONObject("ready");
        FreshReadinessCanonical.Readiness first =
                FreshReadinessCanonical.freshReadinessBinding(own.getJSONObject("body").toString(),
                        certificate.proposalDigest, certificate.groupContextHash,
                        input.core.members());
        FreshReadinessCanonical.Readiness second =
                FreshReadinessCanonical.freshReadinessBinding(
                        current.getJSONObject("body").toString(), certificate.proposalDigest,
                        certificate.groupContextHash, input.core.members());
        JSONObject saveBody = current.getJSONObject("body");
        // Both bindings use the certificate's proposal digest and group context, so equal
        // canonical bytes mean equal readiness bodies under the certified group.
        if (!MessageDigest.isEqual(first.canonical(), second.canonical())
                || !own.getString("signature").equals(current.getString("signature"))
                || !inventory.freezeNonce.equals(saved.getString("freezeNonce"))
                || !inventory.freezeNonce.equals(saveBody.getString("freezeNonce"))
                || !inventory.inventoryDigest.equals(saveBody.getString("inventoryDigest"))
                || inventory.inventoryCount != saveBody.getInt("inventoryCount")) {
            throw bad("fresh_install_ready_changed");
        }
    }

    /**
     * Checks an INSTALLED record in full: phase and nulled fields, core and proposal binding, the
     * installed terminal, own readiness, the six-key installed block, certificate digests, the
     * offer digest and the claim. receiptDigest is the hash of the installed block's JSON.
     */
    private Installed verifyInstalled(SQLiteDatabase db, FreshCutoverStore.Proposal proposal,
                                      Input input, FreshCertificateCanonical.Parsed parsed,
                                      JSONObject value, byte[] canonical, JSONObject saved,
                                      EpochDeviceMessages epochs,
                                      EpochDeviceMessages.Grant grant) throws Exception {
        if (!saved.getString("phase").equals("INSTALLED") || !saved.isNull("native")
                || !saved.isNull("welcome") || !saved.getString("core").equals(input.core.normalizedJson())
                || !saved.getJSONArray("proposal").toString().equals(proposal.binding().toString())) {
            throw bad("fresh_install_changed");
        }
        // requireInstalledTerminal returns the inventory status that checkOwnReady compares
        // against.
        FreshCutoverStore.Status inventory = freeze.requireInstalledTerminal(proposal, canonical);
        checkOwnReady(input, proposal, parsed, value, saved, inventory);
        JSONObject installed = saved.getJSONObject("installed");
        FreshCutoverStore.digest(installed.getString("initialStateDigest"));
        FreshCutoverStore.digest(saved.getString("candidateHash"));
        // installed must have exactly the six keys written by install, and the stored certificate
        // must reparse to the same digest.
        if (installed.length() != 6 || installed.getInt("version") != 1
                || !parsed.digest.equals(installed.getString("certificateDigest"))
                || !saved.getString("candidateHash").equals(
                        installed.getString("candidateHash"))
                || !parsed.groupContextHash.equals(installed.getString("groupContextHash"))
                || !FreshCertificateCanonical.parse(saved.getJSONObject("certificate")
                        .toString()).digest.equals(parsed.digest)
                || !saved.getString("proposalDigest").equals(parsed.proposalDigest)
                || !FreshReadinessCanonical.freshProposalBinding(
                        saved.getJSONObject("offer").toString(), input.core.digest,
                        input.members.length()).digest.equals(parsed.proposalDigest)) {
            throw bad("fresh_install_changed");
        }
        // checkClaim recomputes the claim from the INSTALLED record. Because claim reads
        // candidateHash in this phase, it equals the digest install stored.
        if (!checkClaim(db, proposal, saved).equals(installed.getString("claimDigest"))) {
            throw bad("fresh_candidate_changed");
        }
        JSONObject epochStatus = epochs.status(grant);
        usage(db);
        verifyClaims(db);
        return new Installed(parsed.digest, hash(bytes(installed.toString())),
                saved.getLong("revision"), inventory, epochStatus);
    }

    /**
     * Re-verifies an already INSTALLED record without taking a freeze checkpoint or running the
     * pre-scans. verifyInstalled still runs the quota and claim scans at its end.
     */
    Installed installedForHandoff(FreshCutoverStore.Proposal proposal, String coreJson,
                                  FreshCertificateCanonical.Parsed certificate,
                                  EpochDeviceMessages epochs, EpochDeviceMessages.Grant grant,
                                  String readinessDigest) {
        if (!epochs.belongsTo(account)) throw bad("fresh_account_changed");
        byte[] canonical = bytes(certificate.normalizedJson());
        try {
            return account.transaction(db -> {
                Input input = new Input(proposal, coreJson);
                JSONObject value = new JSONObject(certificate.normalizedJson());
                checkInstallAuthority(proposal, input, certificate, value, grant);
                JSONObject saved = load(db, proposal);
                if (saved == null || !saved.getString("phase").equals("INSTALLED")) {
                    throw bad("fresh_old_installed_required");
                }
                if (saved.isNull("ready") || !readinessDigest.equals(
                        hash(bytes(saved.getJSONObject("ready").toString())))) {
                    throw bad("fresh_ordinary_readiness_changed");
                }
                return verifyInstalled(db, proposal, input, certificate, value, canonical,
                        saved, epochs, grant);
            });
        } finally {
            Arrays.fill(canonical, (byte) 0);
        }
    }

    /**
     * Builds an install request inside a transaction the caller owns. It checks the record against
     * the receipt and inventory, and adds the certificate when the record is INSTALLED.
     */
    FreshInstallRequest captureRequest(SQLiteDatabase db,
                                       FreshCutoverStore.Proposal proposal,
                                       JSONObject receipt, FreshCutoverStore.Status inventory,
                                       String pairKey, byte[] document) throws Exception {
        usage(db);
        verifyClaims(db);
        JSONObject saved = load(db, proposal);
        if (saved == null) throw bad("fresh_candidate_missing");
        Input input = new Input(proposal, saved.getString("core"));
        String phase = saved.getString("phase");
        // Java's && binds tighter than ||. This throws when the server key differs, or when the
        // state is neither READY with INVENTORIED nor INSTALLED with ADOPTED_OBSERVED.
        if (!input.value.getString("server").equals(pairKey)
                || (!phase.equals("READY") || !inventory.phase.equals("INVENTORIED"))
                        && (!phase.equals("INSTALLED")
                        || !inventory.phase.equals("ADOPTED_OBSERVED"))) {
            throw bad("fresh_install_phase_changed");
        }
        // Both ready fields must be set, and a READY record must still be at the inventory
        // revision it signed. INSTALLED records skip the revision match.
        if (saved.isNull("ready") || saved.isNull("readyRevision")
                || phase.equals("READY")
                        && saved.getLong("readyRevision") != inventory.revision) {
            throw bad("fresh_install_ready_changed");
        }
        String proposalDigest = FreshCutoverStore.digest(saved.getString("proposalDigest"));
        if (!proposalDigest.equals(receipt.getString("finalDigest"))
                || !FreshReadinessCanonical.freshProposalBinding(
                        saved.getJSONObject("offer").toString(), input.core.digest,
                        input.members.length()).digest.equals(proposalDigest)) {
            throw bad("fresh_install_offer_changed");
        }
        // Uses readClaim without freeze.requireCandidate. The claim digest must instead equal the
        // receipt's candidate.
        String claim = readClaim(db, proposal, saved);
        if (!claim.equals(receipt.getString("candidate"))) {
            throw bad("fresh_candidate_recovery_required");
        }
        JSONObject ready = saved.getJSONObject("ready");
        JSONObject body = ready.getJSONObject("body");
        // The result is discarded. The call parses the saved body against the digest, context and
        // members, and fails if they are inconsistent.
        FreshReadinessCanonical.freshReadinessBinding(body.toString(), proposalDigest,
                saved.getJSONObject("offer").getString("groupContextHash"), input.core.members());
        byte[] signature = Base64.getUrlDecoder().decode(ready.getString("signature"));
        byte[] primary = account.read(db, "primary-key");
        try {
            // ready must hold exactly body and signature. The signature must be 64 bytes in
            // unpadded URL-safe form, the body's identity key must encode the stored primary key,
            // and the inventory fields must match.
            if (ready.length() != 2 || signature.length != 64
                    || !Base64.getUrlEncoder().withoutPadding().encodeToString(signature)
                            .equals(ready.getString("signature"))
                    || !proposal.account.equals(body.getString("accountId"))
                    || !proposal.device.equals(body.getString("deviceId"))
                    || !Base64.getUrlEncoder().withoutPadding().encodeToString(primary)
                            .equals(body.getString("identityKey"))
                    || !inventory.freezeNonce.equals(saved.getString("freezeNonce"))
                    || !inventory.freezeNonce.equals(body.getString("freezeNonce"))
                    || !inventory.inventoryDigest.equals(body.getString("inventoryDigest"))
                    || inventory.inventoryCount != body.getInt("inventoryCount")) {
                throw bad("fresh_install_ready_changed");
            }
        } finally {
            Arrays.fill(signature, (byte) 0);
            Arrays.fill(primary, (byte) 0);
        }
        String certificate = null;
        if (phase.equals("INSTALLED")) {
            // An INSTALLED record must already have native and welcome cleared.
            if (!saved.isNull("native") || !saved.isNull("welcome")) {
                throw bad("fresh_install_changed");
            }
            FreshCertificateCanonical.Parsed parsed =
                    FreshCertificateCanonical.parse(saved.getJSONObject("certificate").toString());
            JSONObject installed = saved.getJSONObject("installed");
            JSONObject terminal = receipt.getJSONObject("terminal");
            byte[] raw = bytes(parsed.normalizedJson());
            try {
                // The receipt's terminal digest and proof must be the hash and the
                // FreshCutoverStore base64 of the certificate's normalized bytes.
                if (!parsed.digest.equals(installed.getString("certificateDigest"))
                        || !claim.equals(installed.getString("claimDigest"))
                        || !proposalDigest.equals(parsed.proposalDigest)
                        || !hash(raw).equals(terminal.getString("digest"))
                        || !FreshCutoverStore.b64(raw).equals(terminal.getString("proof"))) {
                    throw bad("fresh_terminal_changed");
                }
            } finally {
                Arrays.fill(raw, (byte) 0);
            }
            certificate = parsed.normalizedJson();
        }
        return new FreshInstallRequest(proposal, pairKey, proposalDigest, hash(bytes(
                ready.toString())), claim, inventory, document, certificate);
    }

    /**
     * Returns the saved offer after the full checkSaved, which accepts only CANDIDATE or READY
     * records.
     */
    Offer existing(FreshCutoverStore.Proposal proposal, String coreJson) {
        return tx(proposal, db -> {
            Input input = new Input(proposal, coreJson);
            JSONObject saved = load(db, proposal);
            if (saved == null) throw bad("fresh_candidate_missing");
            checkSaved(db, proposal, input, saved);
            return new Offer(saved);
        });
    }

    /**
     * Refuses when the freeze store has a candidate, or when a claim already holds the proposal id
     * or the target.
     */
    private void requireNew(SQLiteDatabase db, FreshCutoverStore.Proposal proposal) throws Exception {
        freeze.requireNoCandidate(proposal);
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM fresh_candidate_claims WHERE "
                        + "proposal=? OR target=? LIMIT 1",
                new String[]{proposal.id, proposal.target})) {
            if (cursor.moveToFirst()) throw bad("fresh_candidate_recovery_required");
        }
    }

    /**
     * Canonical claim content. For CANDIDATE and READY it hashes the decoded native state, and for
     * INSTALLED it uses the stored candidateHash, which is the same hash.
     */
    private static JSONObject claim(FreshCutoverStore.Proposal proposal, JSONObject saved)
            throws Exception {
        return new JSONObject().put("version", 1).put("proposal", proposal.binding())
                .put("target", proposal.target).put("prekey", saved.get("prekey"))
                .put("proposalDigest", saved.getString("proposalDigest"))
                .put("offer", saved.getJSONObject("offer"))
                .put("nativeHash", saved.getString("phase").equals("INSTALLED")
                        ? FreshCutoverStore.digest(saved.getString("candidateHash"))
                        : nativeHash(saved.getString("native")))
                .put("freezeNonce", saved.getString("freezeNonce"));
    }

    /**
     * Hashes decoded native state and zeroes the decoded copy afterwards.
     */
    private static String nativeHash(String encoded) {
        byte[] state = decode(encoded, MAX_NATIVE);
        try {
            return hash(state);
        } finally {
            Arrays.fill(state, (byte) 0);
        }
    }

    /**
     * Claim plaintext is limited to 4,096 bytes. The claim row is inserted, then the candidate row
     * at revision 0, then the claim hash is recorded with the freeze store. Claim quotas are
     * checked before and after.
     */
    private void insertCandidate(SQLiteDatabase db, FreshCutoverStore.Proposal proposal,
                                 JSONObject value, String prekeyId) throws Exception {
        byte[] claim = bytes(claim(proposal, value).toString());
        try {
            if (claim.length > 4096) {
                throw bad("fresh_candidate_claim_size");
            }
            claimUsage(db);
            ContentValues values = new ContentValues();
            values.put("proposal", proposal.id);
            values.put("target", proposal.target);
            if (prekeyId == null) values.putNull("prekey");
            else values.put("prekey", prekeyId);
            values.put("size", claim.length);
            values.put("value", protector.seal(
                    "fresh:candidate-claim:" + proposal.id, claim));
            db.insertOrThrow("fresh_candidate_claims", null, values);
            write(db, proposal, value, prekeyId, true);
            freeze.recordCandidate(proposal, hash(claim));
            claimUsage(db);
        } finally {
            Arrays.fill(claim, (byte) 0);
        }
    }

    /**
     * Checks that the phase is CANDIDATE or READY and that the claim is present, then re-derives
     * the group context from native state and checks the welcome hash and size. The offer's
     * binding must still give the saved proposal digest.
     */
    private void checkSaved(SQLiteDatabase db, FreshCutoverStore.Proposal proposal,
                            Input input, JSONObject saved) throws Exception {
        checkInput(proposal, input, saved);
        checkClaim(db, proposal, saved);
        byte[] state = decode(saved.getString("native"), MAX_NATIVE);
        byte[] welcome = decode(saved.getString("welcome"), 262144);
        byte[] context = null;
        try {
            context = publicContext(input, state);
            JSONObject offer = saved.getJSONObject("offer");
            if (!hex(context).equals(offer.getString("groupContextHash"))
                    || !hash(welcome).equals(offer.getString("welcomeHash"))
                    || welcome.length != offer.getInt("welcomeSize")) {
                throw bad("fresh_candidate_changed");
            }
            if (!FreshReadinessCanonical.freshProposalBinding(offer.toString(),
                    input.core.digest, input.members.length()).digest.equals(
                    saved.getString("proposalDigest"))) {
                throw bad("fresh_candidate_changed");
            }
        } finally {
            Arrays.fill(state, (byte) 0);
            Arrays.fill(welcome, (byte) 0);
            if (context != null) Arrays.fill(context, (byte) 0);
        }
    }

    /**
     * Reads and matches the claim row, then requires the freeze store to have recorded that same
     * claim hash.
     */
    private String checkClaim(SQLiteDatabase db, FreshCutoverStore.Proposal proposal,
                              JSONObject saved) throws Exception {
        String digest = readClaim(db, proposal, saved);
        freeze.requireCandidate(proposal, digest);
        return digest;
    }

    /**
     * Rebuilds the expected claim from the saved record and requires the sealed row to match it
     * byte for byte, with the same target, prekey and size. It returns the claim's hash.
     */
    private String readClaim(SQLiteDatabase db, FreshCutoverStore.Proposal proposal,
                             JSONObject saved) throws Exception {
        byte[] expected = bytes(claim(proposal, saved).toString());
        try (Cursor cursor = db.rawQuery("SELECT target,prekey,size,value FROM "
                + "fresh_candidate_claims WHERE proposal=?", new String[]{proposal.id})) {
            if (!cursor.moveToFirst()
                    || !proposal.target.equals(cursor.getString(0))
                    || !Objects.equals(cursor.isNull(1) ? null : cursor.getString(1),
                    saved.isNull("prekey") ? null : saved.getString("prekey"))) {
                throw bad("fresh_candidate_recovery_required");
            }
            byte[] claim = protector.open("fresh:candidate-claim:" + proposal.id,
                    cursor.getBlob(3));
            try {
                if (claim.length != cursor.getLong(2) || !MessageDigest.isEqual(claim, expected)) {
                    throw bad("fresh_candidate_changed");
                }
                return hash(claim);
            } finally {
                Arrays.fill(claim, (byte) 0);
            }
        } finally {
            Arrays.fill(expected, (byte) 0);
        }
    }

    /**
     * Opens every claim row. Each claim's proposal binding must have 9 elements, with element 1
     * equal to the row's proposal and element 2 to its target. The prekey must match the column.
     */
    private void verifyClaims(SQLiteDatabase db) throws Exception {
        claimUsage(db);
        try (Cursor cursor = db.rawQuery("SELECT proposal,target,prekey,size,value FROM "
                + "fresh_candidate_claims", null)) {
            while (cursor.moveToNext()) {
                byte[] value = protector.open("fresh:candidate-claim:" + cursor.getString(0),
                        cursor.getBlob(4));
                try {
                    JSONObject claim = new JSONObject(new String(value, StandardCharsets.UTF_8));
                    JSONArray binding = claim.getJSONArray("proposal");
                    if (value.length != cursor.getLong(3) || binding.length() != 9
                            || !binding.getString(1).equals(cursor.getString(0))
                            || !binding.getString(2).equals(cursor.getString(1))
                            || !claim.getString("target").equals(cursor.getString(1))
                            || !Objects.equals(cursor.isNull(2) ? null : cursor.getString(2),
                            claim.isNull("prekey") ? null : claim.getString("prekey"))) {
                        throw bad("fresh_candidate_claim_corrupt");
                    }
                } finally {
                    Arrays.fill(value, (byte) 0);
                }
            }
        }
    }

    /**
     * Checks each claim row's types, a size of 1 to 4,096, a value exactly 29 bytes longer than
     * size that starts with byte 01, and caps of 4,096 rows and 16,777,216 total bytes. addExact
     * turns overflow into an exception.
     */
    private static void claimUsage(SQLiteDatabase db) {
        long rows = 0L;
        long bytes = 0L;
        try (Cursor cursor = db.rawQuery("SELECT typeof(size),size,typeof(value),length(value)"
                + ",hex(substr(value,1,1)) FROM fresh_candidate_claims", null)) {
            while (cursor.moveToNext()) {
                long size = cursor.getLong(1);
                if (!"integer".equals(cursor.getString(0)) || size < 1
                        || size > 4096L || !"blob".equals(cursor.getString(2))
                        || cursor.getLong(3) != size + 29
                        || !"01".equals(cursor.getString(4))) {
                    throw bad("fresh_candidate_claim_corrupt");
                }
                rows = Math.addExact(rows, 1L);
                bytes = Math.addExact(bytes, size);
                if (rows > 4096L || bytes > 16777216L) {
                    throw bad("fresh_candidate_claim_quota");
                }
            }
        }
    }

    /**
     * Native operation 31 takes the state and the policy. It must return the state unchanged plus
     * 32 bytes, and a clone of those bytes is returned after both outputs are wiped.
     */
    private byte[] publicContext(Input input, byte[] state) throws Exception {
        byte[][] out = NativeMls.step(state, 31,
                new byte[][]{input.policy()});
        try {
            if (out.length != 2 || !Arrays.equals(out[0], state) || out[1].length != 32) {
                throw bad("fresh_candidate_native_changed");
            }
            return out[1].clone();
        } finally {
            wipe(out);
        }
    }

    /**
     * The given key must equal the decoded identity key listed for this device in the core.
     */
    private void checkIdentity(Input input, FreshCutoverStore.Proposal proposal, byte[] key)
            throws Exception {
        if (!Arrays.equals(key, Base64.getUrlDecoder().decode(input.own(proposal.device)
                .getString("key")))) {
            throw bad("fresh_candidate_owner_changed");
        }
    }

    /**
     * Saved proposal binding and core must equal the current ones, and only CANDIDATE or READY
     * phases pass.
     */
    private static void checkInput(FreshCutoverStore.Proposal proposal, Input input, JSONObject saved)
            throws Exception {
        if (!saved.getJSONArray("proposal").toString().equals(proposal.binding().toString())
                || !saved.getString("core").equals(input.core.normalizedJson())
                || !Arrays.asList("CANDIDATE", "READY").contains(saved.getString("phase"))) {
            throw bad("fresh_candidate_changed");
        }
    }

    /**
     * Returns null when there is no row. The purpose includes the revision column, so the blob
     * opens only at its own revision. Target, prekey, revision, UTF-8 size and proposal binding
     * must all match the columns.
     */
    private JSONObject load(SQLiteDatabase db, FreshCutoverStore.Proposal proposal) throws Exception {
        try (Cursor cursor = db.rawQuery("SELECT target,prekey,revision,size,value FROM "
                + "fresh_candidates WHERE proposal=?", new String[]{proposal.id})) {
            if (!cursor.moveToFirst()) return null;
            JSONObject value = open("fresh:candidate:" + proposal.id + ":" + cursor.getLong(2),
                    cursor.getBlob(4), MAX_ROW);
            if (!proposal.target.equals(cursor.getString(0))
                    || !Objects.equals(cursor.isNull(1) ? null : cursor.getString(1),
                    value.isNull("prekey") ? null : value.getString("prekey"))
                    || value.getLong("revision") != cursor.getLong(2)
                    || bytes(value.toString()).length != cursor.getLong(3)
                    || !value.getJSONArray("proposal").toString().equals(
                            proposal.binding().toString())) {
                throw bad("fresh_candidate_changed");
            }
            return value;
        }
    }

    /**
     * create writes revision 0. Otherwise revision n becomes n + 1, and the row is updated only
     * where revision is still n. For example, 3 becomes 4, the value is resealed under ":4", and a
     * concurrent change to 4 makes the update count 0 and throws.
     */
    private void write(SQLiteDatabase db, FreshCutoverStore.Proposal proposal, JSONObject value,
                       String prekeyId, boolean create) throws Exception {
        long current = value.getLong("revision");
        long next = create ? 0 : Math.addExact(current, 1);
        value.put("revision", next);
        byte[] raw = bytes(value.toString());
        try {
            if (raw.length < 1 || raw.length > MAX_ROW) throw bad("fresh_candidate_quota");
            long[] totals = usage(db);
            long oldSize = 0;
            if (!create) {
                try (Cursor cursor = db.rawQuery("SELECT size FROM fresh_candidates WHERE "
                        + "proposal=? AND revision=?", new String[]{proposal.id,
                        Long.toString(current)})) {
                    if (!cursor.moveToFirst()) throw bad("fresh_candidate_changed");
                    oldSize = cursor.getLong(0);
                }
            }
            // The byte quota replaces the row's old size with the new one. For example, a 60 MiB
            // total with a 2 MiB old row and a 7 MiB new row gives 65 MiB, which exceeds
            // MAX_BYTES.
            if (create && totals[0] >= MAX_ROWS
                    || Math.addExact(Math.subtractExact(totals[1], oldSize), raw.length)
                    > MAX_BYTES) {
                throw bad("fresh_candidate_quota");
            }
            ContentValues values = new ContentValues();
            values.put("proposal", proposal.id);
            values.put("target", proposal.target);
            if (prekeyId == null) values.putNull("prekey");
            else values.put("prekey", prekeyId);
            values.put("revision", next);
            values.put("size", raw.length);
            values.put("value", protector.seal(
                    "fresh:candidate:" + proposal.id + ":" + next, raw));
            if (create) {
                db.insertOrThrow("fresh_candidates", null, values);
            } else if (db.update("fresh_candidates", values,
                    "proposal=? AND revision=?", new String[]{proposal.id,
                            Long.toString(current)}) != 1) {
                throw bad("fresh_candidate_changed");
            }
            usage(db);
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    /**
     * Returns the row count and the summed sizes after checking each row. Revision must be between
     * 0 and 2^53 − 1, size between 1 and MAX_ROW, and the value must be size + 29 bytes long and
     * start with byte 01.
     */
    private static long[] usage(SQLiteDatabase db) {
        long rows = 0L;
        long bytes = 0L;
        try (Cursor cursor = db.rawQuery("SELECT typeof(revision),revision,typeof(size),size"
                + ",typeof(value),length(value),hex(substr(value,1,1)) FROM "
                + "fresh_candidates", null)) {
            while (cursor.moveToNext()) {
                if (!"integer".equals(cursor.getString(0)) || cursor.getLong(1) < 0
                        || cursor.getLong(1) >= 9_007_199_254_740_991L
                        || !"integer".equals(cursor.getString(2))
                        || cursor.getLong(3) < 1 || cursor.getLong(3) > MAX_ROW
                        || !"blob".equals(cursor.getString(4))
                        || cursor.getLong(5) != cursor.getLong(3) + 29
                        || !"01".equals(cursor.getString(6))) {
                    throw bad("fresh_candidate_corrupt");
                }
                rows = Math.addExact(rows, 1L);
                bytes = Math.addExact(bytes, cursor.getLong(3));
                if (rows > MAX_ROWS || bytes > MAX_BYTES) {
                    throw bad("fresh_candidate_quota");
                }
            }
        }
        return new long[]{rows, bytes};
    }

    /**
     * Opens a sealed blob, limits the plaintext length to 1..max, parses it as UTF-8 JSON and
     * zeroes the plaintext.
     */
    private JSONObject open(String purpose, byte[] envelope, int max) throws Exception {
        byte[] raw = protector.open(purpose, envelope);
        try {
            if (raw.length < 1 || raw.length > max) throw bad("fresh_candidate_size");
            return new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    /**
     * Re-encoding the decoded bytes must reproduce the input string exactly, so any non-canonical
     * base64 text is rejected, as are empty or oversized results.
     */
    private static byte[] decode(String value, int max) {
        byte[] out = Base64.getDecoder().decode(value);
        if (out.length < 1 || out.length > max || !b64(out).equals(value)) {
            throw bad("fresh_candidate_bytes");
        }
        return out;
    }

    /**
     * Rejects null, empty or oversized input and returns a clone the caller may wipe.
     */
    private static byte[] bounded(byte[] value, int max) {
        if (value == null || value.length < 1 || value.length > max) {
            throw bad("fresh_candidate_bytes");
        }
        return value.clone();
    }

    private static String b64(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Converts bytes to unsigned JSON numbers for native input. For example, byte -1 becomes 255.
     */
    private static JSONArray numbers(byte[] value) {
        JSONArray out = new JSONArray();
        for (byte item : value) out.put(item & 255);
        return out;
    }

    private static String hash(byte[] value) {
        return FreshCutoverStore.hash(value);
    }

    private static String hex(byte[] value) {
        return FreshCutoverStore.hex(value);
    }

    /**
     * Zeroes every non-null array. A null outer array is allowed because native calls may fail
     * before assigning it.
     */
    private static void wipe(byte[][] value) {
        if (value == null) return;
        for (byte[] item : value) if (item != null) Arrays.fill(item, (byte) 0);
    }

    /**
     * Returns rather than throws, so call sites write throw bad(...). The message is the error
     * code.
     */
    private static IllegalStateException bad(String code) {
        return new IllegalStateException(code);
    }

    private interface Work<T> {
        T run(SQLiteDatabase db) throws Exception;
    }

    /**
     * Immutable snapshot of a verified READY record. fingerprint hashes the whole saved JSON, and
     * requireSame compares it and the inventory revision with a later snapshot.
     */
    public static final class SavedReady {
        private final String readiness;
        final String readinessDigest;
        private final Offer offer;
        final long inventoryRevision;
        private final String fingerprint;

        private SavedReady(JSONObject saved, FreshCutoverStore.Status inventory) throws Exception {
            readiness = saved.getJSONObject("ready").toString();
            readinessDigest = hash(bytes(readiness));
            offer = new Offer(saved);
            inventoryRevision = inventory.revision;
            fingerprint = hash(bytes(saved.toString()));
        }

        JSONObject readiness() throws Exception {
            return new JSONObject(readiness);
        }

        JSONObject offer() throws Exception {
            return offer.json();
        }

        byte[] welcome() {
            return offer.welcome();
        }

        String proposalDigest() {
            return offer.digest;
        }

        void requireSame(SavedReady other) {
            if (other == null || inventoryRevision != other.inventoryRevision
                    || !fingerprint.equals(other.fingerprint)) {
                throw bad("fresh_saved_ready_changed");
            }
        }
    }

    /**
     * Saved offer JSON, welcome and proposal digest. welcome() hands out clones so the held bytes
     * stay unchanged.
     */
    public static final class Offer {
        private final String offer;
        private final byte[] welcome;
        final String digest;

        Offer(JSONObject saved) throws Exception {
            offer = saved.getJSONObject("offer").toString();
            welcome = decode(saved.getString("welcome"), 262144);
            digest = saved.getString("proposalDigest");
        }

        JSONObject json() throws Exception {
            return new JSONObject(offer);
        }

        byte[] welcome() {
            return welcome.clone();
        }
    }

    /**
     * Result of install or verification. The epoch status is kept as text and reparsed on each
     * read.
     */
    static final class Installed {
        final String certificateDigest;
        final String receiptDigest;
        final long candidateRevision;
        final FreshCutoverStore.Status inventory;
        private final String epoch;

        Installed(String certificateDigest, String receiptDigest, long candidateRevision,
                  FreshCutoverStore.Status inventory, JSONObject epoch) {
            this.certificateDigest = certificateDigest;
            this.receiptDigest = receiptDigest;
            this.candidateRevision = candidateRevision;
            this.inventory = inventory;
            this.epoch = epoch.toString();
        }

        JSONObject epochStatus() throws Exception {
            return new JSONObject(epoch);
        }
    }

    /**
     * Parses the core and checks it against the proposal: digest, canonical bytes, id,
     * conversation, target, counter and previous generation. It also requires this device to be a
     * primary member whose id equals the account id.
     */
    private static final class Input {
        final FreshReadinessCanonical.Core core;
        final JSONObject value;
        final JSONObject target;
        final JSONArray members;
        final JSONArray packages;
        final long epoch;

        Input(FreshCutoverStore.Proposal proposal, String json) throws Exception {
            core = FreshReadinessCanonical.freshCoreBinding(json);
            value = new JSONObject(core.normalizedJson());
            target = value.getJSONObject("target");
            members = value.getJSONArray("members");
            packages = value.getJSONArray("keyPackages");
            // A single-member group starts at epoch 0, any larger group at epoch 1.
            epoch = members.length() == 1 ? 0 : 1;
            if (!core.digest.equals(proposal.coreDigest)
                    || !Arrays.equals(core.canonical(), proposal.canonicalCore())
                    || !value.getString("proposalId").equals(proposal.id)
                    || !target.getString("conversationId").equals(proposal.conversation)
                    || !target.getString("contextId").equals(proposal.target)
                    || !value.getString("proposalCounter").equals(Long.toString(proposal.counter))
                    || !value.getString("previousRouteGeneration").equals(
                            Long.toString(proposal.previousGeneration))) {
                throw bad("fresh_candidate_core_changed");
            }
            JSONObject selected = null;
            for (int index = 0; index < members.length(); index++) {
                if (members.getJSONObject(index).getString("id").equals(proposal.device)) {
                    selected = members.getJSONObject(index);
                }
            }
            if (selected == null
                    || !selected.getString("accountId").equals(proposal.account)
                    || !selected.getString("kind").equals("primary")
                    || !proposal.account.equals(proposal.device)) {
                throw bad("fresh_candidate_owner_changed");
            }
        }

        /**
         * Returns the first member with the given id, or throws when none matches.
         */
        JSONObject own(String device) throws Exception {
            for (int index = 0; index < members.length(); index++) {
                JSONObject item = members.getJSONObject(index);
                if (item.getString("id").equals(device)) return item;
            }
            throw bad("fresh_candidate_owner_changed");
        }

        /**
         * Builds one pin per member in core order: id bytes, decoded key and the mapped key
         * package. A member missing from the map gets an empty key package.
         */
        JSONArray pins(Map<String, byte[]> packageMap) throws Exception {
            JSONArray output = new JSONArray();
            for (int index = 0; index < members.length(); index++) {
                JSONObject member = members.getJSONObject(index);
                output.put(new JSONObject()
                        .put("identity", numbers(bytes(member.getString("id"))))
                        .put("public_key", numbers(Base64.getUrlDecoder()
                                .decode(member.getString("key"))))
                        .put("key_package", numbers(packageMap.getOrDefault(
                                member.getString("id"), new byte[0]))));
            }
            return output;
        }

        /**
         * Policy bytes for native calls: the target's context id, the epoch and pins without key
         * packages.
         */
        byte[] policy() throws Exception {
            return bytes(new JSONObject()
                    .put("group_id", numbers(bytes(target.getString("contextId"))))
                    .put("epoch", epoch)
                    .put("members", pins(Collections.emptyMap()))
                    .toString());
        }
    }
}
