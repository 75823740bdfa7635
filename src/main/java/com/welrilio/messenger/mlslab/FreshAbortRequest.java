/*
 * Holds an abort request for a fresh proposal in one of two forms and derives the hashes used to
 * compare requests. One constructor builds from an option object and a source list, and the other
 * builds from a pre-freeze capture. Both hash an operation digest over what identifies the abort,
 * then a fingerprint over that digest plus captured state and the pending bytes, and both build
 * the same request body from the proposal. sameOperation and sameCapture compare those hashes, and
 * requireCore checks a parsed core against the stored proposal. Accessors for state that only one
 * form has throw when called on the other.
 */
package com.welrilio.messenger.mlslab;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FreshAbortRequest {
  final FreshCutoverStore.Proposal proposal;
  final String nonce;
  /**
   * Null when the option's finalDigest is JSON null.
   */
  final String finalDigest;
  final String phase;
  /**
   * Proof text read as UTF-8 in the option form, or the capture's retained terminal, or null.
   */
  final String terminalProof;
  final String sourceDigest;
  private final String origin;
  private final List<FreshCutoverStore.Source> sources;
  /**
   * Non-null only in the capture form, which is all that isPreFreeze tests.
   */
  private final FreshPreparationRecords.PreFreezeCapture preFreeze;
  /**
   * Hash of the abort's identity, excluding captured state, so two captures of one abort share it.
   */
  private final String operation;
  /**
   * Hash of the operation plus captured state and the pending bytes, so it changes whenever any of
   * those differ.
   */
  private final String fingerprint;
  private final String body;

  FreshAbortRequest(
      FreshCutoverStore.Proposal proposal,
      String origin,
      JSONObject option,
      List<FreshCutoverStore.Source> sources,
      JSONArray contexts,
      byte[] pending)
      throws Exception {
    this.preFreeze = null;
    this.proposal = proposal;
    this.origin = origin;
    // A copy, so later changes to the caller's list do not reach this request.
    this.sources = Collections.unmodifiableList(new ArrayList<>(sources));
    nonce = option.getString("nonce");
    finalDigest = option.isNull("finalDigest") ? null : option.getString("finalDigest");
    phase = option.getString("phase");
    // A null terminal gives null, and otherwise the proof is decoded by FreshCutoverStore.unb64
    // (called with 131072) and read as UTF-8.
    terminalProof =
        option.isNull("terminal")
            ? null
            : new String(
                FreshCutoverStore.unb64(
                    option.getJSONObject("terminal").getString("proof"),
                    131072),
                StandardCharsets.UTF_8);
    JSONArray sourceBindings = new JSONArray();
    for (FreshCutoverStore.Source source : sources) sourceBindings.put(source.canonical());
    // Hashes each source's canonical form in list order, so reordering the sources changes
    // sourceDigest and both derived hashes.
    sourceDigest = FreshCutoverStore.hash(bytes(sourceBindings.toString()));
    // Only origin, proposal binding, nonce, finalDigest (JSON null when absent) and sources enter
    // the operation, while other option fields, contexts and pending enter only the fingerprint.
    JSONArray operationInput =
        new JSONArray()
            .put(origin)
            .put(proposal.binding())
            .put(nonce)
            .put(finalDigest == null ? JSONObject.NULL : finalDigest)
            .put(sourceBindings);
    operation = FreshCutoverStore.hash(bytes(operationInput.toString()));
    fingerprint =
        FreshCutoverStore.hash(
            bytes(
                new JSONArray()
                    .put(operation)
                    .put(option)
                    .put(contexts)
                    .put(FreshCutoverStore.hash(pending))
                    .toString()));
    // proposalCounter is written as a decimal string and proposalDigest is always null, and
    // FreshAbortEnvelope.requireReleased compares three of these fields with the acknowledgement.
    body =
        new JSONObject()
            .put("conversationId", proposal.conversation)
            .put("proposalId", proposal.id)
            .put("proposalCounter", Long.toString(proposal.counter))
            .put("coreDigest", proposal.coreDigest)
            .put("proposalDigest", JSONObject.NULL)
            .toString();
  }

  FreshAbortRequest(FreshPreparationRecords.PreFreezeCapture capture, byte[] pending) throws Exception {
    // requireNonNull makes this form always report isPreFreeze as true.
    preFreeze = Objects.requireNonNull(capture);
    proposal = capture.proposal;
    origin = capture.origin;
    // sources, nonce and finalDigest stay null here, and sources() throws rather than return null.
    sources = null;
    nonce = null;
    finalDigest = null;
    phase = capture.phase;
    terminalProof = capture.retainedTerminal;
    sourceDigest = capture.sourceDigest;
    // The leading label sets this input apart from the option form's array, which has no label,
    // and the hash covers the capture's nonce, digests and references.
    operation =
        FreshCutoverStore.hash(
            bytes(
                new JSONArray()
                    .put("shumim-fresh-prefreeze-abort-v1")
                    .put(origin)
                    .put(proposal.binding())
                    .put(capture.nonce)
                    .put(capture.intentDigest)
                    .put(capture.coreHash)
                    .put(capture.sourceDigest)
                    .put(capture.referencesDigest)
                    .toString()));
    // The fingerprint adds phase, revision, marker hash and pending hash to the operation.
    fingerprint =
        FreshCutoverStore.hash(
            bytes(
                new JSONArray()
                    .put(operation)
                    .put(phase)
                    .put(capture.revision)
                    .put(capture.markerHash)
                    .put(FreshCutoverStore.hash(pending))
                    .toString()));
    body =
        new JSONObject()
            .put("conversationId", proposal.conversation)
            .put("proposalId", proposal.id)
            .put("proposalCounter", Long.toString(proposal.counter))
            .put("coreDigest", proposal.coreDigest)
            .put("proposalDigest", JSONObject.NULL)
            .toString();
  }

  public boolean isPreFreeze() {
    return preFreeze != null;
  }

  FreshPreparationRecords.PreFreezeCapture preFreezeCapture() {
    if (preFreeze == null) throw bad();
    return preFreeze;
  }

  List<FreshCutoverStore.Source> sources() {
    if (preFreeze != null) throw bad();
    return sources;
  }

  public String owner() {
    return proposal.account;
  }

  public String origin() {
    return origin;
  }

  public String conversationId() {
    return proposal.conversation;
  }

  public String body() {
    return body;
  }

  public String phase() {
    return phase;
  }

  public String retainedTerminal() {
    return terminalProof;
  }

  /**
   * False for a null argument, and otherwise true only when the fingerprints are equal.
   */
  public boolean sameCapture(FreshAbortRequest other) {
    return other != null && fingerprint.equals(other.fingerprint);
  }

  public boolean sameOperation(FreshAbortRequest other) {
    return other != null && operation.equals(other.operation);
  }

  /**
   * Requires the core's digest and canonical bytes (compared with MessageDigest.isEqual) to match
   * the proposal, plus origin as server, proposal id, counter and previous route generation as
   * decimal strings, and the target conversation and context.
   */
  public void requireCore(FreshReadinessCanonical.Core core) {
    try {
      JSONObject ordered = new JSONObject(core.normalizedJson());
      JSONObject target = ordered.getJSONObject("target");
      if (!core.digest.equals(proposal.coreDigest)
          || !MessageDigest.isEqual(core.canonical(), proposal.canonicalCore())
          || !origin.equals(ordered.getString("server"))
          || !proposal.id.equals(ordered.getString("proposalId"))
          || !Long.toString(proposal.counter).equals(ordered.getString("proposalCounter"))
          || !Long.toString(proposal.previousGeneration)
              .equals(ordered.getString("previousRouteGeneration"))
          || !proposal.conversation.equals(target.getString("conversationId"))
          || !proposal.target.equals(target.getString("contextId"))) {
        throw bad();
      }
    } catch (RuntimeException error) {
      throw error;
    } catch (Exception error) {
      throw bad();
    }
  }

  private static byte[] bytes(String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }

  private static IllegalStateException bad() {
    return new IllegalStateException("fresh_abort_request_changed");
  }
}
