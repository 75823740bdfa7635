/*
 * Keeps a sealed, hash-chained log of old-message send actions for each proposal that freezes a
 * conversation, in three SQLite tables: one route per conversation, one unchanging anchor per
 * proposal, and the actions. Each entry point builds a writer, which requires an open transaction
 * and a matching stored identity. prepare writes the anchor and route. enqueue and defer append
 * actions, and each action links to the previous digest, which the route keeps as its tail.
 * proposal and requireOldSendAllowed gate old sends. verify and the snapshot methods walk the
 * whole chain, and completeAbort moves a route to ABORTED, recording an abort marker.
 */
package com.welrilio.messenger.mlslab;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sealed, hash-chained log of old-send actions kept per frozen
 * proposal.  An ABORTED route keeps its exact chain and the abort
 * marker.
 */
public final class FreshOrdinaryWriter {
    /**
     * Read-only result of full(), built only after every action in the chain has been checked;
     * actions mirrors the route's count field.
     */
    public static final class Snapshot {
        public final String proposal;

        public final String tail;
        public final long revision;
        public final int actions;
        /** Enqueued actions by target, unmodifiable. */
        public final Map<String, Enqueued> enqueued;

        /**
         * Always PREPARING or ABORTED, because route() rejects any other phase before a Snapshot
         * can be built.
         */
        final String phase;
        /**
         * The abort marker as JSON array text, or null while the route has no abort key.
         */
        final String abort;
        /**
         * Filled only when full() runs with captureIntents true; otherwise an empty unmodifiable
         * list.
         */
        final List<Action> intents;

        Snapshot(JSONObject root,
                Map<String, Enqueued> t,
                List<Action> i) throws Exception {

            proposal = root.getString("proposal");
            tail = root.getString("tail");
            revision = root.getLong("revision");
            actions = root.getInt("count");
            enqueued = Collections.unmodifiableMap(t);
            phase = root.getString("phase");
            abort = root.has("abort") ? root.getJSONArray("abort").toString()
                    : null;
            intents = Collections.unmodifiableList(i);
        }
    }

    /**
     * The stored enqueue action for one target message, as collected into Snapshot.enqueued.
     */
    public static final class Enqueued {
        public final String id;

        public final String scope;
        public final String frameHash;
        public final String receiptDigest;

        Enqueued(JSONObject a) throws Exception {

            // id is read from the action's target field; enqueue() passes the message id as both
            // the action id and the target, so the two agree for enqueue entries.
            id = a.getString("target");
            scope = a.getString("scope");
            frameHash = a.getString("frameHash");
            receiptDigest = a.getString("receiptDigest");
        }
    }

    /**
     * One verified chain entry as stored, including its position and its own digest.
     */
    static final class Action {
        final String id;
        final String target;
        final String scope;
        final String frame;
        final String kind;
        final String desiredRevision;
        final String receiptDigest;
        final String digest;
        final int ordinal;

        Action(JSONObject a) throws Exception {

            id = a.getString("id");
            target = a.getString("target");
            scope = a.getString("scope");
            frame = a.getString("frame");
            kind = a.getString("kind");
            // Absent revisions and receipts are stored as JSON null by action(), so isNull maps
            // them back to Java null.
            desiredRevision = a.isNull("desiredRevision") ? null
                    : a.getString("desiredRevision");
            receiptDigest = a.isNull("receiptDigest") ? null
                    : a.getString("receiptDigest");
            digest = a.getString("digest");
            ordinal = a.getInt("ordinal");
        }
    }

    /**
     * Plaintext size limits: one action record, one route or anchor record, and the total over all
     * three tables.
     */
    private static final int MAX_ACTION = 96 * 1024;
    private static final int MAX_RECORD = 16 * 1024;
    private static final long MAX_BYTES = 64L * 1024L * 1024L;
    /**
     * Longest chain per proposal; usage() also uses it to bound the total row count.
     */
    private static final int MAX_ACTIONS = 16384;

    /**
     * Cap on routes, checked in prepare before a new route is inserted.
     */
    private static final int MAX_ROUTES = 256;


    /**
     * Tables scanned by usage() for size and quota checks.
     */
    private static final String[] TABLES = {
            "fresh_writer_routes",
            "fresh_writer_anchors",
            "fresh_writer_actions"
    };

    /**
     * All queries and writes go through this handle inside the caller's transaction.
     */
    private final SQLiteDatabase db;
    /**
     * Value returned by FreshCutoverStore.uuid for the account; locked() compares it with the
     * stored identity.
     */
    private final String owner;
    /**
     * Seals and opens every stored value under a scope tied to the account and database path.
     */
    private final KeyProtector protector;

    /**
     * owner must be set before locked() reads it, and locked() runs before the KeyProtector is
     * built, so no key work starts outside a transaction or for another identity.
     */
    private FreshOrdinaryWriter(SQLiteDatabase d,
            String account) {

        db = d;
        owner = FreshCutoverStore.uuid(account);
        locked();
        protector = new KeyProtector(keyScope(d, account));
    }


    /**
     * The scope hashes a fixed label, the account and the database file path together, so changing
     * either the account or the path yields a different scope string.
     */
    static String keyScope(SQLiteDatabase d,
            String account) {

        return FreshCutoverStore.hash(bytes(new JSONArray()
                .put("shumim-fresh-ordinary-writer-v1")
                .put(account)
                .put(d.getPath())
                .toString()));
    }
    /**
     * Precondition for every operation: the caller holds a transaction and social_metadata still
     * names this owner. append calls it again right before writing.
     */
    private void locked() {


        if (!db.inTransaction()) {

            throw bad("fresh_ordinary_writer_required");
        }

        try (Cursor c = db.rawQuery(
                "SELECT value FROM social_metadata"
                        + " WHERE key='identity'", null)) {

            // A missing identity row fails the same way as a different one.
            if (!c.moveToFirst() ||
                    !owner.equals(c.getString(0))) {

                throw bad("fresh_ordinary_owner_changed");
            }
        }
    }

    /**
     * Counts which of the three writer tables exist and returns 0 or 3. A partial set means a
     * half-built schema, which is refused rather than repaired.
     */
    private int tables() {

        int count = 0;

        String s =
                "SELECT name FROM sqlite_master"
                        + " WHERE type='table'"
                        + " AND name IN"
                        + " ('fresh_writer_routes',"
                        + "'fresh_writer_anchors',"
                        + "'fresh_writer_actions')";

        try (Cursor c = db.rawQuery(s, null)) {

            while (c.moveToNext()) {

                ++count;
            }
        }

        if (count != 0 && count != 3) {

            throw bad("fresh_writer_schema_recovery");
        }

        return count;
    }

    /**
     * Runs only when no writer table exists, so it never overwrites existing data.
     */
    private void create() throws Exception {
        if (tables() != 0) {

            throw bad("fresh_writer_schema_recovery");
        }

        // Key setup happens before the tables exist, in the same transaction that creates them.
        protector.createForExplicitRecovery();

        // One route per conversation, and a proposal can own only one route. size holds the
        // plaintext length and value the sealed bytes.
        db.execSQL(
                "CREATE TABLE fresh_writer_routes("
                        + "conversation TEXT PRIMARY KEY NOT NULL,"
                        + "proposal TEXT UNIQUE NOT NULL,"
                        + "revision INTEGER NOT NULL,"
                        + "size INTEGER NOT NULL,"
                        + "value BLOB NOT NULL)");

        // The anchor keeps the route's fixed fields as first written; route() requires the route
        // to still match it.
        db.execSQL(
                "CREATE TABLE fresh_writer_anchors("
                        + "proposal TEXT PRIMARY KEY NOT NULL,"
                        + "conversation TEXT UNIQUE NOT NULL,"
                        + "size INTEGER NOT NULL,"
                        + "value BLOB NOT NULL)");

        // The primary key stops one id from appearing twice in a chain, and the unique pair stops
        // two actions from sharing an ordinal slot.
        db.execSQL(
                "CREATE TABLE fresh_writer_actions("
                        + "proposal TEXT NOT NULL,"
                        + "id TEXT NOT NULL,"
                        + "ordinal INTEGER NOT NULL,"
                        + "size INTEGER NOT NULL,"
                        + "value BLOB NOT NULL,"
                        + "PRIMARY KEY(proposal,id),"
                        + "UNIQUE(proposal,ordinal))");
    }



    /**
     * Looks at the ordinary store's three tables: false when none exist, an error when only some
     * exist, otherwise whether a route or proposal row names this conversation.
     */
    private boolean ordinaryPresent(String cid) {

        Set<String> s = new HashSet<>();

        try (Cursor c = db.rawQuery(
                "SELECT name FROM sqlite_master"
                        + " WHERE type='table'"
                        + " AND name IN ("
                        + "'fresh_ordinary_routes',"
                        + "'fresh_ordinary_proposals',"
                        + "'fresh_ordinary_parked')", null)) {

            while (c.moveToNext()) {
                s.add(c.getString(0));
            }
        }

        if (s.isEmpty()) {

            return false;
        }

        if (s.size() != 3) {

            throw bad("fresh_ordinary_schema_recovery");
        }

        // UNION ALL with LIMIT 1 stops at the first row found in either table.
        try (Cursor c = db.rawQuery(
                "SELECT 1 FROM fresh_ordinary_routes"
                        + " WHERE conversation=?"
                        + " UNION ALL"
                        + " SELECT 1"
                        + " FROM fresh_ordinary_proposals"
                        + " WHERE conversation=? LIMIT 1",
                new String[]{cid, cid})) {

            return c.moveToFirst();
        }
    }

    /* Returns the proposal that freezes old sends for the
       conversation, or null when none is active or it was aborted. */
    public static String proposal(SQLiteDatabase d,
            String account, String cid) throws Exception {

        FreshOrdinaryWriter q = new FreshOrdinaryWriter(d, account);

        // Validates cid before it is used in any query; the return value is not needed.
        FreshCutoverStore.uuid(cid);

        // Read before the table check so that ordinary-side rows without writer tables are
        // reported as a missing anchor instead of returning null.
        boolean ord = q.ordinaryPresent(cid);

        // No writer tables and no ordinary rows: nothing is frozen, so old sends are allowed.
        if (q.tables() == 0) {

            if (ord) {

                throw bad("fresh_writer_anchor_missing");
            }

            return null;
        }


        // Checks every sealed row's size and shape before any route is opened.
        q.usage();

        JSONObject route = q.route(cid);

        // With no route, a leftover anchor or an ordinary record means the stores disagree, so
        // this throws instead of reporting "not frozen".
        if (route == null) {

            try (Cursor c = d.rawQuery(
                    "SELECT 1 FROM fresh_writer_anchors"
                            + " WHERE conversation=?",
                    new String[]{cid})) {

                if (ord || c.moveToFirst()) {

                    throw bad("fresh_writer_anchor_missing");
                }
            }

            return null;
        }



        // Confirms the ordinary store points at the same proposal, then checks that the last
        // action's digest matches the route tail. Only the chain head is checked here, not the
        // full chain.
        q.checkOrdinary(route);
        q.tail(route);

        // An ABORTED route unfreezes the conversation only after its marker and ordinary row hash
        // check out.
        if (route.getString("phase")
                .equals("ABORTED")) {

            q.verifyAbort(route);

            return null;
        }

        return route.getString("proposal");
    }

    /**
     * Creates the anchor and route for a proposal, or confirms an existing one. The account must
     * be both the proposal's account and its device.
     */
    static void prepare(SQLiteDatabase d, String account,
            FreshCutoverStore.Proposal p,
            String sourceRoot, String refsRoot)
            throws Exception {

        FreshOrdinaryWriter q = new FreshOrdinaryWriter(d, account);

        if (!account.equals(p.account) ||
                !account.equals(p.device)) {

            throw bad("fresh_writer_owner_changed");
        }

        // Tables are created on the first prepare for this database.
        if (q.tables() == 0) {

            q.create();
        }


        q.usage();

        JSONObject route = q.route(p.conversation);

        // When a route already exists nothing is written. Owner and binding must match, the whole
        // chain must verify, and the route must still be PREPARING.
        if (route != null) {
            q.match(route, p);
            // Full chain validation even when the same proposal is
            // prepared again.
            q.full(route);
            if (!route.getString("phase")
                    .equals("PREPARING")) {

                throw bad("fresh_ordinary_terminal");
            }

            return;
        }

        // No route, but an anchor for this conversation or proposal exists: the anchor has lost
        // its route, which is refused.
        try (Cursor c = d.rawQuery(
                "SELECT 1 FROM fresh_writer_anchors"
                        + " WHERE conversation=? OR proposal=?"
                        + " LIMIT 1",
                new String[]{p.conversation, p.id})) {

            if (c.moveToFirst()) {

                throw bad("fresh_writer_anchor_missing");
            }
        }

        // Counted before the insert, so at most MAX_ROUTES routes can exist.
        if (q.count("fresh_writer_routes") >=
                MAX_ROUTES) {

            throw bad("fresh_writer_quota");
        }


        // Fixed fields of the anchor. The source and references roots are stored only as digests
        // computed by FreshCutoverStore.digest.
        JSONObject a = new JSONObject()
                .put("version", 1)
                .put("owner", account)
                .put("conversation", p.conversation)
                .put("proposal", p.id)
                .put("binding", p.binding())
                .put("sourceDigest",
                        FreshCutoverStore.digest(sourceRoot))
                .put("referencesDigest",
                        FreshCutoverStore.digest(refsRoot));

        ContentValues k = new ContentValues();

        k.put("proposal", p.id);
        k.put("conversation", p.conversation);

        // The anchor is written first; the route below starts as a copy of the same JSON.
        q.put("fresh_writer_anchors", p.id, k, a, null, null);

        // The route adds the mutable fields. The tail starts at the genesis hash of the anchor, so
        // tail() can recompute it from a count-0 route by removing those fields. Revision starts
        // at 1.
        JSONObject r = new JSONObject(a.toString())
                .put("revision", 1)
                .put("phase", "PREPARING")
                .put("count", 0)
                .put("tail", initial(a));

        k = new ContentValues();

        k.put("conversation", p.conversation);
        k.put("proposal", p.id);
        k.put("revision", 1);

        // A null where clause means insertOrThrow, so a second route for the conversation fails.
        q.put("fresh_writer_routes", p.conversation, k, r, null, null);

        // Totals are checked again with the new rows. checkOrdinary then requires the ordinary
        // store to already hold a matching route and proposal, or prepare throws.
        q.usage();

        q.checkOrdinary(r);
    }

    /**
     * Throws whenever proposal() reports an active PREPARING freeze; absent or ABORTED routes
     * pass.
     */
    public static void requireOldSendAllowed(
            SQLiteDatabase d, String account, String cid)
            throws Exception {

        if (proposal(d, account, cid) != null) {

            throw bad("fresh_old_send_frozen");
        }
    }

    /**
     * Appends an enqueue action for an old message to the chain of a
     * PREPARING proposal.
     */
    public static void enqueue(SQLiteDatabase d, String account,
            String cid, String proposal, String msgId,
            String scope, String frame,
            String receiptDigest) throws Exception {

        // The message id is both the action id and the target. Enqueueing the same message again
        // with identical content is a no-op in append, and different content is a collision.
        FreshOrdinaryWriter q = new FreshOrdinaryWriter(d, account);

        JSONObject root = q.require(cid, proposal);
        JSONObject a = q.action("enqueue", msgId, msgId, scope,
                frame, null, receiptDigest);

        q.append(root, a);
    }

    /** Appends a retry or hide action; returns false when no
     * proposal freezes the conversation. */
    public static boolean defer(SQLiteDatabase d, String account,
            String cid, String kind, String id,
            String scope, String frame, String revision)
            throws Exception {

        // The kind is checked before any database work.
        if (!Arrays.asList("retry", "hide").contains(kind)) {

            throw bad("fresh_writer_action_kind");
        }

        // proposal() builds its own writer and verifies the route; null covers both "no route" and
        // "ABORTED".
        String proposal = proposal(d, account, cid);

        if (proposal == null) {

            return false;
        }

        FreshOrdinaryWriter q =
                new FreshOrdinaryWriter(d, account);

        // The route is read again for this writer, and the proposal just returned must still own
        // it.
        JSONObject root = q.require(cid, proposal);
        // A random id makes each defer call a new chain entry, so retries and hides are never
        // deduplicated.
        JSONObject a = q.action(kind,
                UUID.randomUUID().toString(), id, scope,
                frame, revision, null);

        q.append(root, a);

        return true;
    }

    /**
     * Requires the route to belong to this proposal and binding, then walks the whole chain
     * without collecting intents.
     */
    static Snapshot verify(SQLiteDatabase d, String account,
            FreshCutoverStore.Proposal p)
            throws Exception {

        FreshOrdinaryWriter q =
                new FreshOrdinaryWriter(d, account);

        JSONObject root =
                q.require(p.conversation, p.id);

        q.match(root, p);

        return q.full(root);
    }

    /**
     * Same checks as verify, but full() also collects every verified action as an intent.
     */
    static Snapshot acceptedSnapshot(SQLiteDatabase d, String account,
            FreshCutoverStore.Proposal p) throws Exception {

        FreshOrdinaryWriter q =
                new FreshOrdinaryWriter(d, account);
        JSONObject root = q.require(p.conversation, p.id);
        q.match(root, p);

        return q.full(root, true);
    }

    /**
     * Checks only that the route for cid belongs to proposal, with no binding match, then walks
     * the whole chain.
     */
    public static Snapshot snapshot(SQLiteDatabase d,
            String account, String cid, String proposal)
            throws Exception {

        FreshOrdinaryWriter q =
                new FreshOrdinaryWriter(d, account);

        return q.full(q.require(cid, proposal));
    }

    /**
     * Same checks and result as acceptedSnapshot, including intents.
     */
    static Snapshot abortSnapshot(SQLiteDatabase d, String account,
            FreshCutoverStore.Proposal p) throws Exception {

        FreshOrdinaryWriter q =
                new FreshOrdinaryWriter(d, account);
        JSONObject root = q.require(p.conversation, p.id);
        q.match(root, p);

        return q.full(root, true);
    }

    /**
     * Validates and builds the unsealed JSON for one action. full() also calls it on stored
     * actions to check them again under the current owner.
     */
    private JSONObject action(String kind, String id,
            String target, String scope, String frame,
            String revision, String receipt)
            throws Exception {

        FreshCutoverStore.messageId(id);
        FreshCutoverStore.messageId(target);

        // scope must be 1 to 2048 characters, and frame at most 64 KiB once encoded as UTF-8.
        if (scope == null || scope.length() < 1 ||
                scope.length() > 2048 ||
                frame == null ||
                bytes(frame).length > 64 * 1024) {
            throw bad("fresh_writer_action_size");
        }
        // The frame must be a 9-element JSON array: owner, a UUID, the target, a string, three
        // optional message ids, a time and an optional revision string.
        Object parsed = FreshJson.parse(frame);
        if (!(parsed instanceof List) ||
                ((List<?>) parsed).size() != 9) {
            throw bad("fresh_writer_semantic_frame");
        }
        List<?> semantic = (List<?>) parsed;
        if (!owner.equals(semantic.get(0)) ||
                !target.equals(semantic.get(2)) ||
                !(semantic.get(3) instanceof String)) {
            throw bad("fresh_writer_semantic_frame");
        }
        FreshCutoverStore.uuid((String) semantic.get(1));
        // Indices 4 to 6 may be null; any string there must pass the message id check.
        for (int i = 4; i <= 6; i++) {
            if (semantic.get(i) != null &&
                    !(semantic.get(i) instanceof String)) {
                throw bad("fresh_writer_semantic_frame");
            }
            if (semantic.get(i) instanceof String) {
                FreshCutoverStore.messageId(
                        (String) semantic.get(i));
            }
        }
        // The time must be a whole number from 1 to just below 2^53 - 1. For example, 1.5 fails
        // the rint check, and 0 and 9007199254740991 fail the range check.
        Object time = semantic.get(7);
        if (!(time instanceof Number) ||
                ((Number) time).doubleValue() < 1 ||
                ((Number) time).doubleValue() >= 9007199254740991d ||
                Math.rint(((Number) time).doubleValue()) !=
                ((Number) time).doubleValue()) {
            throw bad("fresh_writer_semantic_frame");
        }
        // A non-null index 8 must be canonical decimal text: "007" parses to 7, which prints as
        // "7" and is rejected. Non-numeric text makes parseLong throw NumberFormatException.
        if (semantic.get(8) != null &&
                (!(semantic.get(8) instanceof String) ||
                        !Long.toString(Long.parseLong(
                                (String) semantic.get(8)))
                                .equals(semantic.get(8)))) {
            throw bad("fresh_writer_semantic_frame");
        }
        if (!Arrays.asList("enqueue", "retry", "hide").contains(kind)) {
            throw bad("fresh_writer_action_kind");
        }
        // Allows an optional minus sign and up to 19 digits with no leading zero.
        if (revision != null && !revision.matches("-?(?:0|[1-9][0-9]{0,18})")) {
            throw bad("fresh_writer_revision");
        }
        // Rejects what the pattern lets through: "-0" prints back as "0", and
        // "9999999999999999999" is outside long range, so parseLong throws.
        if (revision != null &&
                !Long.toString(Long.parseLong(revision))
                        .equals(revision)) {
            throw bad("fresh_writer_revision");
        }
        // Only enqueue carries a receipt, and it must pass the digest check; a retry or hide with
        // a receipt is refused.
        if (kind.equals("enqueue")) {
            FreshCutoverStore.digest(receipt);
        } else if (receipt != null) {
            throw bad("fresh_writer_action_receipt");
        }

        // The conversation comes from frame index 1, not from the caller, so append can compare it
        // with the route. Key order matters, because append and item compare JSON text.
        return new JSONObject()
                .put("version", 1)
                .put("owner", owner)
                .put("id", id)
                .put("target", target)
                .put("conversation", semantic.get(1))
                .put("kind", kind)
                .put("scope", scope)
                .put("frame", frame)
                .put("frameHash",
                        FreshCutoverStore.hash(bytes(frame)))
                .put("desiredRevision",
                        revision == null
                                ? JSONObject.NULL
                                : revision)
                .put("receiptDigest",
                        receipt == null
                                ? JSONObject.NULL
                                : receipt);
    }

    /**
     * Adds one action to the end of a PREPARING chain, or accepts an exact repeat of an existing
     * one.
     */
    private void append(JSONObject root, JSONObject a)
            throws Exception {

        locked();
        usage();

        if (!root.getString("phase")
                .equals("PREPARING")) {

            throw bad("fresh_ordinary_terminal");
        }

        // Refuses an action whose frame names a different conversation than the route.
        if (!root.getString("conversation")
                .equals(a.getString("conversation"))) {

            throw bad("fresh_writer_conversation_changed");
        }


        // Confirms the stored last action still matches the tail before linking a new action to
        // it.
        tail(root);

        String p = root.getString("proposal");
        String id = a.getString("id");

        // An existing action with this id is accepted only if it is identical once the fields
        // added on append are removed; nothing is written in that case.
        JSONObject old = item(p, id);

        if (old != null) {

            JSONObject n = new JSONObject(old.toString());

            n.remove("ordinal");
            n.remove("previous");
            n.remove("digest");
            n.remove("proposal");

            if (!n.toString().equals(a.toString())) {

                throw bad("fresh_writer_action_collision");
            }

            return;
        }



        // Next slot: with count 3 the new ordinal is 4, and previous is the tail, which is the
        // digest of action 3, or the genesis hash when count is 0.
        int ordinal = Math.addExact(root.getInt("count"), 1);

        if (ordinal > MAX_ACTIONS) {

            throw bad("fresh_writer_quota");
        }

        a.put("ordinal", ordinal)
                .put("previous", root.getString("tail"))
                .put("proposal", p);

        // The digest covers ordinal, previous and proposal but not itself; item() removes digest
        // and hashes the rest the same way.
        String digest =
                FreshCutoverStore.hash(bytes(a.toString()));

        a.put("digest", digest);

        ContentValues k = new ContentValues();

        k.put("proposal", p);
        k.put("id", id);
        k.put("ordinal", ordinal);

        // The row key proposal:id is also the sealing context for this record.
        put("fresh_writer_actions", p + ":" + id, k, a,
                null, null);

        // The route update is conditional on the revision just read. put throws unless exactly one
        // row changes, so a route changed since it was read blocks the write.
        long oldRevision = root.getLong("revision");
        long next = Math.addExact(oldRevision, 1L);

        root.put("revision", next)
                .put("count", ordinal)
                .put("tail", digest);

        k = new ContentValues();

        k.put("revision", next);

        put("fresh_writer_routes", root.getString("conversation"),
                k, root, "conversation=? AND revision=?",
                new String[]{root.getString("conversation"),
                        Long.toString(oldRevision)});

        // Totals are checked again after the new action and route are stored.
        usage();
    }

    /**
     * Loads and cross-checks the route for cid and requires it to belong to proposal. The phase is
     * not checked here; callers check it.
     */
    private JSONObject require(String cid,
            String proposal) throws Exception {

        if (tables() != 3) {

            throw bad("fresh_writer_anchor_missing");
        }

        usage();

        JSONObject root = route(cid);

        if (root == null ||
                !proposal.equals(root.getString("proposal"))) {

            throw bad("fresh_writer_anchor_changed");
        }


        checkOrdinary(root);

        return root;
    }

    /**
     * The proposal's account must be this owner, and its binding must have the same JSON text as
     * the stored binding.
     */
    private void match(JSONObject root,
            FreshCutoverStore.Proposal p) throws Exception {

        if (!owner.equals(p.account) ||
                !root.getJSONArray("binding")
                        .toString()
                        .equals(p.binding().toString())) {

            throw bad("fresh_writer_anchor_changed");
        }
    }

    /**
     * Opens the route for a conversation and checks it against its columns and its anchor. Returns
     * null when there is no row.
     */
    private JSONObject route(String cid) throws Exception {

        try (Cursor c = db.rawQuery(
                "SELECT proposal,typeof(revision),revision,"
                        + "size,value"
                        + " FROM fresh_writer_routes WHERE conversation=?",
                new String[]{cid})) {

            if (!c.moveToFirst()) {

                return null;
            }

            JSONObject r = open("fresh_writer_routes", cid,
                    c.getBlob(4), c.getLong(3), MAX_RECORD);

            // The revision column must be stored as an integer from 1 up to 2^53 - 2 and equal the
            // sealed revision. Owner, conversation and proposal must also agree, and the phase
            // must be a known one.
            if (!"integer".equals(c.getString(1)) ||
                    c.getLong(2) < 1 ||
                    c.getLong(2) >= 9007199254740991L ||
                    r.getLong("revision") != c.getLong(2) ||
                    !owner.equals(r.getString("owner")) ||
                    !cid.equals(r.getString("conversation")) ||
                    !c.getString(0)
                            .equals(r.getString("proposal")) ||
                    !Arrays.asList(
                            "PREPARING", "ABORTED")
                            .contains(r.getString("phase"))) {

                throw bad("fresh_writer_route_changed");
            }

            // The anchor for the route's proposal must exist and name the same conversation.
            try (Cursor a = db.rawQuery(
                    "SELECT conversation,size,value"
                            + " FROM fresh_writer_anchors WHERE proposal=?",
                    new String[]{r.getString("proposal")})) {

                if (!a.moveToFirst() ||
                        !cid.equals(a.getString(0))) {

                    throw bad("fresh_writer_anchor_missing");
                }

                JSONObject anchor = open("fresh_writer_anchors",
                        r.getString("proposal"),
                        a.getBlob(2), a.getLong(1), MAX_RECORD);

                /* The anchor must equal the route without its
                   mutable fields. */
                JSONObject anchorShape = new JSONObject(r.toString());
                // Removing the mutable fields from the route must give exactly the anchor's JSON
                // text.
                for (String key : new String[] {
                        "revision", "phase", "count", "tail", "abort",
                        "ordinaryRowHash"
                }) {
                    anchorShape.remove(key);
                }
                if (!anchorShape.toString().equals(
                        anchor.toString())) {
                    throw bad("fresh_writer_anchor_changed");
                }
            }

            // abort and ordinaryRowHash are added only by completeAbort, so a PREPARING route
            // carrying either is refused.
            if (r.getString("phase").equals("PREPARING") &&
                    (r.has("abort") || r.has("ordinaryRowHash"))) {
                throw bad("fresh_writer_terminal_changed");
            }

            return r;
        }
    }


    /**
     * The ordinary store must point this conversation at the same proposal, and its proposal row
     * must name the same conversation and the target at binding index 2.
     */
    private void checkOrdinary(JSONObject root)
            throws Exception {

        String cid = root.getString("conversation");
        String p = root.getString("proposal");

        if (!ordinaryPresent(cid)) {

            throw bad("fresh_ordinary_anchor_missing");
        }

        try (Cursor c = db.rawQuery(
                "SELECT proposal FROM fresh_ordinary_routes"
                        + " WHERE conversation=?",
                new String[]{cid})) {

            if (!c.moveToFirst() ||
                    !p.equals(c.getString(0))) {

                throw bad("fresh_ordinary_anchor_changed");
            }
        }

        try (Cursor c = db.rawQuery(
                "SELECT conversation,target"
                        + " FROM fresh_ordinary_proposals"
                        + " WHERE proposal=?",
                new String[]{p})) {

            if (!c.moveToFirst() ||
                    !cid.equals(c.getString(0)) ||
                    !root.getJSONArray("binding")
                            .getString(2)
                            .equals(c.getString(1))) {

                throw bad("fresh_ordinary_anchor_changed");
            }
        }
    }

    /**
     * Opens one action and checks its columns against its content, then recomputes its digest.
     * Returns null only when the row is missing.
     */
    private JSONObject item(String p, String id)
            throws Exception {

        try (Cursor c = db.rawQuery(
                "SELECT typeof(ordinal),ordinal,size,value"
                        + " FROM fresh_writer_actions"
                        + " WHERE proposal=? AND id=?",
                new String[]{p, id})) {

            if (!c.moveToFirst()) {

                return null;
            }

            JSONObject a = open("fresh_writer_actions",
                    p + ":" + id, c.getBlob(3), c.getLong(2),
                    MAX_ACTION);

            // ordinal must be stored as an integer within 1..MAX_ACTIONS and match the sealed
            // ordinal; id, proposal and owner must also match.
            if (!"integer".equals(c.getString(0)) ||
                    c.getLong(1) < 1 ||
                    c.getLong(1) > MAX_ACTIONS ||
                    a.getLong("ordinal") != c.getLong(1) ||
                    !a.getString("id").equals(id) ||
                    !a.getString("proposal").equals(p) ||
                    !a.getString("owner").equals(owner)) {

                throw bad("fresh_writer_action_changed");
            }

            String digest = a.getString("digest");
            JSONObject n = new JSONObject(a.toString());

            n.remove("digest");

            if (!digest.equals(FreshCutoverStore.hash(bytes(
                    n.toString())))) {

                throw bad("fresh_writer_action_changed");
            }

            return a;
        }
    }

    /**
     * Checks only the chain head: the route's count is in range, and its tail matches the last
     * action's digest or, at count 0, the genesis hash.
     */
    private void tail(JSONObject root) throws Exception {

        int n = root.getInt("count");

        if (n < 0 || n > MAX_ACTIONS) {

            throw bad("fresh_writer_chain_changed");
        }

        if (n == 0) {

            // Removing the mutable fields rebuilds the JSON that prepare hashed, so a fresh
            // route's tail must equal initial() of it.
            JSONObject anchor = new JSONObject(root.toString());
            for (String key : new String[] {
                    "revision", "phase", "count", "tail", "abort",
                    "ordinaryRowHash"
            }) {
                anchor.remove(key);
            }
            if (!root.getString("tail")
                    .equals(initial(anchor))) {
                throw bad("fresh_writer_chain_changed");
            }
            return;
        }


        // The row at ordinal n must exist; earlier rows are not read here.
        try (Cursor c = db.rawQuery(
                "SELECT id FROM fresh_writer_actions"
                        + " WHERE proposal=? AND ordinal=?",
                new String[]{root.getString("proposal"),
                        Integer.toString(n)})) {


            if (!c.moveToFirst()) {

                throw bad("fresh_writer_chain_changed");
            }

            JSONObject a = item(root.getString("proposal"),
                    c.getString(0));

            if (!a.getString("digest")
                    .equals(root.getString("tail"))) {

                throw bad("fresh_writer_chain_changed");
            }
        }
    }

    private Snapshot full(JSONObject root) throws Exception {
        return full(root, false);
    }

    /**
     * Walks every action in ordinal order from the genesis hash, checking links and content, and
     * collects enqueues by target and, when asked, all actions.
     */
    private Snapshot full(JSONObject root,
            boolean captureIntents) throws Exception {

        usage();

        Map<String, Enqueued> targets = new LinkedHashMap<>();
        List<Action> intents = new ArrayList<>();
        JSONObject anchor = new JSONObject(root.toString());
        for (String key : new String[] {
                "revision", "phase", "count", "tail", "abort",
                "ordinaryRowHash"
        }) {
            anchor.remove(key);
        }
        // The chain starts from the same genesis hash that prepare stored as the first tail.
        String previous = initial(anchor);

        try (Cursor c = db.rawQuery(
                "SELECT id FROM fresh_writer_actions"
                        + " WHERE proposal=? ORDER BY ordinal",
                new String[]{root.getString("proposal")})) {

            int ordinal = 0;

            while (c.moveToNext()) {

                JSONObject a = item(root.getString("proposal"),
                        c.getString(0));

                // Ordinals must run 1, 2, 3 with no gaps. For stored ordinals 1, 2 and 4, the
                // third row fails because 4 is not 3. Each action must also link to the previous
                // digest and name the route's conversation.
                if (++ordinal > MAX_ACTIONS ||
                        a.getInt("ordinal") != ordinal ||
                        !previous.equals(a.getString("previous")) ||
                        !root.getString("conversation")
                                .equals(a.getString("conversation"))) {

                    throw bad("fresh_writer_chain_changed");
                }

                previous = a.getString("digest");

                String kind = a.getString("kind");
                String msg = a.getString("id");
                String target = a.getString("target");
                String scope = a.getString("scope");
                String frame = a.getString("frame");
                String desired = a.isNull("desiredRevision") ? null
                        : a.getString("desiredRevision");
                String receipt = a.isNull("receiptDigest") ? null
                        : a.getString("receiptDigest");

                // Runs the stored fields through action() again, so an action that fails today's
                // checks breaks the walk; the frame hash must also still match.
                JSONObject verified = action(kind, msg, target,
                        scope, frame, desired, receipt);
                if (!verified.getString("frameHash").equals(
                        a.getString("frameHash"))) {
                    throw bad("fresh_writer_semantic_frame");
                }

                if (captureIntents) {
                    intents.add(new Action(a));
                }

                // At most one enqueue per target can appear in the chain.
                if (a.getString("kind").equals("enqueue") &&
                        targets.put(a.getString("target"),
                                new Enqueued(a)) != null) {

                    throw bad("fresh_writer_action_collision");
                }
            }

            // The walk must cover exactly count actions and end on the tail. With no actions,
            // previous stays at the genesis hash.
            if (ordinal != root.getInt("count") ||
                    !previous.equals(root.getString("tail"))) {

                throw bad("fresh_writer_chain_changed");
            }
        }
        // An ABORTED route must also pass the marker and ordinary row checks.
        if (root.getString("phase").equals("ABORTED")) {
            verifyAbort(root);
        }
        return new Snapshot(root, targets, intents);
    }

    /**
     * Moves a PREPARING route to ABORTED after checking the ordinary
     * abort commit and its marker against the current chain.
     */
    static void completeAbort(SQLiteDatabase d, String account,
            FreshCutoverStore.AbortComplete complete,
            FreshOrdinaryStore.AbortCommit commit) throws Exception {

        // The route must belong to this proposal and binding, and the whole chain must verify
        // before anything is written.
        FreshOrdinaryWriter q =
                new FreshOrdinaryWriter(d, account);

        FreshCutoverStore.Proposal p = complete.proposal;

        JSONObject root = q.require(p.conversation, p.id);
        q.match(root, p);
        Snapshot s = q.full(root);

        // The commit must name this proposal and the expected terminal digest, and its row hash
        // must equal the hash of the ordinary route row as stored now.
        if (!commit.proposal.equals(p.id) ||
                !commit.terminal.equals(
                        complete.terminalDigest) ||
                !commit.rowHash.equals(
                        q.ordinaryRowHash(p.conversation))) {

            throw bad("fresh_abort_replay_changed");
        }

        // Marker indices 5, 6 and 7 must equal the route's current revision, count and tail, so
        // the abort covers exactly this chain.
        JSONArray marker = new JSONArray(commit.marker);

        if (!s.phase.equals("PREPARING") ||
                s.revision != marker.getLong(5) ||
                s.actions != marker.getInt(6) ||
                !s.tail.equals(marker.getString(7))) {

            throw bad("fresh_abort_replay_changed");
        }

        // Stepping the revision makes marker index 5 plus 1 equal the new revision, as verifyAbort
        // requires.
        long next = Math.addExact(s.revision, 1L);

        root.put("revision", next)
                .put("phase", "ABORTED")
                .put("abort", marker)
                .put("ordinaryRowHash", commit.rowHash);

        ContentValues k = new ContentValues();

        k.put("revision", next);

        // Conditional on the revision read in the snapshot; put throws if the route changed in the
        // meantime.
        q.put("fresh_writer_routes", p.conversation, k,
                root, "conversation=? AND revision=?",
                new String[]{p.conversation,
                        Long.toString(s.revision)});

        q.usage();

        // The stored abort is checked right away, using the same rules that later reads apply.
        q.verifyAbort(root);
    }

    /**
     * Hashes the raw sealed ordinary route row. Its length must be from 30 to 196637 bytes.
     */
    private String ordinaryRowHash(String cid) throws Exception {

        try (Cursor c = db.rawQuery(
                "SELECT value FROM fresh_ordinary_routes"
                        + " WHERE conversation=?",
                new String[]{cid})) {

            if (!c.moveToFirst()) {

                throw bad("fresh_ordinary_anchor_missing");
            }

            byte[] sealed = c.getBlob(0);

            if (sealed == null ||
                    sealed.length < 30 ||
                    sealed.length > 29 + 192 * 1024) {

                throw bad("fresh_ordinary_corrupt");
            }

            return FreshCutoverStore.hash(sealed);
        }
    }

    /**
     * Checks an abort marker of 9 entries: version 1, the proposal, a digest, a 32-byte base64
     * value, a positive number, the revision before the abort, and the count, tail and another
     * digest as recorded.
     */
    private void verifyAbort(JSONObject root)
            throws Exception {

        JSONArray a = root.getJSONArray("abort");

        if (a.length() != 9 || a.getInt(0) != 1 ||
                !a.getString(1)
                        .equals(root.getString("proposal")) ||
                a.getLong(4) < 1 ||
                a.getLong(5) + 1 != root.getLong("revision") ||
                a.getInt(6) != root.getInt("count") ||
                !a.getString(7).equals(root.getString("tail"))) {

            throw bad("fresh_writer_terminal_changed");
        }

        FreshCutoverStore.digest(a.getString(2));

        if (FreshCutoverStore.unb64(
                a.getString(3), 32).length != 32) {

            throw bad("fresh_writer_terminal_changed");
        }
        FreshCutoverStore.digest(a.getString(8));
        // The ordinary route row must still hash to the stored value, so any later change to that
        // row fails here.
        if (!FreshCutoverStore.digest(root.getString(
                "ordinaryRowHash")).equals(
                ordinaryRowHash(root.getString("conversation")))) {
            throw bad("fresh_ordinary_terminal_changed");
        }

        // No action rows may exist beyond the recorded count. proposal() checks only the chain
        // head, so this catches extra rows there.
        if (countActions(root.getString("proposal")) !=
                root.getInt("count")) {
            throw bad("fresh_writer_chain_changed");
        }
    }

    /**
     * Counts every action row stored for the proposal, whatever its ordinal.
     */
    private long countActions(String proposal) {
        long out;
        try (Cursor c = db.rawQuery(
                "SELECT count(*) FROM fresh_writer_actions" +
                        " WHERE proposal=?",
                new String[] { proposal })) {
            c.moveToFirst();
            out = c.getLong(0);
        }
        return out;
    }

    /**
     * Genesis hash of a chain: a fixed label plus the anchor JSON, hashed as one JSON array.
     */
    private static String initial(JSONObject anchor) {

        return FreshCutoverStore.hash(bytes(new JSONArray()
                .put("shumim-fresh-post-freeze-v1")
                .put(anchor).toString()));
    }

    /**
     * The sealed length must be exactly 29 bytes more than the recorded plaintext size. Opening
     * uses a context string naming the table and row key, and the decrypted bytes are zeroed after
     * parsing.
     */
    private JSONObject open(String table, String k,
            byte[] sealed, long size, int maximum)
            throws Exception {

        if (size < 1 || size > maximum ||
                sealed.length != 29L + size) {

            throw bad("fresh_writer_corrupt");
        }

        byte[] value = protector.open(
                "fresh:writer:" + table + ":" + k, sealed);

        try {

            if (value.length != size) {

                throw bad("fresh_writer_corrupt");
            }

            return new JSONObject(
                    new String(value, StandardCharsets.UTF_8));

        } finally {

            Arrays.fill(value, (byte) 0);
        }
    }

    /**
     * Seals the JSON for one row under its table and key context. With no where clause it inserts;
     * otherwise exactly one row must be updated.
     */
    private void put(String table, String k, ContentValues row,
            JSONObject value, String where, String[] args)
            throws Exception {

        byte[] bytes = bytes(value.toString());

        try {

            // Action records may be up to 96 KiB; routes and anchors up to 16 KiB.
            int maximum = table
                    .equals("fresh_writer_actions")
                    ? MAX_ACTION : MAX_RECORD;

            if (bytes.length < 1 || bytes.length > maximum) {

                throw bad("fresh_writer_quota");
            }

            row.put("size", bytes.length);
            row.put("value", protector.seal(
                    "fresh:writer:" + table + ":" + k, bytes));

            if (where == null) {

                db.insertOrThrow(table, null, row);

            } else if (db.update(table, row, where, args) != 1) {

                throw bad("fresh_writer_revision_changed");
            }

        } finally {

            // The plaintext copy is zeroed even if sealing or the write throws.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Scans every row of the three tables without decrypting. Each row must store an integer size
     * in range and a blob exactly 29 bytes longer than that size, starting with byte 0x01.
     */
    private void usage() {

        long bytes = 0;
        long records = 0;

        for (String table : TABLES) {

            try (Cursor c = db.rawQuery(
                    "SELECT typeof(size),size,typeof(value),"
                            + "length(value),"
                            + "hex(substr(value,1,1))"
                            + " FROM " + table, null)) {

                while (c.moveToNext()) {

                    long size = c.getLong(1);
                    int maximum = table
                            .equals("fresh_writer_actions")
                            ? MAX_ACTION : MAX_RECORD;

                    if (!"integer".equals(c.getString(0)) ||
                            size < 1 || size > maximum ||
                            !"blob".equals(c.getString(2)) ||
                            c.getLong(3) != size + 29L ||
                            !"01".equals(c.getString(4))) {

                        throw bad("fresh_writer_corrupt");
                    }

                    bytes = Math.addExact(bytes, size);
                    records = Math.addExact(records, 1);

                    // Limits are 64 MiB of plaintext in total and 16384 + 512 = 16896 rows.
                    if (bytes > MAX_BYTES ||
                            records > MAX_ACTIONS + 2L * MAX_ROUTES) {

                        throw bad("fresh_writer_quota");
                    }
                }
            }
        }
    }

    /**
     * The table name is joined into the SQL; the only caller passes a constant name.
     */
    private long count(String table) {

        try (Cursor c = db.rawQuery(
                "SELECT count(*) FROM " + table, null)) {

            c.moveToFirst();

            return c.getLong(0);
        }
    }

    /**
     * Error codes travel as the message of an IllegalStateException.
     */
    private static IllegalStateException bad(String codeText) {

        return new IllegalStateException(codeText);
    }

    /**
     * All hashing, sealing and size limits use UTF-8 bytes.
     */
    private static byte[] bytes(String value) {

        return value.getBytes(StandardCharsets.UTF_8);
    }
}
