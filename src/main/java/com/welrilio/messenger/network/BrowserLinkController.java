/*
 * Keeps one account's link journal in a Store as a small JSON document: a signed device roster
 * head and at most one pending command. The prepare methods (initialize, approve, revoke,
 * cancel-approval) sign the next roster, wrap it in a Command and write it as pending with
 * compare-and-set. acknowledge or reconcile later promote that pending roster to head. Every
 * public call re-reads and revalidates the whole journal through state(), so no parsed state is
 * kept between calls. Contact and group grants are signed only when no roster update is pending,
 * and are discarded if the journal bytes change while signing.
 */
package com.welrilio.messenger.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public final class BrowserLinkController {
  /**
   * Storage and key operations supplied by the caller. verify returns nothing, so a bad signature
   * must be reported by throwing, because checked() goes on as if it were valid. compareAndSet
   * must return false when the stored bytes differ from expected, which commit() turns into a
   * retry error. The two grant signers throw unless overridden.
   */
  public interface Store {
    void verify(
        byte[] binding,
        byte[] signature);

    byte[] read();

    boolean compareAndSet(
        byte[] expected,
        byte[] replacement);

    byte[] rootKey();

    byte[] primaryKey();

    byte[] sign(byte[] binding);

    default byte[] signContactGrant(byte[] binding) {
      throw new IllegalStateException("contact_export_unavailable");
    }

    default byte[] signGroupGrant(byte[] binding) {
      throw new IllegalStateException("group_export_unavailable");
  }
}

  /**
   * One prepared roster operation as kept in the journal's pending field. saved is the exact JSON
   * string the command was built from. digest is the hash of that string's UTF-8 bytes, and
   * acknowledge uses it to match a caller's command to the stored one.
   */
  public static final class Command {
    public final String kind, deviceId, path, body, digest;
    public final BrowserDeviceRoster.Signed roster;
    private final String saved;

    private Command(JSONObject json) {
      try {
        // Checks the object against the five listed keys before any field is read; any parse
        // failure becomes invalid_pending_link.
        BrowserDeviceRoster.exact(
            json, "kind", "deviceId", "path", "body", "roster");
        kind = BrowserDeviceRoster.string(json, "kind");
        deviceId = BrowserDeviceRoster.string(json, "deviceId");
        path = BrowserDeviceRoster.string(json, "path");
        body = BrowserDeviceRoster.string(json, "body");
        roster =
            BrowserDeviceRoster.Signed.parse(json.getJSONObject("roster"));
        saved = json.toString();
        digest = BrowserDeviceRoster.hash(
            saved.getBytes(StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw failure("invalid_pending_link", e);
    }
  }

    /**
     * Reparses saved on each call, so the object written into the journal is a fresh copy and
     * never shares state with this command.
     */
    private JSONObject json() {
      try {
        return new JSONObject(saved);
      } catch (Exception e) {
        throw failure("invalid_pending_link", e);
    }
  }
}

/**
 * Point-in-time view from one journal read; the raw bytes are cloned on construction and on every
 * document() call, so callers cannot alter them.
 */
public static final class Snapshot {
  public final BrowserDeviceRoster.Signed current;
  public final Command pending;
  private final byte[] document;

  private Snapshot(State state) {
    current = state.head;
    pending = state.pending;
    document = state.bytes.clone();
}

  public byte[] document() {
    return document.clone();
}
}

  /**
   * Result of one store read. bytes is the expected value for compare-and-set, document is the
   * parsed copy that commit() writes back after edits, and head and pending are the validated
   * rosters.
   */
  private static final class State {
    byte[] bytes;
    JSONObject document;
    BrowserDeviceRoster.Signed head;
    Command pending;
}

  public final String server, owner, origin;
  private final Store store;
  /**
   * Both keys are held in their encoded form, which is the form compared against the journal and
   * every roster.
   */
  private final String rootKey, primaryKey, credentialBinding;

  /**
   * Normalizes the identity values and reads both account keys from the store, refusing identical
   * keys. The final state() call makes construction fail unless the stored journal already matches
   * all of these values.
   */
  public BrowserLinkController(
      Store journal,
      String server,
      String owner,
      String origin,
      String credentialBinding) {
    store = Objects.requireNonNull(journal);
    this.server = BrowserDeviceRoster.server(server);
    this.owner = BrowserDeviceRoster.uuid(owner);
    this.origin = BrowserDeviceRoster.server(origin);
    if (!BrowserDeviceRoster.isHash(credentialBinding))
      throw new IllegalArgumentException("invalid_credential_binding");
    this.credentialBinding = credentialBinding;
    rootKey = BrowserDeviceRoster.key(
        BrowserDeviceRoster.b64(journal.rootKey()), 32);
    primaryKey = BrowserDeviceRoster.key(
        BrowserDeviceRoster.b64(journal.primaryKey()), 32);
    if (rootKey.equals(primaryKey))
      throw new IllegalArgumentException(
          "separate_account_keys_required");
    state();
}

  /**
   * Builds a version 1 journal with null head and null pending. It has the same nine fields and
   * normalized values that state() later requires. It must be stored before a controller is built
   * with the same arguments, or the constructor fails with account_identity_changed.
   */
  public static byte[] initialDocument(
      String server,
      String owner,
      String origin,
      String credentialBinding,
      byte[] rootKey,
      byte[] primaryKey) {
    if (!BrowserDeviceRoster.isHash(credentialBinding))
      throw new IllegalArgumentException("invalid_credential_binding");
    final String root = BrowserDeviceRoster.key(
        BrowserDeviceRoster.b64(rootKey), 32);
    final String primary = BrowserDeviceRoster.key(
        BrowserDeviceRoster.b64(primaryKey), 32);
    if (root.equals(primary))
      throw new IllegalArgumentException(
          "separate_account_keys_required");
    try {
      return bytes(new JSONObject()
          .put("version", 1)
          .put("server", BrowserDeviceRoster.server(server))
          .put("owner", BrowserDeviceRoster.uuid(owner))
          .put("origin", BrowserDeviceRoster.server(origin))
          .put("credentialBinding", credentialBinding)
          .put("rootKey", root)
          .put("primaryKey", primary)
          .put("head", JSONObject.NULL)
          .put("pending", JSONObject.NULL));
    } catch (Exception e) {
      throw failure("invalid_account_journal", e);
  }
}

  /**
   * Each of these accessors reads and validates the journal again instead of returning cached
   * values.
   */
  public Snapshot snapshot() {
    return new Snapshot(state());
}

  public Command pending() {
    return state().pending;
}

  public BrowserDeviceRoster.Signed current() {
    return state().head;
}

  /**
   * Signs a short-lived contact grant for an unexpired browser device listed in the current head.
   * A pending roster update blocks it, so the grant never refers to a head that is about to be
   * replaced.
   */
  BrowserContactGrant.Signed contactGrant(
      BrowserContactTrust.Pin contact,
      BrowserDeviceRoster.Signed authorization,
      String deviceId,
      String origin,
      long issuedAt) {
    time(issuedAt);
    final State state = state();
    requireHead(state);
    if (state.pending != null)
      throw new IllegalStateException("account_roster_update_pending");
    final BrowserDeviceRoster.Device device = state.head.body.devices
        .stream()
        .filter(candidate -> candidate.id.equals(deviceId)
            && candidate.kind.equals("browser")
            && candidate.expiresAt > issuedAt)
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException(
            "browser_not_authorized"));
    // A contact that is this account, or one whose authorization roster carries this account's
    // root key, is refused.
    if (contact.accountId.equals(owner)
        || authorization.body.rootKey.equals(rootKey))
      throw new IllegalArgumentException("invalid_contact_account");
    // Expiry is the earlier of issuedAt + 300000 and the device's own expiry; for issuedAt 1000000
    // and a device expiring at 1200000 the grant gets 1200000, otherwise 1300000.
    final BrowserContactGrant body = new BrowserContactGrant(
        server, owner, device.id, device.key,
        state.head.body.generation, state.head.body.digest, origin,
        issuedAt, Math.min(
            issuedAt + 300000L,
            device.expiresAt),
        contact, authorization);
    final BrowserContactGrant.Signed grant = new BrowserContactGrant.Signed(
        body,
        BrowserDeviceRoster.b64(store.signContactGrant(
            body.binding())));
    // Re-reads after signing: if any write landed since state() was read, the grant is thrown away
    // because it may name a stale head generation or digest.
    if (!Arrays.equals(state.bytes, store.read()))
      throw new IllegalStateException("account_roster_changed");
    return grant;
}

  /**
   * Same rules as contactGrant for groups, and the group must list this account with a roster
   * equal to the current head.
   */
  BrowserGroupGrant.Signed groupGrant(
      BrowserGroupGrant.Pin group,
      String deviceId,
      String origin,
      long issuedAt) {
    time(issuedAt);
    final State state = state();
    requireHead(state);
    if (state.pending != null)
      throw new IllegalStateException("account_roster_update_pending");
    final BrowserDeviceRoster.Device device = state.head.body.devices
        .stream()
        .filter(candidate -> candidate.id.equals(deviceId)
            && candidate.kind.equals("browser")
            && candidate.expiresAt > issuedAt)
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException(
            "browser_not_authorized"));
    final BrowserGroupGrant.Member self = group.members
        .stream()
        .filter(member -> member.accountId.equals(owner))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException(
            "group_owner_missing"));
    // Digest and signature must both match, so a group built against an older or differently
    // signed roster is refused.
    if (!self.roster.body.digest.equals(state.head.body.digest)
        || !self.roster.signature.equals(state.head.signature))
      throw new IllegalStateException("account_roster_changed");
    final BrowserGroupGrant body = new BrowserGroupGrant(
        server, owner, device.id, device.key,
        state.head.body.generation, state.head.body.digest, origin,
        issuedAt, Math.min(
            issuedAt + 300000L,
            device.expiresAt),
        group);
    final BrowserGroupGrant.Signed grant =
        new BrowserGroupGrant.Signed(
            body,
            BrowserDeviceRoster.b64(store.signGroupGrant(
                body.binding())));
    if (!Arrays.equals(state.bytes, store.read()))
      throw new IllegalStateException("account_roster_changed");
    return grant;
}

  /**
   * Idempotent: returns null once a head exists and returns the stored command when one is
   * pending, so a retry never signs a second roster. Otherwise it creates generation 1, with no
   * previous digest, holding only the primary device with no expiry.
   */
  public Command prepareInitialization() {
    final State state = state();
    if (state.head != null)
      return null;
    if (state.pending != null)
      return state.pending;

    final BrowserDeviceRoster body = new BrowserDeviceRoster(
        server, owner, rootKey, 1, null,
        Collections.singletonList(new BrowserDeviceRoster.Device(
            owner, primaryKey, "primary", null)));
    return save(state, "initialize", owner, "/v3/link/rosters",
        sign(body), null, null);
}

  /**
   * Prepares adding a scanned browser device. A pending command is returned only when it is the
   * same pairing (path, device, commitment and identity key in its roster); any other pending
   * command blocks the approval.
   */
  public Command prepareApproval(
      BrowserLinkQr.Review review, long confirmedAt) {
    if (review == null || !origin.equals(review.origin))
      throw new IllegalArgumentException("wrong_qr_origin");

    final State state = state();
    final String path = "/v3/link/pairings/"
        + review.qr.requestId + "/approve";
    if (state.pending != null) {
      try {
        if (state.pending.path.equals(path)
            && state.pending.deviceId.equals(review.deviceId)
            && BrowserDeviceRoster.string(
                new JSONObject(state.pending.body), "commitment")
                .equals(review.qr.commitment)
            && state.pending.roster.body.devices.stream().anyMatch(
                device -> device.id.equals(review.deviceId)
                    && device.key.equals(review.identityKey)))
          return state.pending;
      } catch (Exception e) {
        throw failure("pending_review_changed", e);
      }
      throw new IllegalStateException("link_operation_pending");
    }
    requireHead(state);
    time(confirmedAt);
    // The review must still be valid and expire no more than 360000 after confirmedAt: with
    // confirmedAt 1000, an expiresAt of 361000 passes and 361001 fails.
    if (review.expiresAt <= confirmedAt
        || review.expiresAt > confirmedAt + 360000L)
      throw new IllegalStateException("qr_expired_or_clock_changed");
    if (state.head.body.devices.stream()
        .anyMatch(device -> device.id.equals(review.deviceId))) {
      throw new IllegalStateException("device_already_known");
    }

    // Expired devices are dropped from the new roster, and the new browser entry gets a fixed
    // lifetime added to confirmedAt.
    final List<BrowserDeviceRoster.Device> devices =
        live(state.head.body, confirmedAt);
    devices.add(new BrowserDeviceRoster.Device(
        review.deviceId, review.identityKey, "browser",
        confirmedAt + 7689600000L));
    final BrowserDeviceRoster.Signed roster = next(state, devices);
    final String approvalEnvelope = BrowserLinkApproval.seal(
        review, owner, server, rootKey,
        roster.body.generation, roster.body.digest);
    return save(state, "approve", review.deviceId, path, roster,
        review.qr.commitment, approvalEnvelope);
  }

  /**
   * A pending revoke for the same device is returned as is; any other pending command blocks it.
   * The owner's primary entry can never be revoked.
   */
  public Command prepareRevocation(String deviceId, long revokedAt) {
    BrowserDeviceRoster.uuid(deviceId);
    time(revokedAt);
    final State state = state();
    if (state.pending != null) {
      if (!state.pending.kind.equals("revoke")
          || !state.pending.deviceId.equals(deviceId))
        throw new IllegalStateException("link_operation_pending");
      return state.pending;
    }
    requireHead(state);
    if (deviceId.equals(owner)
        || state.head.body.devices.stream()
            .noneMatch(device -> device.id.equals(deviceId)))
      throw new IllegalArgumentException("unknown_browser_device");
    // The next roster also drops every device already expired at revokedAt, not only the revoked
    // one.
    final List<BrowserDeviceRoster.Device> devices =
        live(state.head.body, revokedAt);
    devices.removeIf(device -> device.id.equals(deviceId));
    return save(
        state, "revoke", deviceId,
        "/v3/link/devices/" + deviceId + "/revoke",
        next(state, devices), null, null);
}

  /**
   * Replaces a pending approval with a roster that chains from the abandoned approval roster (its
   * generation + 1, its digest as previous) rather than from head. Both rosters go in the body,
   * and state() checks the chain against the abandoned one. A repeated call returns the stored
   * cancellation.
   */
  public Command prepareApprovalCancellation(String deviceId) {
    BrowserDeviceRoster.uuid(deviceId);
    final State state = state();
    requireHead(state);
    if (state.pending == null || !state.pending.deviceId.equals(deviceId))
      throw new IllegalStateException("no_matching_pending_link");
    if (state.pending.kind.equals("cancel-approval"))
      return state.pending;
    if (!state.pending.kind.equals("approve"))
      throw new IllegalStateException("pending_link_is_not_approval");

    final BrowserDeviceRoster.Signed abandoned =
        state.pending.roster;
    final List<BrowserDeviceRoster.Device> devices =
        new ArrayList<>(abandoned.body.devices);
    devices.removeIf(device -> device.id.equals(deviceId));
    final BrowserDeviceRoster.Signed restored =
        sign(new BrowserDeviceRoster(
            server, owner, rootKey,
            abandoned.body.generation + 1,
            abandoned.body.digest, devices));
    try {
      return savePayload(
          state, "cancel-approval", deviceId,
          "/v3/link/rosters/cancel-approval", restored,
          new JSONObject()
              .put("deviceId", deviceId)
              .put("abandonedRoster", abandoned.json())
              .put("signedRoster", restored.json()));
    } catch (Exception e) {
      throw failure("link_cancellation_prepare_failed", e);
  }
  }

  /**
   * Promotes the pending roster to head once the caller's command digest matches the stored one.
   * With nothing pending, a command whose roster already equals the head counts as done, so
   * repeated acknowledgments do not fail.
   */
  public void acknowledge(Command command) {
    final State state = state();
    if (state.pending == null) {
      if (state.head == null
          || !state.head.body.digest.equals(command.roster.body.digest))
        throw new IllegalStateException(
            "no_matching_pending_link");
      return;
    }
    if (!state.pending.digest.equals(command.digest))
      throw new IllegalStateException("pending_link_changed");
    try {
      state.document
          .put("head", state.pending.roster.json())
          .put("pending", JSONObject.NULL);
      commit(state);
    } catch (Exception e) {
      throw failure("link_commit_failed", e);
  }
  }

  /**
   * Accepts a roster seen elsewhere after checking its identity and signature. It must equal the
   * head when nothing is pending, or match the pending roster's digest and signature, which are
   * then committed through acknowledge. It never returns false; mismatches throw.
   */
  public boolean reconcile(BrowserDeviceRoster.Signed observed) {
    final State state = state();
    checked(observed);
    if (state.pending == null) {
      if (state.head == null
          || !state.head.body.digest.equals(observed.body.digest))
        throw new IllegalStateException(
            "unexpected_roster_history");
      return true;
    }
    if (!observed.body.digest.equals(state.pending.roster.body.digest)
        || !observed.signature.equals(state.pending.roster.signature))
      throw new IllegalStateException("pending_roster_mismatch");
    // acknowledge reads the journal again; a write in between shows up as pending_link_changed or
    // a failed compare-and-set.
    acknowledge(state.pending);
    return true;
  }

  /**
   * Loads the journal, refusing more than 32768 bytes before parsing. The identity fields must
   * equal this controller's values. Every exception is wrapped as account_journal_unavailable.
   */
  private State state() {
    try {
      final State state = new State();
      state.bytes = store.read();
      if (state.bytes.length > 32768)
        throw new IllegalStateException(
            "oversize_account_journal");
      state.document = new JSONObject(new String(
          state.bytes, StandardCharsets.UTF_8));
      final JSONObject doc = state.document;
      BrowserDeviceRoster.exact(
          doc, "version", "server", "owner", "origin",
          "credentialBinding", "rootKey", "primaryKey",
          "head", "pending");
      if (BrowserDeviceRoster.integer(doc.get("version")) != 1
          || !server.equals(BrowserDeviceRoster.string(doc, "server"))
          || !owner.equals(BrowserDeviceRoster.string(doc, "owner"))
          || !origin.equals(BrowserDeviceRoster.string(doc, "origin"))
          || !credentialBinding.equals(
                  BrowserDeviceRoster.string(doc, "credentialBinding"))
          || !rootKey.equals(BrowserDeviceRoster.string(doc, "rootKey"))
          || !primaryKey.equals(
                  BrowserDeviceRoster.string(doc, "primaryKey")))
        throw new IllegalStateException("account_identity_changed");
      state.head = doc.isNull("head") ? null : checked(
          BrowserDeviceRoster.Signed.parse(
              doc.getJSONObject("head")));
      state.pending = doc.isNull("pending") ? null : new Command(
          doc.getJSONObject("pending"));
      if (state.pending != null) {
        checked(state.pending.roster);
        // A cancellation chains from the abandoned approval roster.
        final BrowserDeviceRoster pending = state.pending.kind.equals(
                "cancel-approval")
            ? checked(BrowserDeviceRoster.Signed.parse(
                new JSONObject(state.pending.body)
                    .getJSONObject("abandonedRoster"))).body
            : state.pending.roster.body;
        // Pending must be the next link in the chain: with a head at generation 4 and digest D it
        // must be generation 5 with previous D, and with no head it must be generation 1.
        final boolean next = state.head == null
            ? pending.generation == 1
            : pending.generation == state.head.body.generation + 1
                && state.head.body.digest.equals(pending.previous);
        if (!next)
          throw new IllegalStateException("pending_roster_fork");
        // Also checks the body's shape per kind, so a journal edited outside this class cannot
        // yield an unchecked command.
        validateCommand(state.pending, state.head);
      }
      return state;
    } catch (Exception e) {
      throw failure("account_journal_unavailable", e);
  }
  }

  /**
   * Returns signed unchanged, only after it names this server, owner and root key, still lists the
   * owner as a primary device with the primary key, and store.verify accepts its URL-safe base64
   * signature over the roster binding.
   */
  private BrowserDeviceRoster.Signed checked(
      BrowserDeviceRoster.Signed signed) {
    final BrowserDeviceRoster roster = signed.body;
    if (!roster.server.equals(server)
        || !roster.accountId.equals(owner)
        || !roster.rootKey.equals(rootKey)
        || roster.devices.stream().noneMatch(
            device -> device.id.equals(owner)
                && device.key.equals(primaryKey)
                && device.kind.equals("primary")))
      throw new IllegalStateException("account_roster_changed");
    store.verify(
        roster.binding(),
        Base64.getUrlDecoder().decode(signed.signature));
    return signed;
  }

  /**
   * Checks a command's body against its kind and against current. It runs before a command is
   * written and again each time one is read back, so the two stay in agreement.
   */
  private void validateCommand(
      Command command, BrowserDeviceRoster.Signed current)
      throws Exception {
    final JSONObject body = new JSONObject(command.body);
    final BrowserDeviceRoster.Signed wire = BrowserDeviceRoster.Signed
        .parse(body.getJSONObject("signedRoster"));
    // The roster embedded in the body and the command's roster must carry the same digest and
    // signature.
    if (!wire.body.digest.equals(command.roster.body.digest)
        || !wire.signature.equals(command.roster.signature))
      throw new IllegalStateException("pending_wire_changed");
    switch (command.kind) {
      case "initialize":
        BrowserDeviceRoster.exact(body, "signedRoster");
        if (current != null
            || !command.path.equals("/v3/link/rosters")
            || !command.deviceId.equals(owner)
            || command.roster.body.devices.size() != 1)
          throw new IllegalStateException("invalid_initial_command");
        break;
      case "approve":
        BrowserDeviceRoster.exact(
            body, "commitment", "approvalEnvelope", "signedRoster");
        BrowserDeviceRoster.uuid(command.deviceId);
        // The path must have a 36-character id segment, the commitment must pass isHash, the
        // envelope must be 40 to 2048 URL-safe base64 characters, and the new roster must list the
        // device as a browser.
        if (current == null
            || !command.path.matches(
                "/v3/link/pairings/[0-9a-f-]{36}/approve")
            || !BrowserDeviceRoster.isHash(
                BrowserDeviceRoster.string(body, "commitment"))
            || !BrowserDeviceRoster.string(body, "approvalEnvelope")
                .matches("[A-Za-z0-9_-]{40,2048}")
            || command.roster.body.devices.stream().noneMatch(
                device -> device.id.equals(command.deviceId)
                    && device.kind.equals("browser")))
          throw new IllegalStateException("invalid_approval_command");
        break;
      case "cancel-approval": {
        BrowserDeviceRoster.exact(
            body, "deviceId", "abandonedRoster", "signedRoster");
        BrowserDeviceRoster.uuid(command.deviceId);
        final BrowserDeviceRoster abandoned = checked(
            BrowserDeviceRoster.Signed.parse(
                body.getJSONObject("abandonedRoster"))).body;
        final BrowserDeviceRoster restored = command.roster.body;
        // Rebuilds the expected restored roster from the abandoned one minus the device. The size
        // check requires exactly one entry to have been removed, and the recomputed digest must
        // equal the signed one.
        final List<BrowserDeviceRoster.Device> devices =
            new ArrayList<>(abandoned.devices);
        devices.removeIf(
            device -> device.id.equals(command.deviceId));
        if (current == null
            || !command.path.equals(
                "/v3/link/rosters/cancel-approval")
            || !command.deviceId.equals(
                BrowserDeviceRoster.string(body, "deviceId"))
            || devices.size() != abandoned.devices.size() - 1
            || current.body.devices.stream().anyMatch(
                device -> device.id.equals(command.deviceId))
            || restored.generation != abandoned.generation + 1
            || !abandoned.digest.equals(restored.previous)
            || !new BrowserDeviceRoster(
                server, owner, rootKey, restored.generation,
                abandoned.digest, devices).digest
                    .equals(restored.digest))
            throw new IllegalStateException(
                "invalid_approval_cancellation");
        break;
      }
      case "revoke":
        // The revoked device must be absent from the new roster, and the owner can never be the
        // target.
        BrowserDeviceRoster.exact(body, "signedRoster");
        BrowserDeviceRoster.uuid(command.deviceId);
        if (current == null
            || !command.path.equals(
                "/v3/link/devices/" + command.deviceId + "/revoke")
            || command.deviceId.equals(owner)
            || command.roster.body.devices.stream().anyMatch(
                device -> device.id.equals(command.deviceId)))
          throw new IllegalStateException("invalid_revocation_command");
        break;
      default:
        throw new IllegalStateException("invalid_link_command");
  }
}

  /**
   * The signature comes from the store over the roster's binding and is kept in
   * BrowserDeviceRoster.b64 form.
   */
  private BrowserDeviceRoster.Signed sign(BrowserDeviceRoster body) {
    return new BrowserDeviceRoster.Signed(
        body,
        BrowserDeviceRoster.b64(store.sign(body.binding())));
}

  /**
   * Requires a head; callers check this with requireHead first. The new roster chains from head's
   * generation and digest.
   */
  private BrowserDeviceRoster.Signed next(
      State state, List<BrowserDeviceRoster.Device> devices) {
    return sign(new BrowserDeviceRoster(
        server, owner, rootKey,
        state.head.body.generation + 1,
        state.head.body.digest, devices));
}

  /**
   * commitment and approvalEnvelope are written together and only when commitment is non-null,
   * which only prepareApproval passes.
   */
  private Command save(
      State state,
      String kind,
      String deviceId,
      String path,
      BrowserDeviceRoster.Signed roster,
      String commitment,
      String approvalEnvelope) {
    try {
      final JSONObject body = new JSONObject()
          .put("signedRoster", roster.json());
      if (commitment != null)
        body.put("commitment", commitment)
            .put("approvalEnvelope", approvalEnvelope);
      return savePayload(
          state, kind, deviceId, path, roster, body);
    } catch (Exception e) {
      throw failure("link_prepare_failed", e);
  }
  }

  /**
   * Builds the command, validates it against the current head, writes it as pending and commits.
   * The returned command's digest is the one acknowledge later compares.
   */
  private Command savePayload(
      State state,
      String kind,
      String deviceId,
      String path,
      BrowserDeviceRoster.Signed roster,
      JSONObject body)
      throws Exception {
    final Command command = new Command(new JSONObject()
        .put("kind", kind)
        .put("deviceId", deviceId)
        .put("path", path)
        .put("body", body.toString())
        .put("roster", roster.json()));
    validateCommand(command, state.head);
    state.document.put("pending", command.json());
    commit(state);
    return command;
  }

  /**
   * Compare-and-set against the bytes from the same state() read; any write in between fails the
   * call, and the caller must start again from a fresh read.
   */
  private void commit(State state) {
    if (!store.compareAndSet(state.bytes, bytes(state.document)))
      throw new IllegalStateException(
          "account_journal_changed_retry");
  }

  private static byte[] bytes(JSONObject document) {
    return document.toString().getBytes(StandardCharsets.UTF_8);
}

  /**
   * A null expiry never lapses, which keeps the primary entry. The strict comparison drops a
   * device whose expiry equals the given time.
   */
  private static List<BrowserDeviceRoster.Device> live(
      BrowserDeviceRoster roster, long confirmedAt) {
    final List<BrowserDeviceRoster.Device> devices = new ArrayList<>();
    for (BrowserDeviceRoster.Device device : roster.devices)
      if (device.expiresAt == null
          || device.expiresAt > confirmedAt)
        devices.add(device);
    return devices;
}

  private static void requireHead(State state) {
    if (state.head == null)
      throw new IllegalStateException(
          "account_root_not_registered");
}

  /**
   * Accepts only values from 1 up to but not including the fixed upper bound.
   */
  private static void time(long value) {
    if (value < 1 || value >= 9007191478740991L)
      throw new IllegalArgumentException("invalid_clock");
}

  /**
   * Keeps the short code as the message and the original exception as the cause.
   */
  private static IllegalStateException failure(
      String code, Exception e) {
    return new IllegalStateException(code, e);
}
}
