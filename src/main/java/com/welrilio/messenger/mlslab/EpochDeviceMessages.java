/*
 * Keeps the durable state of one account's MLS epoch channels in SQLite. The tables hold one
 * sealed channel record per context, queued message projections, opaque payloads and per-sequence
 * outcome records, and every blob is sealed by the KeyProtector under a label built from its kind
 * and key. Most operations run through tx, which checks the grant, the account journal, deadlines
 * and channel quotas before and after the work. A channel is created by bootstrap, then cycles
 * through prepare (stores a pending outbound step), settle (resolves it), process (applies
 * incoming frames strictly in sequence) and confirmDrained (clears needsDrain so the next prepare
 * may run). Projections wait in the queue until an acknowledge call deletes them, and byte arrays
 * holding native state are zeroed in finally blocks.
 */
package com.welrilio.messenger.mlslab;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Durable store for epoch MLS channel traffic. */
public final class EpochDeviceMessages {
  /**
   * Written into every channel record and into the binding hash; load rejects records carrying
   * another value, and head and eventShape require incoming heads and events to carry exactly this
   * number.
   */
  static final int PROTOCOL_VERSION = 2;
  /**
   * 2^53 − 1, the largest integer a double holds exactly; used as the upper bound for revisions,
   * epochs, counters, deadlines and every value integer() accepts, so numbers survive a JSON round
   * trip.
   */
  static final long MAX_SAFE = 9_007_199_254_740_991L;
  /**
   * Seven days in milliseconds (7×24×60×60×1000 = 604,800,000). acceptance caps an app event's
   * expiresAt at acceptedAt plus this, and insertSized caps opaque row expiry at now plus this.
   */
  static final long APP_TTL = 7L * 24L * 60L * 60L * 1_000L;
  /**
   * Upper bound in bytes for a decoded wire message, checked by un64, wire() and eventShape's
   * wireSize range.
   */
  static final int MAX_WIRE = 256 * 1024;
  static final int MAX_STATE = 4 * 1024 * 1024;
  static final int MAX_ROW = 12 * 1024 * 1024;
  /**
   * Per-row plaintext limit for epoch_opaque rows, enforced both on insert and inside the SQL of
   * opaqueUsage.
   */
  private static final int OPAQUE_ROW = 384 * 1024;
  /**
   * Largest number of expired opaque rows one prune call deletes; pruneExpiredOpaqueAt rejects
   * larger limits.
   */
  private static final int OPAQUE_BATCH = 128;

  /**
   * MESSAGE, OPAQUE, COMMIT, UNAVAILABLE and OWN_APP are written to epoch_outcomes; DEFERRED and
   * STALE are only returned from process and leave no row.
   */
  enum Kind { MESSAGE, OPAQUE, DEFERRED, OWN_APP, COMMIT, UNAVAILABLE, STALE }

  /**
   * check returns nothing, so tx can only be stopped by it throwing; it is called at both the
   * start and the end of each transaction.
   */
  interface Authority {
    void check(Grant grant);
  }

  /**
   * Built only through the validating constructor: memberBinding must be 64 lowercase hex
   * characters, generation 1 to 128 characters, and deadline within 1..MAX_SAFE and equal to
   * policy.retainUntil. AcceptedProjection.require compares grants by reference, so a rebuilt
   * Grant with equal fields does not match.
   */
  public static final class Grant {
    final PrimaryDeviceMessages.Policy policy;
    final String memberBinding;
    final String generation;
    final long deadline;

    Grant(PrimaryDeviceMessages.Policy policy, String memberBinding, String generation,
      long deadline) {
      this.policy = Objects.requireNonNull(policy);
      hashId(memberBinding);
      this.memberBinding = memberBinding;
      if (generation == null || generation.isEmpty() || generation.length() > 128 ||
          deadline < 1 || deadline > MAX_SAFE || deadline != policy.retainUntil) {
        throw bad("invalid_epoch_authority");
      }
      this.generation = generation;
      this.deadline = deadline;
    }
  }

  static final class Outcome {
    final Kind kind;
    /**
     * True when process saw a sequence at or below lastEvent, that is a replay; false for an event
     * applied now or deferred.
     */
    final boolean duplicate;

    Outcome(Kind kind, boolean duplicate) {
      this.kind = kind;
      this.duplicate = duplicate;
    }
  }

  /**
   * Snapshot of an outgoing_accepted projection taken inside one transaction. Inputs are kept as
   * strings so require can later prove that neither the arguments nor the stored projection have
   * changed; token is the SHA-256 hex of the projection JSON.
   */
  static final class AcceptedProjection {
    private final EpochDeviceMessages owner;
    private final Grant grant;
    private final String identity;
    private final String id;
    private final String body;
    private final String metadata;
    private final String value;
    final String eventId;
    final String token;
    final String sequence;

    private AcceptedProjection(EpochDeviceMessages owner, Grant grant, JSONObject event,
      String id, String body, JSONObject metadata, JSONObject projection) throws Exception {
      this.owner = owner;
      this.grant = grant;
      identity = event.toString();
      this.id = id;
      this.body = body;
      this.metadata = metadata == null ? null : metadata.toString();
      value = projection.toString();
      eventId = event.getString("eventId");
      token = hash(bytes(value));
      sequence = projection.getString("sequence");
    }

    /**
     * Parses the stored string again on each call, so callers get a fresh object and cannot alter
     * the snapshot.
     */
    JSONObject frame() throws Exception { return new JSONObject(value).getJSONObject("frame"); }

    /**
     * Two stages: the arguments must first equal the snapshot (instance and grant by reference,
     * event, id, body and metadata by serialized string); then a new transaction recomputes the
     * projection from the database and it must serialize identically. A row deleted or rewritten
     * since the snapshot therefore fails here, either with fresh_target_projection_changed or with
     * an error from acceptedProjectionValue.
     */
    void require(EpochDeviceMessages messages, Grant grant, JSONObject event, String id,
        String body, JSONObject metadata) {
      if (owner != messages || this.grant != grant ||
          !identity.equals(event.toString()) || !this.id.equals(id) ||
          !this.body.equals(body) ||
          !Objects.equals(this.metadata, metadata == null ? null : metadata.toString())) {
        throw bad("fresh_target_projection_changed");
      }
      messages.tx(grant, database -> {
        JSONObject current = messages.acceptedProjectionValue(database, grant, event, id, body,
          metadata);
        if (!value.equals(current.toString())) {
          throw bad("fresh_target_projection_changed");
        }
        return null;
      });
    }
  }

  /**
   * Result of retainedPreparation: in PENDING only request is set (it includes the wire), in
   * SETTLED only settlement is set. Both are held as strings and parsed again on each access.
   */
  static final class RetainedPreparation {
    enum State { PENDING, SETTLED }

    final State state;
    private final String request;
    private final String settlement;

    private RetainedPreparation(State state, JSONObject request, JSONObject settlement) {
      this.state = state;
      this.request = request == null ? null : request.toString();
      this.settlement = settlement == null ? null : settlement.toString();
    }

    JSONObject request() throws Exception {
      return request == null ? null : new JSONObject(request);
    }

    JSONObject settlement() throws Exception {
      return settlement == null ? null : new JSONObject(settlement);
    }
  }

  private final AccountDeviceStore store;
  private final KeyProtector protector;
  /**
   * Snapshot compared byte for byte with the store's document entry on every check, so any change
   * to that entry makes all grant-checked calls fail with account_changed; the constructor clones
   * it so later changes to the caller's array have no effect.
   */
  private final byte[] journal;
  private final Authority authority;

  EpochDeviceMessages(AccountDeviceStore store, KeyProtector protector, byte[] journal,
    Authority authority) {
    this.store = store;
    this.protector = protector;
    this.journal = journal.clone();
    this.authority = authority;
  }

  /**
   * Reference comparison: only the same store instance counts.
   */
  boolean belongsTo(AccountDeviceStore store) { return this.store == store; }

  /**
   * epoch_channels holds one row per context, with value the sealed channel JSON and size its
   * plaintext length. Projection and opaque rows are keyed by (channel_id, event_id). Outcomes are
   * keyed by sequence and also unique per event id, so process can look them up by sequence and
   * retainedPreparation by event id, and a second record for either key throws.
   */
  static void createTables(SQLiteDatabase database) {
    database.execSQL("CREATE TABLE epoch_channels (id TEXT PRIMARY KEY NOT NULL," +
      "revision INTEGER NOT NULL,size INTEGER NOT NULL,value BLOB NOT NULL)");
    database.execSQL("CREATE TABLE epoch_projection (channel_id TEXT NOT NULL," +
      "event_id TEXT NOT NULL,sequence INTEGER NOT NULL,size INTEGER NOT NULL," +
      "value BLOB NOT NULL,PRIMARY KEY(channel_id,event_id))");
    database.execSQL("CREATE INDEX epoch_projection_order ON epoch_projection" +
      "(channel_id,sequence)");
    database.execSQL("CREATE TABLE epoch_opaque (channel_id TEXT NOT NULL," +
      "event_id TEXT NOT NULL,sequence INTEGER NOT NULL,expires_at INTEGER NOT NULL," +
      "size INTEGER NOT NULL,value BLOB NOT NULL,PRIMARY KEY(channel_id,event_id))");
    // Serves pruneExpiredOpaqueAt, which filters and orders by expires_at.
    database.execSQL("CREATE INDEX epoch_opaque_expiry ON epoch_opaque(expires_at)");
    database.execSQL("CREATE TABLE epoch_outcomes (channel_id TEXT NOT NULL," +
      "sequence INTEGER NOT NULL,event_id TEXT NOT NULL,value BLOB NOT NULL," +
      "PRIMARY KEY(channel_id,sequence),UNIQUE(channel_id,event_id))");
  }

  private interface Work<T> { T run(SQLiteDatabase database) throws Exception; }

  /**
   * Checks run both before and after the work. Work that leaves channel usage malformed or over
   * quota, or that runs past the grant deadline or a member expiry, fails inside the transaction
   * callback instead of returning.
   */
  private <T> T tx(Grant grant, Work<T> work) {
    return store.transaction(database -> {
      check(database, grant);
      channelUsage(database);
      T result = work.run(database);
      channelUsage(database);
      check(database, grant);
      return result;
    });
  }

  /**
   * Order: authority, journal, grant deadline, then each member's expiry, all against a single
   * clock reading. A member with null expiresAt never expires here.
   */
  private void check(SQLiteDatabase database, Grant grant) throws Exception {
    if (authority == null) throw bad("epoch_protocol_disabled");
    authority.check(grant);
    if (!MessageDigest.isEqual(journal, store.read(database, "document"))) {
      throw bad("account_changed");
    }
    long now = System.currentTimeMillis();
    if (grant.deadline <= now) throw bad("channel_expired");
    for (PrimaryDeviceMessages.Member member : grant.policy.members) {
      if (member.expiresAt != null && member.expiresAt <= now) throw bad("member_expired");
    }
  }

  /**
   * SHA-256 hex over a JSON array of the protocol version, policy fields, memberBinding, deadline,
   * generation and per-member tuples. bootstrap stores it and load recomputes it, so any change to
   * members, deadline or generation makes the existing channel unreadable with that grant
   * (channel_binding_changed). Changing the order of the put calls changes the hash for every
   * stored channel.
   */
  private static String binding(Grant grant) throws Exception {
    PrimaryDeviceMessages.Policy policy = grant.policy;
    JSONArray members = new JSONArray();
    for (PrimaryDeviceMessages.Member member : policy.members) {
      members.put(new JSONArray().put(member.id).put(member.accountId).put(member.key)
        .put(member.expiresAt == null ? JSONObject.NULL : member.expiresAt));
    }
    return hash(bytes(new JSONArray().put(PROTOCOL_VERSION).put(policy.contextId)
      .put(policy.digest).put(grant.memberBinding).put(policy.selfId).put(policy.leader)
      .put(policy.conversationId == null ? JSONObject.NULL : policy.conversationId)
      .put(policy.selfChat).put(policy.groupChat).put(grant.deadline)
      .put(grant.generation).put(members).toString()));
  }

  /**
   * Policy JSON handed to the native steps. Byte strings go out as arrays of 0..255 integers via
   * numbers(), member keys are URL-safe base64 decoded first, and key_package is always an empty
   * array.
   */
  private static byte[] nativePolicy(Grant grant, long epoch) throws Exception {
    validEpoch(epoch);
    JSONArray members = new JSONArray();
    for (PrimaryDeviceMessages.Member member : grant.policy.members) {
      members.put(new JSONObject()
        .put("identity", numbers(bytes(member.id)))
        .put("public_key", numbers(Base64.getUrlDecoder().decode(member.key)))
        .put("key_package", new JSONArray()));
    }
    return bytes(new JSONObject()
      .put("group_id", numbers(bytes(grant.policy.contextId)))
      .put("epoch", epoch).put("members", members).toString());
  }

  /**
   * Returns the first policy member whose id matches, or throws untrusted_actor; used both to
   * authorize event authors and to find this device's own entry.
   */
  private static PrimaryDeviceMessages.Member member(Grant grant, String id) {
    return grant.policy.members.stream().filter(item -> item.id.equals(id)).findFirst()
      .orElseThrow(() -> bad("untrusted_actor"));
  }

  /**
   * First checks the persisted JSON itself: version 1, and identity and public_key arrays equal to
   * this device's id bytes and decoded key. Then it runs the native inspection with the policy and
   * requires the reported epoch and pending flag to match the expectation, which is how every
   * state change is verified before it is stored.
   */
  private void inspectNative(Grant grant, byte[] state, long epoch, boolean pending)
      throws Exception {
    if (state.length < 1 || state.length > MAX_STATE) throw bad("invalid_epoch_state");
    JSONObject persisted = new JSONObject(new String(state, StandardCharsets.UTF_8));
    PrimaryDeviceMessages.Member self = member(grant, grant.policy.selfId);
    if (persisted.getInt("version") != 1 ||
        !Arrays.equals(array(persisted.getJSONArray("identity")), bytes(self.id)) ||
        !Arrays.equals(array(persisted.getJSONArray("public_key")),
          Base64.getUrlDecoder().decode(self.key))) {
      throw bad("wrong_epoch_identity");
    }
    // Element 1 of the result carries the group JSON; the whole result, including element 0, is
    // wiped even when the comparison throws.
    byte[][] inspected = NativeMls.step(state, 25, nativePolicy(grant, epoch));
    try {
      JSONObject group = new JSONObject(new String(inspected[1], StandardCharsets.UTF_8));
      if (group.getLong("epoch") != epoch || group.getBoolean("pending") != pending) {
        throw bad("wrong_native_epoch");
      }
    } finally {
      wipe(inspected);
    }
  }

  /**
   * expectedRevision −1 accepts any revision; a non-negative value must equal the stored one, so a
   * caller holding revision 4 gets revision_changed once another save has made it 5. The seal
   * label includes the revision, so a blob only opens under the revision it was written for.
   */
  private JSONObject load(SQLiteDatabase database, Grant grant, long expectedRevision)
      throws Exception {
    long revision;
    JSONObject channel;
    try (Cursor cursor = database.rawQuery("SELECT revision,size,value FROM epoch_channels " +
        "WHERE id=?", new String[] { grant.policy.contextId })) {
      if (!cursor.moveToFirst()) throw bad("channel_missing");
      revision = cursor.getLong(0);
      if (expectedRevision >= 0 && expectedRevision != revision) {
        throw bad("revision_changed");
      }
      channel = open("channel", grant.policy.contextId + ":" + revision,
        cursor.getBlob(2), MAX_ROW);
      // The size column must equal the plaintext length and the embedded revision must equal the
      // column, which ties the row's metadata to its sealed content.
      if (bytes(channel.toString()).length != cursor.getLong(1) ||
          channel.getLong("revision") != revision) {
        throw bad("channel_binding_changed");
      }
    }
    // Checked before protocolVersion because the placeholder row written by revoke has only
    // version, revision and revoked, and reading protocolVersion from it would throw a JSON error
    // instead.
    if (channel.getBoolean("revoked")) throw bad("channel_revoked");
    if (channel.getInt("protocolVersion") != PROTOCOL_VERSION ||
        !channel.getString("binding").equals(binding(grant))) {
      throw bad("channel_binding_changed");
    }
    // The active state is decoded, checked as a non-pending state at the stored epoch, and zeroed
    // before the channel is returned.
    byte[] active = un64(channel.getString("active"), MAX_STATE);
    try {
      inspectNative(grant, active, channel.getLong("epoch"), false);
    } finally {
      Arrays.fill(active, (byte) 0);
    }
    return channel;
  }

  /**
   * Increments the JSON revision, then writes a row conditioned on the old value. create allows −1
   * so that bootstrap's −1 becomes stored revision 0; for example, an update of revision 3 writes
   * 4 where revision=3.
   */
  private void save(SQLiteDatabase database, Grant grant, JSONObject channel, boolean create)
      throws Exception {
    long revision = channel.getLong("revision");
    if (revision >= MAX_SAFE || revision < (create ? -1 : 0)) {
      throw bad("revision_exhausted");
    }
    channel.put("revision", revision + 1);
    writeChannel(database, grant.policy.contextId, revision, channel, create);
  }

  /**
   * Scans every channel row in the account, not only this context. Each row must have integer
   * revision and size, a blob value whose length is exactly size + 29 and whose first byte is
   * 0x01, and in-range numbers. More than 256 rows or more than 96 MiB of plaintext raises
   * account_epoch_quota. Returns {count, bytes}.
   */
  private static long[] channelUsage(SQLiteDatabase database) {
    long count = 0;
    long bytes = 0;
    try (Cursor cursor = database.rawQuery("SELECT typeof(revision),revision,typeof(size)," +
        "size,typeof(value),length(value),hex(substr(value,1,1)) FROM epoch_channels", null)) {
      while (cursor.moveToNext()) {
        if (!"integer".equals(cursor.getString(0)) ||
            !"integer".equals(cursor.getString(2)) || !"blob".equals(cursor.getString(4))) {
          throw bad("channel_usage_corrupt");
        }
        long revision = cursor.getLong(1);
        long envelopeSize = cursor.getLong(3);
        if (revision < 0 || revision > MAX_SAFE || envelopeSize < 1 ||
            envelopeSize > MAX_ROW || cursor.getLong(5) != envelopeSize + 29 ||
            !"01".equals(cursor.getString(6))) {
          throw bad("channel_usage_corrupt");
        }
        try {
          count = Math.addExact(count, 1);
          bytes = Math.addExact(bytes, envelopeSize);
        } catch (ArithmeticException ignored) {
          throw bad("channel_usage_corrupt");
        }
        if (count > 256 || bytes > 96L * 1024 * 1024) {
          throw bad("account_epoch_quota");
        }
      }
    }
    return new long[] { count, bytes };
  }

  /**
   * The quota is computed as current total minus the replaced row's size plus the new size; for
   * example, a 10 MiB total where a 2 MiB row becomes 3 MiB gives 11 MiB. An insert is also
   * refused once 256 rows exist.
   */
  private void writeChannel(SQLiteDatabase database, String id, long revision, JSONObject channel,
    boolean insert) throws Exception {
    byte[] plain = bytes(channel.toString());
    try {
      if (plain.length < 1 || plain.length > MAX_ROW) throw bad("channel_quota");
      long[] usage = channelUsage(database);
      long replacedSize = 0;
      if (!insert) {
        try (Cursor cursor = database.rawQuery("SELECT size FROM epoch_channels WHERE id=? " +
            "AND revision=?", new String[] { id, Long.toString(revision) })) {
          if (!cursor.moveToFirst()) throw bad("revision_changed");
          replacedSize = cursor.getLong(0);
        }
      }
      long totalAfter;
      try {
        totalAfter = Math.addExact(Math.subtractExact(usage[1], replacedSize), plain.length);
      } catch (ArithmeticException ignored) {
        throw bad("channel_usage_corrupt");
      }
      if (totalAfter < 1 || totalAfter > 96L * 1024 * 1024 ||
          (insert && usage[0] >= 256)) throw bad("account_epoch_quota");
      ContentValues values = new ContentValues();
      values.put("id", id);
      values.put("revision", revision + 1);
      values.put("size", plain.length);
      // The seal label ends in revision + 1, the same revision load will use to open this row.
      values.put("value", protector.seal("epoch:channel:" + id + ":" + (revision + 1), plain));
      if (insert) {
        database.insertOrThrow("epoch_channels", null, values);
      } else if (database.update("epoch_channels", values, "id=? AND revision=?",
          new String[] { id, Long.toString(revision) }) != 1) {
        throw bad("revision_changed");
      }
      // Runs the usage scan again so the freshly written row's stored shape is validated before
      // the transaction returns.
      channelUsage(database);
    } finally {
      Arrays.fill(plain, (byte) 0);
    }
  }

  /**
   * Works on a clone of active so this copy can be wiped without touching the caller's array.
   * lastEvent and epoch are validated before the transaction opens.
   */
  void bootstrap(Grant grant, byte[] active, long epoch, String lastEvent) {
    byte[] nativeState = active.clone();
    long last = sequence(lastEvent);
    validEpoch(epoch);
    try {
      tx(grant, database -> {
        if (exists(database, "epoch_channels", "id", grant.policy.contextId)) {
          throw bad("channel_exists");
        }
        // The account's stored primary key must equal this device's decoded member key, so a
        // channel cannot be created for a different account's device.
        byte[] primary = store.read(database, "primary-key");
        if (!Arrays.equals(primary, Base64.getUrlDecoder().decode(
            member(grant, grant.policy.selfId).key))) {
          throw bad("wrong_account_primary");
        }
        inspectNative(grant, nativeState, epoch, false);
        // Initial record: revision −1 (stored as 0), sendCounter 0, pending, ownAccepted and
        // terminal null, and needsDrain true, so no prepare can run until confirmDrained has
        // matched a head.
        save(database, grant, new JSONObject()
          .put("version", 1).put("protocolVersion", PROTOCOL_VERSION)
          .put("binding", binding(grant)).put("revision", -1)
          .put("revoked", false).put("active", b64(nativeState))
          .put("epoch", epoch).put("lastEvent", last).put("sendCounter", 0)
          .put("pending", JSONObject.NULL).put("ownAccepted", JSONObject.NULL)
          .put("terminal", JSONObject.NULL).put("needsDrain", true), true);
        return null;
      });
    } finally {
      Arrays.fill(nativeState, (byte) 0);
    }
  }

  /**
   * Requires that no channel row exists and that no projection, opaque or outcome rows remain for
   * the context, then bootstraps at lastEvent 0. bootstrap opens its own tx call, so its checks
   * run again inside this callback.
   */
  String installFreshCheckpoint(Grant grant, byte[] active, long epoch) {
    byte[] nativeState = active.clone();
    try {
      return tx(grant, database -> {
        if (exists(database, "epoch_channels", "id", grant.policy.contextId)) {
          throw bad("channel_exists");
        }
        for (String table : new String[] { "epoch_projection", "epoch_opaque",
            "epoch_outcomes" }) {
          if (exists(database, table, "channel_id", grant.policy.contextId)) {
            throw bad("fresh_epoch_orphan");
          }
        }
        bootstrap(grant, nativeState, epoch, "0");
        // Expecting revision 0 confirms that only the bootstrap write happened. The returned value
        // is the SHA-256 of the stored channel JSON, which identifies this checkpoint.
        JSONObject channel = load(database, grant, 0);
        if (channel.getLong("lastEvent") != 0 || channel.getLong("sendCounter") != 0 ||
            !channel.isNull("pending") || !channel.isNull("ownAccepted") ||
            !channel.isNull("terminal") || !channel.getBoolean("needsDrain")) {
          throw bad("fresh_epoch_checkpoint_changed");
        }
        return hash(bytes(channel.toString()));
      });
    } finally {
      Arrays.fill(nativeState, (byte) 0);
    }
  }

  /**
   * Counters and lastEvent are returned as decimal strings. pending is reduced to its ten
   * immutable fields, so the wire, candidate and base hashes are not exposed here.
   */
  JSONObject status(Grant grant) {
    return tx(grant, database -> {
      JSONObject channel = load(database, grant, -1);
      return new JSONObject().put("protocolVersion", PROTOCOL_VERSION)
        .put("actorCounter", Long.toString(channel.getLong("sendCounter")))
        .put("revision", channel.getLong("revision"))
        .put("epoch", channel.getLong("epoch"))
        .put("lastEvent", Long.toString(channel.getLong("lastEvent")))
        .put("needsDrain", channel.getBoolean("needsDrain"))
        .put("pending", channel.isNull("pending") ? JSONObject.NULL :
          immutable(channel.getJSONObject("pending")))
        .put("ownAccepted", channel.isNull("ownAccepted") ? JSONObject.NULL :
          copy(channel.getJSONObject("ownAccepted")));
    });
  }

  /**
   * The head must carry the protocol version, channel and member binding exactly, a valid epoch
   * and lastEvent, and an expiresAt equal to the grant deadline, which must still lie in the
   * future.
   */
  private static void head(Grant grant, JSONObject head) throws Exception {
    exact(head, new JSONObject().put("protocolVersion", PROTOCOL_VERSION)
      .put("channelId", grant.policy.contextId).put("memberBinding", grant.memberBinding));
    validEpoch(integer(head, "epoch"));
    sequence(head.getString("lastEvent"));
    if (integer(head, "expiresAt") != grant.deadline ||
        grant.deadline <= System.currentTimeMillis()) {
      throw bad("wrong_head_deadline");
    }
  }

  /**
   * The head is copied before the transaction so later changes by the caller have no effect. The
   * drain is confirmed only with nothing pending or ownAccepted and a head whose epoch and
   * lastEvent equal the local ones; clearing needsDrain is what unlocks the next prepare.
   */
  void confirmDrained(Grant grant, long revision, JSONObject head) {
    JSONObject frozen = copy(head);
    tx(grant, database -> {
      JSONObject channel = load(database, grant, revision);
      head(grant, frozen);
      if (!channel.isNull("pending") || !channel.isNull("ownAccepted")) {
        throw bad("pending_transition");
      }
      if (integer(frozen, "epoch") != channel.getLong("epoch") ||
          sequence(frozen.getString("lastEvent")) != channel.getLong("lastEvent")) {
        throw bad("drain_required");
      }
      channel.put("needsDrain", false);
      save(database, grant, channel, false);
      return null;
    });
  }

  JSONObject prepareCommit(Grant grant, long revision) {
    // A null id selects the commit path in prepare.
    return prepare(grant, revision, null, null, null);
  }

  JSONObject prepareApp(Grant grant, long revision, String id, String body,
    JSONObject photo) {
    messageId(id);
    return prepare(grant, revision, id, body, photo == null ? null : copy(photo));
  }

  /**
   * Requires no pending step, needsDrain false and no ownAccepted. The next counter yields a
   * deterministic eventId, so the same counter always gives the same id. A commit's plaintext is
   * the native policy and its candidate must report pending=true; an app message's plaintext is
   * the encoded frame and its candidate must not be pending.
   */
  private JSONObject prepare(Grant grant, long revision, String id, String body,
      JSONObject photo) {
    return tx(grant, database -> {
      JSONObject channel = load(database, grant, revision);
      if (!channel.isNull("pending")) throw bad("pending_transition");
      if (channel.getBoolean("needsDrain") || !channel.isNull("ownAccepted")) {
        throw bad("drain_required");
      }
      long counter = channel.getLong("sendCounter");
      if (counter >= MAX_SAFE) throw bad("send_counter_exhausted");
      // For example, sendCounter 4 gives actorCounter "5"; the counter is saved even if the step
      // is later settled as not_accepted.
      long nextCounter = counter + 1;
      String eventId = eventId(grant.policy.contextId, grant.policy.selfId, nextCounter);
      String kind = id == null ? "commit" : "app";
      byte[] active = un64(channel.getString("active"), MAX_STATE);
      byte[][] stepped = null;
      byte[] plain = null;
      try {
        plain = id == null ? nativePolicy(grant, channel.getLong("epoch")) :
          EpochApplicationCodec.encode(grant.policy, id, body, photo);
        stepped = NativeMls.step(active, id == null ? 22 : 6, plain);
        inspectNative(grant, stepped[0], channel.getLong("epoch"), id == null);
        wire(stepped[1]);
        // Only commits carry parentLastEvent, as a decimal string; apps carry null, matching the
        // rule in eventShape. candidate is the stepped native state, held until settle; active
        // stays unchanged until then.
        JSONObject pending = new JSONObject().put("protocolVersion", PROTOCOL_VERSION)
          .put("actorCounter", Long.toString(nextCounter)).put("channelId", grant.policy.contextId)
          .put("eventId", eventId).put("kind", kind).put("epoch", channel.getLong("epoch"))
          .put("parentLastEvent", id == null ? Long.toString(channel.getLong("lastEvent")) :
            JSONObject.NULL).put("memberBinding", grant.memberBinding)
          .put("wireHash", hash(stepped[1])).put("wireSize", stepped[1].length)
          .put("wire", b64(stepped[1])).put("candidate", b64(stepped[0]))
          .put("baseHash", hash(active)).put("baseEpoch", channel.getLong("epoch"))
          .put("baseLastEvent", channel.getLong("lastEvent"))
          .put("clientMessageId", id == null ? JSONObject.NULL : id)
          .put("frame", id == null ? JSONObject.NULL :
            EpochApplicationCodec.parse(grant.policy, grant.policy.selfId, plain));
        channel.put("sendCounter", nextCounter).put("pending", pending);
        save(database, grant, channel, false);
        // The returned request has the immutable fields plus the wire; candidate and the base
        // fields stay inside the channel record.
        return request(pending);
      } finally {
        Arrays.fill(active, (byte) 0);
        if (plain != null) Arrays.fill(plain, (byte) 0);
        wipe(stepped);
      }
    });
  }

  JSONObject pending(Grant grant) {
    return tx(grant, database -> {
      JSONObject channel = load(database, grant, -1);
      // Returns null when no step is pending.
      return channel.isNull("pending") ? null : request(channel.getJSONObject("pending"));
    });
  }

  private static JSONObject request(JSONObject pending) throws Exception {
    return immutable(pending).put("wire", pending.getString("wire"));
  }

  /**
   * Splits the pending request into an append part (with the wire) and a settle part (with
   * wireHash and wireSize). It runs after pending's own transaction, and a missing field becomes
   * invalid_pending_record.
   */
  JSONObject requests(Grant grant) {
    JSONObject pending = pending(grant);
    if (pending == null) return null;
    try {
      JSONObject append = new JSONObject();
      JSONObject settle = new JSONObject();
      for (String field : Arrays.asList("protocolVersion", "actorCounter", "eventId", "kind",
          "epoch", "parentLastEvent", "memberBinding")) {
        append.put(field, pending.get(field));
        settle.put(field, pending.get(field));
      }
      append.put("wire", pending.getString("wire"));
      settle.put("wireHash", pending.getString("wireHash"))
        .put("wireSize", pending.getInt("wireSize"));
      return new JSONObject().put("channelId", grant.policy.contextId)
        .put("append", append).put("settle", settle);
    } catch (JSONException ignored) { throw bad("invalid_pending_record"); }
  }

  /**
   * The claim must have exactly ten keys (the immutable field set), this channel and kind app.
   * Three places are searched in order: the current pending step, with its wire hash and size
   * checked again; the terminal settlement; and an OWN_APP outcome row found by event id. If none
   * matches, the result is fresh_target_reconciliation_required, which also happens once compact
   * has removed the outcome.
   */
  RetainedPreparation retainedPreparation(Grant grant, JSONObject request) {
    JSONObject proof = copy(request);
    return tx(grant, database -> {
      JSONObject channel = load(database, grant, -1);
      if (proof.length() != 10 ||
          !proof.getString("channelId").equals(grant.policy.contextId) ||
          !proof.getString("kind").equals("app")) {
        throw bad("fresh_target_claim_changed");
      }
      if (!channel.isNull("pending")) {
        JSONObject pending = channel.getJSONObject("pending");
        if (pending.getString("eventId").equals(proof.getString("eventId"))) {
          exact(pending, proof);
          byte[] wire = un64(pending.getString("wire"), MAX_WIRE);
          try {
            if (!hash(wire).equals(proof.getString("wireHash")) ||
                wire.length != proof.getInt("wireSize")) {
              throw bad("pending_binding_changed");
            }
          } finally {
            Arrays.fill(wire, (byte) 0);
          }
          return new RetainedPreparation(RetainedPreparation.State.PENDING,
            request(pending), null);
        }
      }
      if (!channel.isNull("terminal")) {
        JSONObject terminal = channel.getJSONObject("terminal");
        if (terminal.getString("eventId").equals(proof.getString("eventId"))) {
          exact(terminal, proof);
          return new RetainedPreparation(RetainedPreparation.State.SETTLED, null,
            settlement(terminal));
        }
      }
      try (Cursor cursor = database.rawQuery("SELECT sequence,value FROM epoch_outcomes " +
          "WHERE channel_id=? AND event_id=?",
          new String[] { grant.policy.contextId, proof.getString("eventId") })) {
        if (cursor.moveToFirst()) {
          long sequence = cursor.getLong(0);
          JSONObject outcome = open("outcome", grant.policy.contextId + ":" + sequence,
            cursor.getBlob(1), 4096);
          JSONObject accepted = outcome.getJSONObject("event");
          exact(accepted, proof);
          if (!outcome.getString("kind").equals(Kind.OWN_APP.name()) ||
              !accepted.getString("author").equals(grant.policy.selfId) ||
              sequence(accepted.getString("sequence")) != sequence) {
            throw bad("fresh_target_claim_changed");
          }
          // Builds a settlement from the recorded event; nextEpoch is the event's own epoch
          // because an app message does not advance the epoch.
          JSONObject settlement = immutable(accepted)
            .put("status", "accepted").put("sequence", accepted.getString("sequence"))
            .put("nextEpoch", accepted.getLong("epoch"))
            .put("acceptedAt", accepted.getLong("acceptedAt"))
            .put("expiresAt", accepted.getLong("expiresAt"));
          return new RetainedPreparation(RetainedPreparation.State.SETTLED, null,
            settlement);
        }
      }
      throw bad("fresh_target_reconciliation_required");
    });
  }

  /**
   * With no pending step the call is a replay: the body must match the stored terminal settlement,
   * otherwise no_pending_transition. With a pending step, the body must match its immutable
   * fields, its counter and eventId must still be the current ones, and the base epoch, lastEvent
   * and active hash must be unchanged since prepare.
   */
  void settle(Grant grant, long revision, JSONObject settlement) {
    JSONObject body = copy(settlement);
    tx(grant, database -> {
      JSONObject channel = load(database, grant, revision);
      if (channel.isNull("pending")) {
        if (channel.isNull("terminal")) throw bad("no_pending_transition");
        exact(body, channel.getJSONObject("terminal"));
        return null;
      }
      JSONObject pending = channel.getJSONObject("pending");
      exact(body, immutable(pending));
      if (counter(pending) != channel.getLong("sendCounter") ||
          !pending.getString("eventId").equals(eventId(grant.policy.contextId,
            grant.policy.selfId, channel.getLong("sendCounter")))) {
        throw bad("pending_counter_changed");
      }
      if (pending.getLong("baseEpoch") != channel.getLong("epoch") ||
          pending.getLong("baseLastEvent") != channel.getLong("lastEvent")) {
        throw bad("pending_base_changed");
      }
      byte[] active = un64(channel.getString("active"), MAX_STATE);
      byte[] candidate = un64(pending.getString("candidate"), MAX_STATE);
      byte[] wire = un64(pending.getString("wire"), MAX_WIRE);
      byte[][] settled = null;
      try {
        if (!hash(active).equals(pending.getString("baseHash")) ||
            !hash(wire).equals(pending.getString("wireHash")) ||
            wire.length != pending.getInt("wireSize")) {
          throw bad("pending_binding_changed");
        }
        String kind = pending.getString("kind");
        String status = body.getString("status");
        boolean commit = kind.equals("commit");
        if (!commit && !kind.equals("app")) throw bad("invalid_pending_kind");
        inspectNative(grant, candidate, channel.getLong("epoch"), commit);
        // A not_accepted body must have null sequence, nextEpoch, acceptedAt and expiresAt. A
        // commit candidate is stepped again to a non-pending state and the old buffer is zeroed by
        // replace; in both kinds the resulting state becomes active at the same epoch, while the
        // used counter stays consumed.
        if (status.equals("not_accepted")) {
          exact(body, new JSONObject().put("sequence", JSONObject.NULL)
            .put("nextEpoch", JSONObject.NULL).put("acceptedAt", JSONObject.NULL)
            .put("expiresAt", JSONObject.NULL));
          if (commit) {
            settled = NativeMls.step(candidate, 26, nativePolicy(grant, channel.getLong("epoch")));
            candidate = replace(candidate, settled[0].clone());
          }
          inspectNative(grant, candidate, channel.getLong("epoch"), false);
          channel.put("active", b64(candidate));
        } else if (!status.equals("accepted")) {
          throw bad("settlement_not_final");
        } else {
          // For an accepted commit, sequence must be lastEvent + 1 and nextEpoch epoch + 1; for
          // example, lastEvent 7 at epoch 3 needs sequence 8 and nextEpoch 4. The COMMIT outcome
          // is recorded here, so process later treats that sequence as a replay.
          acceptance(grant, body, kind);
          long sequence = sequence(body.getString("sequence"));
          if (commit) {
            if (sequence != next(channel.getLong("lastEvent")) ||
                integer(body, "nextEpoch") != channel.getLong("epoch") + 1) {
              throw bad("wrong_commit_settlement");
            }
            settled = NativeMls.step(candidate, 23, nativePolicy(grant, channel.getLong("epoch")));
            inspectNative(grant, settled[0], channel.getLong("epoch") + 1, false);
            channel.put("active", b64(settled[0]))
              .put("epoch", channel.getLong("epoch") + 1).put("lastEvent", sequence);
            record(database, grant, body, grant.policy.selfId, Kind.COMMIT);
          } else if (sequence > channel.getLong("lastEvent") &&
              integer(body, "nextEpoch") == channel.getLong("epoch") &&
              channel.isNull("ownAccepted")) {
            channel.put("active", b64(candidate)).put("ownAccepted", copy(body));
            project(database, grant, body, "outgoing_accepted",
              pending.getJSONObject("frame"));
          } else {
            throw bad("wrong_app_settlement");
          }
        }
        // The terminal settlement is kept so a repeated settle with the same body succeeds, and
        // needsDrain forces another confirmDrained before the next prepare.
        channel.put("pending", JSONObject.NULL).put("terminal", settlement(body))
          .put("needsDrain", true);
        save(database, grant, channel, false);
        compact(database, grant, channel.getLong("lastEvent"));
        return null;
      } finally {
        Arrays.fill(active, (byte) 0);
        Arrays.fill(candidate, (byte) 0);
        Arrays.fill(wire, (byte) 0);
        wipe(settled);
      }
    });
  }

  /**
   * Opaque pruning runs before the transaction and only for app frames that carry a wire. A
   * sequence at or below lastEvent is a replay: it must match the stored outcome exactly and is
   * reported as a duplicate, or as STALE if the outcome has been compacted away.
   */
  Outcome process(Grant grant, long revision, JSONObject head, JSONObject frame) {
    JSONObject freshHead = copy(head);
    JSONObject event = copy(frame);
    if ("app".equals(event.optString("kind")) && !event.isNull("wire")) {
      store.pruneExpiredEpochOpaque(OPAQUE_BATCH);
    }
    return tx(grant, database -> {
      JSONObject channel = load(database, grant, revision);
      head(grant, freshHead);
      eventShape(grant, event);
      long sequence = sequence(event.getString("sequence"));
      long last = channel.getLong("lastEvent");
      if (sequence <= last) {
        JSONObject outcome = outcome(database, grant, sequence);
        if (outcome == null) return new Outcome(Kind.STALE, true);
        exact(event, outcome.getJSONObject("event"));
        checkedWireOrExpired(grant, event);
        return new Outcome(Kind.valueOf(outcome.getString("kind")), true);
      }
      if (!channel.isNull("pending")) throw bad("pending_must_settle");
      // Only the very next sequence at the current epoch is accepted, and only when the head
      // already covers it: with lastEvent 9, sequence 10 proceeds while 11 is journal_gap.
      if (sequence != next(last) ||
          integer(event, "epoch") != channel.getLong("epoch") ||
          integer(freshHead, "epoch") < channel.getLong("epoch") ||
          sequence(freshHead.getString("lastEvent")) < sequence) {
        throw bad("journal_gap");
      }
      String author = event.getString("author");
      String kind = event.getString("kind");
      PrimaryDeviceMessages.Member member = member(grant, author);
      JSONObject own = channel.isNull("ownAccepted") ? null :
        channel.getJSONObject("ownAccepted");
      // This device's own accepted message echoing back: it must match ownAccepted field by field.
      // No native step runs because the candidate already became active at settle; lastEvent
      // advances and ownAccepted is cleared.
      if (own != null && event.getString("eventId").equals(own.getString("eventId"))) {
        exact(event, immutable(own));
        exact(event, new JSONObject().put("sequence", own.getString("sequence"))
          .put("author", grant.policy.selfId).put("acceptedAt", own.getLong("acceptedAt"))
          .put("expiresAt", own.getLong("expiresAt")));
        checkedWireOrExpired(grant, event);
        channel.put("lastEvent", sequence).put("ownAccepted", JSONObject.NULL)
          .put("needsDrain", true);
        record(database, grant, event, author, Kind.OWN_APP);
        save(database, grant, channel, false);
        compact(database, grant, sequence);
        return new Outcome(Kind.OWN_APP, false);
      }
      // While an own message is outstanding, events at or after its sequence and any commit are
      // refused until the echo arrives; earlier events from others still proceed.
      if (own != null && (sequence >= sequence(own.getString("sequence")) ||
          kind.equals("commit"))) {
        throw bad("own_app_awaits_drain");
      }
      // Any other event authored by this device is refused, since only settled own messages may be
      // accepted.
      if (author.equals(grant.policy.selfId)) throw bad("own_event_not_accepted");
      byte[] wire = checkedWireOrExpired(grant, event);
      // A null result means retention expired: UNAVAILABLE is recorded and lastEvent advances
      // without touching native state.
      if (wire == null) {
        record(database, grant, event, author, Kind.UNAVAILABLE);
        channel.put("lastEvent", sequence).put("needsDrain", true);
        save(database, grant, channel, false);
        compact(database, grant, sequence);
        return new Outcome(Kind.UNAVAILABLE, false);
      }
      byte[] active = un64(channel.getString("active"), MAX_STATE);
      byte[][] stepped = null;
      try {
        Kind outcome;
        if (kind.equals("commit")) {
          // A commit must name the current lastEvent as parent, and the head must already show the
          // next epoch; the stepped state must report epoch + 1.
          if (!Long.toString(last).equals(event.getString("parentLastEvent")) ||
              integer(freshHead, "epoch") < channel.getLong("epoch") + 1) {
            throw bad("wrong_commit_parent");
          }
          stepped = NativeMls.step(active, 24, nativePolicy(grant, channel.getLong("epoch")),
            wire, bytes(author), Base64.getUrlDecoder().decode(member.key));
          inspectNative(grant, stepped[0], channel.getLong("epoch") + 1, false);
          channel.put("epoch", channel.getLong("epoch") + 1);
          outcome = Kind.COMMIT;
        } else {
          // A native rejection with exactly this message returns DEFERRED before anything is
          // saved, so lastEvent stays and the same sequence must be presented again; any other
          // exception propagates.
          if (!event.isNull("parentLastEvent")) throw bad("wrong_app_parent");
          try {
            stepped = NativeMls.step(active, 10, wire, bytes(author),
              Base64.getUrlDecoder().decode(member.key));
          } catch (IllegalStateException rejected) {
            if (!"MLS operation rejected".equals(rejected.getMessage())) throw rejected;
            return new Outcome(Kind.DEFERRED, false);
          }
          inspectNative(grant, stepped[0], channel.getLong("epoch"), false);
          JSONObject plain;
          try {
            // Only codec format errors divert the payload to the opaque table; other parse
            // failures propagate and abort the transaction.
            plain = EpochApplicationCodec.parse(grant.policy, author, stepped[1]);
          } catch (Exception exception) {
            if (!EpochApplicationCodec.formatError(exception)) throw exception;
            plain = null;
          }
          if (plain == null) {
            opaque(database, grant, event, stepped[1]);
            outcome = Kind.OPAQUE;
          } else {
            project(database, grant, event, "incoming", plain);
            outcome = Kind.MESSAGE;
          }
        }
        // The new state, lastEvent, outcome row and channel save are all written inside the same
        // transaction callback, followed by outcome compaction.
        channel.put("active", b64(stepped[0])).put("lastEvent", sequence).put("needsDrain", true);
        record(database, grant, event, author, outcome);
        save(database, grant, channel, false);
        compact(database, grant, sequence);
        return new Outcome(outcome, false);
      } finally {
        Arrays.fill(active, (byte) 0);
        Arrays.fill(wire, (byte) 0);
        wipe(stepped);
      }
    });
  }

  /**
   * Inputs are copied before the transaction; the snapshot captures this instance and the grant so
   * require can compare them by reference.
   */
  AcceptedProjection acceptedProjection(Grant grant, JSONObject accepted, String id,
      String body, JSONObject photo) {
    JSONObject event = copy(accepted);
    JSONObject freshPhoto = photo == null ? null : copy(photo);
    messageId(id);
    return tx(grant, database -> new AcceptedProjection(this, grant, event, id, body,
      freshPhoto, acceptedProjectionValue(database, grant, event, id, body,
        freshPhoto)));
  }

  /**
   * The claim must be this device's app event with the derived eventId. The stored projection must
   * have exactly four keys (event, sequence, direction, frame, as project writes for outgoing
   * rows) and direction outgoing_accepted. lastEvent must already cover its sequence, and an
   * OWN_APP outcome with a 14-key event must exist. Finally the frame is re-encoded from id, body
   * and photo and must equal the stored frame, so a different message text fails.
   */
  private JSONObject acceptedProjectionValue(SQLiteDatabase database,
      Grant grant, JSONObject accepted, String id, String body, JSONObject photo)
      throws Exception {
    JSONObject channel = load(database, grant, -1);
    if (accepted.length() != 10 ||
        !accepted.getString("channelId").equals(grant.policy.contextId) ||
        !accepted.getString("kind").equals("app") ||
        !accepted.getString("memberBinding").equals(grant.memberBinding) ||
        !accepted.getString("eventId").equals(eventId(grant.policy.contextId,
          grant.policy.selfId, counter(accepted)))) {
      throw bad("fresh_target_claim_changed");
    }
    String eventId = accepted.getString("eventId");
    JSONObject projection;
    try (Cursor cursor = database.rawQuery(
        "SELECT sequence,size,value FROM epoch_projection WHERE channel_id=? " +
            "AND event_id=?", new String[] { grant.policy.contextId, eventId })) {
      if (!cursor.moveToFirst()) throw bad("fresh_target_projection_missing");
      projection = open("projection", grant.policy.contextId + ":" + eventId,
        cursor.getBlob(2), 65536);
      if (bytes(projection.toString()).length != cursor.getInt(1) ||
          projection.length() != 4 ||
          !projection.getString("direction").equals("outgoing_accepted")) {
        throw bad("fresh_target_projection_changed");
      }
      if (projection.getJSONObject("event").length() != 10) {
        throw bad("fresh_target_projection_changed");
      }
      exact(projection.getJSONObject("event"), accepted);
      long sequence = sequence(projection.getString("sequence"));
      if (sequence != cursor.getLong(0) ||
          channel.getLong("lastEvent") < sequence) {
        throw bad("fresh_target_own_event_pending");
      }
      JSONObject outcome = outcome(database, grant, sequence);
      if (outcome == null || outcome.length() != 2 ||
          !outcome.getString("kind").equals(Kind.OWN_APP.name())) {
        throw bad("fresh_target_own_event_missing");
      }
      JSONObject ownEvent = outcome.getJSONObject("event");
      if (ownEvent.length() != 14) {
        throw bad("fresh_target_projection_changed");
      }
      exact(ownEvent, accepted);
      if (!ownEvent.getString("author").equals(grant.policy.selfId) ||
          sequence(ownEvent.getString("sequence")) != sequence) {
        throw bad("fresh_target_projection_changed");
      }
      acceptance(grant, ownEvent, "app");
      byte[] expectedFrame = EpochApplicationCodec.encode(grant.policy, id, body, photo);
      try {
        JSONObject expected = EpochApplicationCodec.parse(grant.policy,
          grant.policy.selfId, expectedFrame);
        if (!expected.toString().equals(projection.getJSONObject("frame").toString())) {
          throw bad("fresh_target_projection_changed");
        }
      } finally {
        Arrays.fill(expectedFrame, (byte) 0);
      }
    }
    return projection;
  }

  /**
   * Pages are ordered by sequence, oldest first, at most limit rows in 1..100. Each token is the
   * hash a later acknowledgeProjection must present.
   */
  List<JSONObject> projections(Grant grant, int limit) {
    if (limit < 1 || limit > 100) throw bad("invalid_page");
    return tx(grant, database -> {
      load(database, grant, -1);
      List<JSONObject> result = new ArrayList<>();
      try (Cursor cursor = database.rawQuery("SELECT event_id,size,value FROM epoch_projection " +
          "WHERE channel_id=? ORDER BY sequence LIMIT ?",
          new String[] { grant.policy.contextId, Integer.toString(limit) })) {
        while (cursor.moveToNext()) {
          JSONObject projection = open("projection", grant.policy.contextId + ":" +
            cursor.getString(0), cursor.getBlob(2), 65536);
          if (bytes(projection.toString()).length != cursor.getInt(1)) {
            throw bad("projection_corrupt");
          }
          result.add(new JSONObject().put("eventId", cursor.getString(0))
            .put("token", hash(bytes(projection.toString()))).put("value", projection));
        }
      }
      return result;
    });
  }

  /**
   * Same result shape as incomingApplication, but the frame body must hold photo content.
   */
  JSONObject incomingPhoto(Grant grant, String eventId) {
    uuid(eventId);
    return tx(grant, database -> {
      JSONObject projection = incomingPhotoValue(database, grant, eventId);
      return new JSONObject().put("eventId", eventId)
        .put("token", hash(bytes(projection.toString()))).put("value", projection);
    });
  }

  private JSONObject incomingPhotoValue(SQLiteDatabase database, Grant grant,
      String eventId) throws Exception {
    JSONObject projection = incomingApplicationValue(database, grant, eventId);
    if (DevicePhotoBody.content(projection.getJSONObject("frame").getString("body")) == null) {
      throw bad("epoch_incoming_photo_required");
    }
    return projection;
  }

  JSONObject incomingApplication(Grant grant, String eventId) {
    uuid(eventId);
    return tx(grant, database -> {
      JSONObject projection = incomingApplicationValue(database, grant, eventId);
      return new JSONObject().put("eventId", eventId)
        .put("token", hash(bytes(projection.toString()))).put("value", projection);
    });
  }

  /**
   * The row must be an incoming projection whose sequence is at least 1, agrees with its JSON and
   * is covered by lastEvent. The acceptance comes from the projection, or else from a MESSAGE
   * outcome. It must be a 14-key event by the frame's sender with the same sequence, and it is
   * checked through eventShape with wire null and availability retention_expired, so the fields
   * are validated without a wire.
   */
  private JSONObject incomingApplicationValue(SQLiteDatabase database, Grant grant,
      String eventId) throws Exception {
    JSONObject channel = load(database, grant, -1);
    JSONObject projection;
    long sequence;
    try (Cursor cursor = database.rawQuery("SELECT sequence,size,value FROM epoch_projection " +
        "WHERE channel_id=? AND event_id=?", new String[] { grant.policy.contextId, eventId })) {
      if (!cursor.moveToFirst()) throw bad("epoch_incoming_photo_missing");
      sequence = cursor.getLong(0);
      projection = open("projection", grant.policy.contextId + ":" + eventId,
        cursor.getBlob(2), 65536);
      if (bytes(projection.toString()).length != cursor.getLong(1)) {
        throw bad("projection_corrupt");
      }
    }
    if (!projection.getString("direction").equals("incoming") ||
        sequence < 1 || sequence(projection.getString("sequence")) != sequence ||
        channel.getLong("lastEvent") < sequence) throw bad("epoch_incoming_photo_changed");
    JSONObject frame = projection.getJSONObject("frame");
    JSONObject incomingEvent = projection.getJSONObject("event");
    if (incomingEvent.length() != 10 || !incomingEvent.getString("eventId").equals(eventId) ||
        !incomingEvent.getString("kind").equals("app")) {
      throw bad("epoch_incoming_photo_changed");
    }
    String senderId = frame.getString("senderDevice");
    EpochApplicationCodec.validateStored(grant.policy, senderId, frame);
    JSONObject event = projection.optJSONObject("acceptance");
    if (event == null) {
      JSONObject outcome = outcome(database, grant, sequence);
      if (outcome == null || !outcome.getString("kind").equals(Kind.MESSAGE.name())) {
        throw bad("epoch_photo_acceptance_missing");
      }
      event = outcome.getJSONObject("event");
    }
    if (event.length() != 14 || !event.getString("author").equals(senderId) ||
        sequence(event.getString("sequence")) != sequence) {
      throw bad("epoch_incoming_photo_changed");
    }
    exact(event, incomingEvent);
    eventShape(grant, copy(event).put("wire", JSONObject.NULL)
      .put("availability", "retention_expired"));
    // The acceptance is written into the returned value, so the token hash computed by callers
    // covers it.
    projection.put("acceptance", copy(event));
    return projection;
  }

  /**
   * phase must be saved or received, and the token must equal the hash of the current projection.
   * The descriptor must have eight keys: the seven built here, with its event minus channelId
   * (nine keys), plus an expiresAt in 1..grant deadline.
   */
  void recordIncomingPhoto(Grant grant, String source, String eventId, String token,
      JSONObject descriptor, String phase) {
    uuid(eventId);
    hashId(token);
    JSONObject photo = copy(descriptor);
    if (!phase.equals("saved") && !phase.equals("received")) {
      throw bad("epoch_photo_phase");
    }
    tx(grant, database -> {
      JSONObject projection = incomingPhotoValue(database, grant, eventId);
      if (!hash(bytes(projection.toString())).equals(token)) {
        throw bad("epoch_photo_projection_changed");
      }
      JSONObject frame = projection.getJSONObject("frame");
      JSONObject event = projection.getJSONObject("event");
      // The body content starts with the fixed prefix; the substring after it is parsed as the
      // photo JSON.
      JSONObject nativePhoto = new JSONObject(DevicePhotoBody.content(frame.getString("body"))
        .substring("shumim-photo-v1:".length()));
      JSONObject expectedMedia = new JSONObject().put("version", 1).put("event", copy(event))
        .put("mediaId", DevicePhotoObject.id(source, grant.policy.conversationId,
          grant.policy.contextId, frame.getString("senderAccount"),
          frame.getString("id"), nativePhoto.getString("id")))
        .put("semanticMessageId", frame.getString("id")).put("index", 0)
        .put("sha256", nativePhoto.getString("sha256"))
        .put("size", nativePhoto.getLong("size"));
      expectedMedia.getJSONObject("event").remove("channelId");
      if (photo.length() != 8 || photo.getJSONObject("event").length() != 9) {
        throw bad("epoch_photo_descriptor_changed");
      }
      JSONObject expected = copy(expectedMedia);
      expected.remove("event");
      exact(photo, expected);
      exact(photo.getJSONObject("event"), expectedMedia.getJSONObject("event"));
      long expiry = integer(photo, "expiresAt");
      if (expiry < 1 || expiry > grant.deadline) {
        throw bad("epoch_photo_descriptor_changed");
      }
      JSONObject recorded = projection.optJSONObject("photoReceipt");
      // The first receipt must be saved; later calls must carry the identical descriptor. received
      // may follow saved or received, but saved after received is refused.
      if (recorded != null) {
        if (!recorded.getString("descriptor").equals(photo.toString()) ||
            (phase.equals("saved") && !recorded.getString("phase").equals("saved"))) {
          throw bad("epoch_photo_receipt_changed");
        }
      } else if (!phase.equals("saved")) {
        throw bad("epoch_photo_save_required");
      }
      projection.put("photoReceipt", new JSONObject()
        .put("descriptor", photo.toString()).put("phase", phase));
      byte[] bytes = bytes(projection.toString());
      try {
        if (bytes.length > 65536) throw bad("projection_quota");
        long previousSize;
        try (Cursor cursor = database.rawQuery("SELECT size FROM epoch_projection " +
            "WHERE channel_id=? AND event_id=?", new String[] { grant.policy.contextId, eventId })) {
          if (!cursor.moveToFirst()) throw bad("epoch_incoming_photo_missing");
          previousSize = cursor.getLong(0);
        }
        long[] channelUsage = projectionUsage(database, " WHERE channel_id=?",
          new String[] { grant.policy.contextId });
        long[] accountUsage = projectionUsage(database, "", null);
        // The old row size is subtracted before adding the new one; a channel may hold 8 MiB and
        // the account 32 MiB of projection plaintext.
        if (channelUsage[1] - previousSize + bytes.length > 8_388_608L ||
            accountUsage[1] - previousSize + bytes.length > 33_554_432L) {
          throw bad("epoch_queue_quota");
        }
        ContentValues values = new ContentValues();
        values.put("size", bytes.length);
        values.put("value", seal("projection", grant.policy.contextId + ":" + eventId, projection));
        if (database.update("epoch_projection", values, "channel_id=? AND event_id=?",
            new String[] { grant.policy.contextId, eventId }) != 1) {
          throw bad("epoch_photo_projection_changed");
        }
        projectionUsage(database, "", null);
      } finally {
        Arrays.fill(bytes, (byte) 0);
      }
      return null;
    });
  }

  /**
   * The channel is loaded only to run its checks; the returned binding is recomputed from the
   * grant.
   */
  String historyBinding(Grant grant) {
    return tx(grant, database -> {
      load(database, grant, -1);
      return binding(grant);
    });
  }

  /**
   * The recheck runs before the transaction opens and returns the token. A missing row returns
   * quietly, so repeating an acknowledgement succeeds. When a file is required, the receipt phase
   * must be received before the row is deleted.
   */
  void acknowledgePhotoHistory(Grant grant, String eventId,
      EpochHistoryStore.Committed committed) throws Exception {
    if (committed.application()) throw bad("epoch_history_receipt_kind");
    String token = committed.recheck(this, grant, eventId);
    tx(grant, database -> {
      load(database, grant, -1);
      try (Cursor cursor = database.rawQuery("SELECT 1 FROM epoch_projection " +
          "WHERE channel_id=? AND event_id=?", new String[] { grant.policy.contextId, eventId })) {
        if (!cursor.moveToFirst()) return null;
      }
      JSONObject projection = incomingPhotoValue(database, grant, eventId);
      if (!hash(bytes(projection.toString())).equals(token) ||
          (committed.requiresFile() && !projection.getJSONObject("photoReceipt")
            .getString("phase").equals("received"))) {
        throw bad("epoch_history_projection_changed");
      }
      database.delete("epoch_projection", "channel_id=? AND event_id=?",
        new String[] { grant.policy.contextId, eventId });
      return null;
    });
  }

  /**
   * Only ordinary non-media application frames are deleted here; photos go through
   * acknowledgePhotoHistory.
   */
  void acknowledgeApplicationHistory(Grant grant, String eventId,
      EpochHistoryStore.Committed committed) throws Exception {
    if (!committed.application()) throw bad("epoch_history_receipt_kind");
    String token = committed.recheck(this, grant, eventId);
    tx(grant, database -> {
      load(database, grant, -1);
      try (Cursor cursor = database.rawQuery("SELECT 1 FROM epoch_projection " +
          "WHERE channel_id=? AND event_id=?", new String[] { grant.policy.contextId, eventId })) {
        if (!cursor.moveToFirst()) return null;
      }
      JSONObject projection = incomingApplicationValue(database, grant, eventId);
      if (!EpochApplicationCodec.ordinaryNonMedia(projection.getJSONObject("frame")) ||
          !hash(bytes(projection.toString())).equals(token)) {
        throw bad("epoch_history_projection_changed");
      }
      database.delete("epoch_projection", "channel_id=? AND event_id=?",
        new String[] { grant.policy.contextId, eventId });
      return null;
    });
  }

  /**
   * A missing row is a no-op so repeat calls succeed. Incoming projections are never deleted here
   * and must go through the history handoff methods; the error text tells which one.
   */
  void acknowledgeProjection(Grant grant, String eventId, String token) {
    uuid(eventId);
    hashId(token);
    tx(grant, database -> {
      load(database, grant, -1);
      try (Cursor cursor = database.rawQuery("SELECT value FROM epoch_projection " +
          "WHERE channel_id=? AND event_id=?", new String[] { grant.policy.contextId, eventId })) {
        if (!cursor.moveToFirst()) return null;
        JSONObject current = open("projection", grant.policy.contextId + ":" + eventId,
          cursor.getBlob(0), 65536);
        if (!hash(bytes(current.toString())).equals(token)) {
          throw bad("projection_ack_mismatch");
        }
        if (current.getString("direction").equals("incoming")) {
          throw bad(DevicePhotoBody.content(current.getJSONObject("frame").getString("body")) != null ?
            "epoch_photo_projection_handoff_required" :
            "epoch_application_projection_handoff_required");
        }
      }
      database.delete("epoch_projection", "channel_id=? AND event_id=?",
        new String[] { grant.policy.contextId, eventId });
      return null;
    });
  }

  /**
   * Uses store.transaction directly, so no grant, journal or deadline checks run; only the context
   * id format is checked.
   */
  int pruneOpaque(Grant grant) {
    uuid(grant.policy.contextId);
    return store.transaction(database -> pruneExpiredOpaqueAt(database, grant.policy.contextId,
      OPAQUE_BATCH, System.currentTimeMillis()));
  }

  /** Removes at most a bounded number of expired sealed opaque rows. */
  static int pruneExpiredOpaque(SQLiteDatabase database, int limit) {
    return pruneExpiredOpaqueAt(database, null, limit, System.currentTimeMillis());
  }

  /**
   * Collects up to limit expired rows ordered by expiry, deletes each by key, then requires the
   * account totals to drop by exactly those counts and bytes. For example, 10 rows and 5000 bytes
   * before, removing rows of 700 and 300 bytes, must leave 8 rows and 4000 bytes.
   */
  private static int pruneExpiredOpaqueAt(SQLiteDatabase database, String channelId, int limit,
      long now) {
    if (limit < 1 || limit > OPAQUE_BATCH || now < 1 || now > MAX_SAFE) {
      throw bad("invalid_opaque_cleanup");
    }
    if (channelId != null) uuid(channelId);
    long[] before = opaqueUsage(database, "", null);
    List<String[]> expired = new ArrayList<>();
    long removedBytes = 0;
    String where = channelId == null ? "expires_at<=?" : "channel_id=? AND expires_at<=?";
    // LIMIT is bound as the last argument, after the channel id and time.
    String[] arguments = channelId == null
      ? new String[] { Long.toString(now), Integer.toString(limit) }
      : new String[] { channelId, Long.toString(now), Integer.toString(limit) };
    try (Cursor cursor = database.rawQuery(
        "SELECT channel_id,event_id,size FROM epoch_opaque WHERE " + where +
            " ORDER BY expires_at,channel_id,event_id LIMIT ?", arguments)) {
      while (cursor.moveToNext()) {
        String identifier = cursor.getString(0);
        String event = cursor.getString(1);
        uuid(identifier);
        uuid(event);
        expired.add(new String[] { identifier, event });
        removedBytes += cursor.getLong(2);
      }
    }
    for (String[] identity : expired) {
      if (database.delete("epoch_opaque", "channel_id=? AND event_id=?", identity) != 1) {
        throw bad("opaque_usage_changed");
      }
    }
    long[] after = opaqueUsage(database, "", null);
    if (after[0] != before[0] - expired.size() || after[1] != before[1] - removedBytes) {
      throw bad("opaque_usage_changed");
    }
    return expired.size();
  }

  /**
   * One aggregate query per call: a CASE counts malformed rows (bad types, size outside
   * 1..OPAQUE_ROW, blob length other than size + 29, or expiry out of range), and any such row,
   * more than 4096 rows or more than 32 MiB raises opaque_usage_corrupt. where is appended
   * directly after the table name, so callers pass a leading space.
   */
  private static long[] opaqueUsage(SQLiteDatabase database, String where, String[] args) {
    try (Cursor cursor = database.rawQuery("SELECT count(*),coalesce(sum(size),0)," +
        "coalesce(sum(CASE WHEN typeof(size)<>'integer' OR size<1 OR size>" + OPAQUE_ROW +
        " OR typeof(value)<>'blob' OR length(value)<>size+29 OR typeof(expires_at)<>'integer' " +
        "OR expires_at<1 OR expires_at>" + MAX_SAFE +
        " THEN 1 ELSE 0 END),0) FROM epoch_opaque" + where, args)) {
      cursor.moveToFirst();
      long rows = cursor.getLong(0);
      long bytes = cursor.getLong(1);
      if (cursor.getLong(2) != 0 || rows < 0 || rows > 4096 || bytes < 0 ||
          bytes > 32L * 1024 * 1024) {
        throw bad("opaque_usage_corrupt");
      }
      return new long[] { rows, bytes };
    }
  }

  /**
   * Runs without a grant. If no row exists, a revoked placeholder at revision 0 is inserted, so a
   * later bootstrap fails with channel_exists; otherwise revoked is set and the revision bumped in
   * both the JSON and the row. Revoked rows still count toward the channel quota.
   */
  void revoke(String contextId) {
    uuid(contextId);
    store.transaction(database -> {
      channelUsage(database);
      try (Cursor cursor = database.rawQuery(
          "SELECT revision,size,value FROM epoch_channels WHERE id=?",
          new String[] { contextId })) {
        if (!cursor.moveToFirst()) {
          writeChannel(database, contextId, -1, new JSONObject().put("version", 1)
            .put("revision", 0).put("revoked", true), true);
          return null;
        }
        long revision = cursor.getLong(0);
        if (revision >= MAX_SAFE) throw bad("revision_exhausted");
        JSONObject channel = open("channel", contextId + ":" + revision,
          cursor.getBlob(2), MAX_ROW);
        if (bytes(channel.toString()).length != cursor.getLong(1) ||
            channel.getLong("revision") != revision) {
          throw bad("channel_binding_changed");
        }
        channel.put("revoked", true).put("revision", revision + 1);
        writeChannel(database, contextId, revision, channel, false);
      }
      return null;
    });
  }

  /**
   * Outgoing values have exactly four keys, which acceptedProjectionValue relies on; incoming ones
   * add acceptance. Limits are 1024 rows and 8 MiB per channel, 4096 rows and 32 MiB per account,
   * and 64 KiB per row.
   */
  private void project(SQLiteDatabase database, Grant grant, JSONObject event, String direction,
      JSONObject frame) throws Exception {
    JSONObject value = new JSONObject().put("event", immutable(event))
      .put("sequence", event.getString("sequence"))
      .put("direction", direction).put("frame", copy(frame));
    if (direction.equals("incoming")) {
      value.put("acceptance", immutable(event)
        .put("sequence", event.getString("sequence"))
        .put("author", event.getString("author"))
        .put("acceptedAt", event.getLong("acceptedAt"))
        .put("expiresAt", event.getLong("expiresAt")));
    }
    insertSized(database, grant, "epoch_projection", "projection", event, value, 1024,
      8_388_608L, 4096, 33_554_432L, 65536, false);
  }

  /**
   * The raw plaintext is stored base64-encoded, so a 262,144-byte payload becomes about 350 KB of
   * JSON, within the OPAQUE_ROW limit.
   */
  private void opaque(SQLiteDatabase database, Grant grant, JSONObject event, byte[] plain)
      throws Exception {
    if (plain.length > 262144) throw bad("application_size");
    insertSized(database, grant, "epoch_opaque", "opaque", event, new JSONObject()
      .put("event", immutable(event)).put("author", event.getString("author"))
      .put("sequence", event.getString("sequence")).put("raw", b64(plain)),
      1024, 8_388_608L, 4096, 33_554_432L, OPAQUE_ROW, true);
  }

  /**
   * Checks the channel quota, then the account quota, then inserts under a seal label matching the
   * one open uses, and rescans usage afterwards. A second row for the same event makes
   * insertOrThrow throw.
   */
  private void insertSized(SQLiteDatabase database, Grant grant, String table, String kind,
      JSONObject event, JSONObject value, int channelMax, long channelBytes, int accountMax,
      long accountBytes, int maximum, boolean expired) throws Exception {
    String eventId = event.getString("eventId");
    byte[] plain = bytes(value.toString());
    if (plain.length > maximum) throw bad("projection_quota");
    try {
      quota(database, table, " WHERE channel_id=?", new String[] { grant.policy.contextId },
        channelMax, channelBytes, plain.length);
      quota(database, table, "", null, accountMax, accountBytes, plain.length);
      ContentValues values = new ContentValues();
      values.put("channel_id", grant.policy.contextId); values.put("event_id", eventId);
      values.put("sequence", sequence(event.getString("sequence")));
      values.put("size", plain.length);
      // Expiry is the earlier of the event's own expiry and now plus seven days.
      if (expired) {
        values.put("expires_at", Math.min(event.getLong("expiresAt"),
          System.currentTimeMillis() + APP_TTL));
      }
      values.put("value", protector.seal("epoch:" + kind + ":" + grant.policy.contextId + ":" +
        eventId, plain));
      database.insertOrThrow(table, null, values);
      if (table.equals("epoch_projection")) projectionUsage(database, "", null);
      else opaqueUsage(database, "", null);
    } finally { Arrays.fill(plain, (byte) 0); }
  }

  /**
   * The same validation as channelUsage, applied to projections, plus an integer sequence of at
   * least 1; a where clause narrows it to one channel.
   */
  private static long[] projectionUsage(SQLiteDatabase database, String where,
      String[] args) {
    long rows = 0;
    long bytes = 0;
    try (Cursor cursor = database.rawQuery("SELECT typeof(size),size,typeof(value),length(value)," +
        "hex(substr(value,1,1)),typeof(sequence),sequence FROM epoch_projection" +
        where, args)) {
      while (cursor.moveToNext()) {
        if (!"integer".equals(cursor.getString(0)) ||
            !"blob".equals(cursor.getString(2)) ||
            !"integer".equals(cursor.getString(5))) {
          throw bad("projection_usage_corrupt");
        }
        long size = cursor.getLong(1);
        if (size < 1 || size > 65536 || cursor.getLong(3) != size + 29 ||
            !"01".equals(cursor.getString(4)) || cursor.getLong(6) < 1) {
          throw bad("projection_usage_corrupt");
        }
        try {
          rows = Math.addExact(rows, 1);
          bytes = Math.addExact(bytes, size);
        } catch (ArithmeticException ignored) {
          throw bad("projection_usage_corrupt");
        }
        if (rows > 4096 || bytes > 32L * 1024 * 1024) {
          throw bad("epoch_queue_quota");
        }
      }
    }
    return new long[] { rows, bytes };
  }

  /**
   * Refuses when the row count has already reached the limit or the new total would exceed the
   * byte cap; for example, a channel with 1023 rows still takes one more, but one with 1024 does
   * not.
   */
  private static void quota(SQLiteDatabase database, String table, String where, String[] args,
      int rows, long bytes, int size) {
    long[] usage = table.equals("epoch_opaque") ? opaqueUsage(database, where, args) :
      table.equals("epoch_projection") ? projectionUsage(database, where, args) :
      null;
    if (usage == null) throw bad("unsupported_epoch_quota");
    long total;
    try { total = Math.addExact(usage[1], size); }
    catch (ArithmeticException ignored) { throw bad("epoch_queue_quota"); }
    if (size < 1 || usage[0] >= rows || total > bytes) throw bad("epoch_queue_quota");
  }

  /**
   * The stored event is the ten immutable fields plus sequence, author, acceptedAt and expiresAt,
   * fourteen keys, beside kind; the 14- and 2-key checks elsewhere depend on this shape.
   */
  private void record(SQLiteDatabase database, Grant grant, JSONObject event, String author,
      Kind kind) throws Exception {
    JSONObject acceptedEvent = immutable(event).put("sequence", event.getString("sequence"))
      .put("author", author).put("acceptedAt", event.getLong("acceptedAt"))
      .put("expiresAt", event.getLong("expiresAt"));
    JSONObject outcome = new JSONObject().put("event", acceptedEvent).put("kind", kind.name());
    long sequence = sequence(event.getString("sequence"));
    ContentValues values = new ContentValues();
    values.put("channel_id", grant.policy.contextId); values.put("sequence", sequence);
    values.put("event_id", event.getString("eventId"));
    values.put("value", seal("outcome", grant.policy.contextId + ":" + sequence, outcome));
    database.insertOrThrow("epoch_outcomes", null, values);
  }

  /**
   * Returns null when no outcome exists for the sequence, either never recorded or already
   * compacted.
   */
  private JSONObject outcome(SQLiteDatabase database, Grant grant, long sequence) throws Exception {
    try (Cursor cursor = database.rawQuery("SELECT value FROM epoch_outcomes WHERE channel_id=? " +
        "AND sequence=?", new String[] { grant.policy.contextId, Long.toString(sequence) })) {
      return cursor.moveToFirst() ? open("outcome", grant.policy.contextId + ":" + sequence,
        cursor.getBlob(0), 4096) : null;
    }
  }

  /**
   * Keeps only the latest 256 outcomes per channel: with last 300, sequences up to 44 are deleted,
   * and replays of those later return STALE.
   */
  private static void compact(SQLiteDatabase database, Grant grant, long last) {
    if (last > 256) {
      database.delete("epoch_outcomes", "channel_id=? AND sequence<=?",
        new String[] { grant.policy.contextId, Long.toString(last - 256) });
    }
  }

  /**
   * A null wire is allowed only for an app event with no parent, availability retention_expired
   * and an expiresAt already past; it returns null. Otherwise availability must be available and
   * the decoded wire must match wireSize and wireHash. The caller owns the returned array and
   * zeroes it.
   */
  private static byte[] checkedWireOrExpired(Grant grant, JSONObject event) throws Exception {
    if (event.isNull("wire")) {
      if (!event.getString("kind").equals("app") || !event.isNull("parentLastEvent") ||
          !event.getString("availability").equals("retention_expired") ||
          integer(event, "expiresAt") > System.currentTimeMillis()) {
        throw bad("unavailable_not_skippable");
      }
      return null;
    }
    if (!event.getString("availability").equals("available")) throw bad("wrong_availability");
    byte[] wire = un64(event.getString("wire"), MAX_WIRE);
    if (wire.length != event.getInt("wireSize") ||
        !hash(wire).equals(event.getString("wireHash"))) throw bad("wire_mismatch");
    return wire;
  }

  /**
   * Checks the fixed fields, that the author is a policy member, that eventId is derived from
   * author and counter, that the parent rule fits the kind, the wire digest and size ranges, and
   * the acceptance times.
   */
  private static void eventShape(Grant grant, JSONObject event) throws Exception {
    exact(event, new JSONObject().put("protocolVersion", PROTOCOL_VERSION)
      .put("channelId", grant.policy.contextId).put("memberBinding", grant.memberBinding));
    uuid(event.getString("eventId")); uuid(event.getString("author"));
    member(grant, event.getString("author"));
    long counter = counter(event);
    if (!event.getString("eventId").equals(eventId(grant.policy.contextId,
      event.getString("author"), counter))) throw bad("counter_identity_mismatch");
    if (!event.has("wire") || !event.has("availability")) throw bad("missing_event_wire");
    validEpoch(integer(event, "epoch"));
    sequence(event.getString("sequence"));
    String kind = event.getString("kind");
    if (!kind.equals("app") && !kind.equals("commit")) throw bad("event_kind");
    if (kind.equals("app")) {
      if (!event.isNull("parentLastEvent")) throw bad("wrong_app_parent");
    } else {
      sequence(event.getString("parentLastEvent"));
    }
    hashId(event.getString("wireHash")); long size = integer(event, "wireSize");
    if (size < 1 || size > MAX_WIRE) throw bad("wire_size");
    acceptance(grant, event, kind);
  }

  /**
   * For example, acceptedAt 1000 lets an app event expire no later than 604,801,000, and never
   * after the grant deadline; commits are limited only by the deadline.
   */
  private static void acceptance(Grant grant, JSONObject event, String kind) throws Exception {
    long accepted = integer(event, "acceptedAt"); long expires = integer(event, "expiresAt");
    if (accepted < 1 || expires <= accepted || expires > grant.deadline ||
        (kind.equals("app") && expires > accepted + APP_TTL)) {
      throw bad("invalid_acceptance");
    }
  }

  /**
   * The ten fields shared by pending steps, events and settlements; a missing field makes get
   * throw.
   */
  private static JSONObject immutable(JSONObject event) throws Exception {
    JSONObject result = new JSONObject();
    for (String name : Arrays.asList("protocolVersion", "actorCounter", "channelId", "eventId",
        "kind", "epoch", "parentLastEvent", "memberBinding", "wireHash", "wireSize")) {
      result.put(name, event.get(name));
    }
    return result;
  }

  /**
   * Ten immutable fields plus the five settlement fields, fifteen keys in all.
   */
  private static JSONObject settlement(JSONObject event) throws Exception {
    JSONObject result = immutable(event);
    for (String name : Arrays.asList("status", "sequence", "nextEpoch", "acceptedAt", "expiresAt"))
      result.put(name, event.get(name));
    return result;
  }

  /**
   * Labels have the form epoch:kind:id, and open must be given the same label to unseal.
   */
  private byte[] seal(String kind, String id, JSONObject value) throws Exception {
    return protector.seal("epoch:" + kind + ":" + id, bytes(value.toString()));
  }

  /**
   * The size limit is checked after unsealing, and the plaintext is zeroed whether parsing
   * succeeds or fails.
   */
  private JSONObject open(String kind, String id, byte[] sealed, int maximum) throws Exception {
    byte[] plain = protector.open("epoch:" + kind + ":" + id, sealed);
    try {
      if (plain.length > maximum) throw bad("stored_epoch_size");
      return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    } finally { Arrays.fill(plain, (byte) 0); }
  }

  private static boolean exists(SQLiteDatabase database, String table, String column, String value) {
    // The table and column are concatenated into the SQL; in this class they are passed as
    // literals.
    try (Cursor cursor = database.rawQuery("SELECT 1 FROM " + table + " WHERE " + column + "=?",
        new String[] { value })) { return cursor.moveToFirst(); }
  }

  /**
   * Only keys of expected are compared; extra keys in actual are ignored, and a key missing from
   * actual makes get throw. Numbers compare as longs and floating values never match, so an
   * expected 5 matches Integer or Long 5 but not 5.0.
   */
  private static void exact(JSONObject actual, JSONObject expected) throws Exception {
    Iterator<String> names = expected.keys();
    while (names.hasNext()) {
      String name = names.next();
      Object actualValue = actual.get(name);
      Object expectedValue = expected.get(name);
      boolean same = expectedValue == JSONObject.NULL ? actualValue == JSONObject.NULL :
        expectedValue instanceof Number ?
          actualValue instanceof Number && !(actualValue instanceof Float) &&
            !(actualValue instanceof Double) &&
            ((Number) actualValue).longValue() == ((Number) expectedValue).longValue() :
          expectedValue.equals(actualValue);
      if (!same) throw bad("event_binding_mismatch");
    }
  }

  /**
   * Only Integer or Long values in 0..MAX_SAFE pass; decimals and strings are rejected.
   */
  private static long integer(JSONObject value, String key) throws Exception {
    Object number = value.get(key);
    if (!(number instanceof Integer || number instanceof Long) ||
        ((Number) number).longValue() < 0 || ((Number) number).longValue() > MAX_SAFE) {
      throw bad("invalid_integer");
    }
    return ((Number) number).longValue();
  }

  /**
   * Decimal text without leading zeros, up to 19 digits; values past Long.MAX_VALUE such as
   * "9999999999999999999" fail parseLong and become invalid_sequence.
   */
  private static long sequence(String value) {
    if (value == null || !value.matches("0|[1-9][0-9]{0,18}")) throw bad("invalid_sequence");
    try { return Long.parseLong(value); }
    catch (NumberFormatException ignored) { throw bad("invalid_sequence"); }
  }

  /**
   * The counter must be a JSON string, not a number, holding 1..MAX_SAFE.
   */
  private static long counter(JSONObject value) throws Exception {
    Object text = value.get("actorCounter");
    if (!(text instanceof String)) throw bad("invalid_actor_counter");
    long counter = sequence((String) text);
    if (counter < 1 || counter > MAX_SAFE) throw bad("invalid_actor_counter");
    return counter;
  }

  private static long next(long value) {
    if (value == Long.MAX_VALUE) throw bad("sequence_exhausted");
    return value + 1;
  }

  private static void validEpoch(long epoch) {
    if (epoch < 0 || epoch > MAX_SAFE) throw bad("invalid_epoch");
  }

  private static void wire(byte[] value) {
    if (value.length < 1 || value.length > MAX_WIRE) throw bad("wire_size");
  }

  /**
   * Lowercase UUIDs with version 4 or 5 and the standard variant only.
   */
  private static void uuid(String value) {
    if (value == null || !value.matches(
        "[a-f0-9]{8}-[a-f0-9]{4}-[45][a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) {
      throw bad("invalid_id");
    }
  }

  private static void messageId(String value) { uuid(value); }

  private static void hashId(String value) {
    if (value == null || !value.matches("[a-f0-9]{64}")) throw bad("invalid_digest");
  }

  /**
   * Name-based UUID: SHA-1 over the namespace's 16 bytes then the name, with the version nibble
   * set to 5 and the variant bits to 10. The same context, device and counter always give the same
   * id, which lets prepare and eventShape derive it independently.
   */
  static String eventId(String contextId, String deviceId, long counter) throws Exception {
    uuid(contextId); uuid(deviceId);
    if (counter < 1 || counter > MAX_SAFE) throw bad("invalid_counter");
    UUID namespace = UUID.fromString(contextId);
    byte[] name = bytes("shumim-epoch-event-v1:" + deviceId + ":" + counter);
    byte[] payload = ByteBuffer.allocate(16).putLong(namespace.getMostSignificantBits())
      .putLong(namespace.getLeastSignificantBits()).array();
    MessageDigest digest = MessageDigest.getInstance("SHA-1");
    digest.update(payload);
    byte[] hashed = digest.digest(name);
    hashed[6] = (byte) ((hashed[6] & 0x0f) | 0x50);
    hashed[8] = (byte) ((hashed[8] & 0x3f) | 0x80);
    ByteBuffer value = ByteBuffer.wrap(hashed);
    return new UUID(value.getLong(), value.getLong()).toString();
  }

  /**
   * Lowercase hex, always 64 characters, the form hashId accepts.
   */
  private static String hash(byte[] value) throws Exception {
    StringBuilder result = new StringBuilder();
    for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) {
      result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    }
    return result.toString();
  }

  private static byte[] bytes(String value) { return value.getBytes(StandardCharsets.UTF_8); }

  private static String b64(byte[] value) { return Base64.getEncoder().encodeToString(value); }

  /**
   * The text length is bounded before decoding; for 262,144 bytes that is ((262144+2)/3)×4 =
   * 349,528 characters. The result must re-encode to the same text, so only the canonical padded
   * encoding passes, and empty results are rejected.
   */
  private static byte[] un64(String value, int maximum) {
    if (value == null || value.length() > ((maximum + 2) / 3) * 4) throw bad("invalid_bytes");
    byte[] result = Base64.getDecoder().decode(value);
    if (result.length < 1 || result.length > maximum || !b64(result).equals(value)) {
      throw bad("invalid_bytes");
    }
    return result;
  }

  private static JSONArray numbers(byte[] value) {
    JSONArray result = new JSONArray();
    for (byte item : value) result.put(item & 0xff);
    return result;
  }

  /**
   * Each element must be an integer in 0..255.
   */
  private static byte[] array(JSONArray value) throws Exception {
    byte[] result = new byte[value.length()];
    for (int index = 0; index < result.length; index++) {
      int item = value.getInt(index);
      if (item < 0 || item > 255) throw bad("invalid_bytes");
      result[index] = (byte) item;
    }
    return result;
  }

  /**
   * A deep copy by serialization, so later changes by the caller do not reach stored or validated
   * values.
   */
  private static JSONObject copy(JSONObject value) {
    try { return new JSONObject(value.toString()); }
    catch (JSONException ignored) { throw bad("invalid_json"); }
  }

  /**
   * Zeroes the old buffer and returns the new one.
   */
  private static byte[] replace(byte[] current, byte[] next) {
    Arrays.fill(current, (byte) 0);
    return next;
  }

  private static void wipe(byte[][] values) {
    // Accepts null so finally blocks can call it before any step has produced output.
    if (values != null) for (byte[] value : values) Arrays.fill(value, (byte) 0);
  }

  /**
   * Returns rather than throws, so callers write throw bad(...) and orElseThrow can use it as a
   * supplier.
   */
  private static IllegalStateException bad(String message) {
    return new IllegalStateException(message);
  }
}
