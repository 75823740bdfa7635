/*
 * Checks an abort response for a fresh proposal against the request that produced it, and rebuilds
 * an accepted response from only the fields it checked. parse handles the full aborted envelope:
 * its key set, the core binding and digest, timing and reason, and an optional offer whose digest
 * must match both the response and any final digest in the request. requireReleased handles a
 * smaller release acknowledgement, comparing it with the request body and owner. Runtime
 * exceptions pass through unchanged, and any checked exception becomes one IllegalStateException.
 */
package com.welrilio.messenger.mlslab;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class FreshAbortEnvelope {
  /**
   * Limit in UTF-8 bytes, checked before any JSON parsing so oversized input is rejected before it
   * is parsed.
   */
  public static final int MAX_BYTES = 131072;
  public final FreshReadinessCanonical.Core core;
  /**
   * Serialized JSONObject rebuilt in parse from checked values, with the offer cut down to five
   * fields.
   */
  private final String normalized;

  private FreshAbortEnvelope(FreshReadinessCanonical.Core core, String normalized) {
    this.core = core;
    this.normalized = normalized;
  }

  public String normalizedJson() {
    return normalized;
  }

  public static FreshAbortEnvelope parse(String raw, FreshAbortRequest request) {
    try {
      // Size is measured in UTF-8 bytes rather than chars, so multibyte text counts at its encoded
      // length.
      if (raw == null || raw.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw bad();
      // The result is discarded, so this call only stops parsing when it throws.
      FreshJson.parse(raw);
      JSONObject source = new JSONObject(raw);
      // The key set must equal these seven names exactly, so an extra or missing key fails.
      exact(source, "status", "core", "coreDigest", "offer", "proposalDigest", "terminalAt", "abortReason");
      // A wrong status gets its own message, fresh_abort_not_terminal, which the RuntimeException
      // catch below passes through.
      if (!"aborted".equals(source.get("status"))) {
        throw new IllegalStateException("fresh_abort_not_terminal");
      }
      FreshReadinessCanonical.Core parsedCore =
          FreshReadinessCanonical.freshCoreBinding(source.getJSONObject("core").toString());
      // The core is matched against the request's proposal before its digest is compared with the
      // supplied coreDigest.
      request.requireCore(parsedCore);
      if (!parsedCore.digest.equals(source.get("coreDigest"))) throw bad();
      JSONObject core = new JSONObject(parsedCore.normalizedJson());
      long terminalAt = integer(source.get("terminalAt"));
      String abortReason = source.getString("abortReason");
      // terminalAt may not precede createdAt, the reason must be expired or requested, and an
      // expired abort also needs terminalAt at or after proposalExpiresAt. Example: with createdAt
      // 100, proposalExpiresAt 200 and terminalAt 150, requested passes but expired fails.
      if (terminalAt < core.getLong("createdAt")
          || !Arrays.asList("expired", "requested").contains(abortReason)
          || (abortReason.equals("expired")
              && terminalAt < core.getLong("proposalExpiresAt"))) {
        throw bad();
      }
      Object offer = JSONObject.NULL;
      Object proposalDigest = JSONObject.NULL;
      // offer and proposalDigest must both be null or both be present.
      if (source.isNull("offer") != source.isNull("proposalDigest")) throw bad();
      if (!source.isNull("offer")) {
        JSONObject supplied = source.getJSONObject("offer");
        FreshReadinessCanonical.Binding binding =
            FreshReadinessCanonical.freshProposalBinding(
                supplied.toString(), parsedCore.digest, parsedCore.members().size());
        // When the request carries a finalDigest, the offer's computed digest must equal it as
        // well as the supplied proposalDigest.
        if (!binding.digest.equals(source.get("proposalDigest"))
            || (request.finalDigest != null && !binding.digest.equals(request.finalDigest))) {
          throw bad();
        }
        offer =
            new JSONObject()
                .put("coreDigest", supplied.getString("coreDigest"))
                .put("welcomeHash", supplied.getString("welcomeHash"))
                .put("welcomeSize", supplied.getLong("welcomeSize"))
                .put("groupContextHash", supplied.getString("groupContextHash"))
                .put("initialEpoch", supplied.getLong("initialEpoch"));
        proposalDigest = binding.digest;
      }
      JSONObject ordered =
          new JSONObject()
              .put("status", "aborted")
              .put("core", new JSONObject(parsedCore.normalizedJson()))
              .put("coreDigest", parsedCore.digest)
              .put("offer", offer)
              .put("proposalDigest", proposalDigest)
              .put("terminalAt", terminalAt)
              .put("abortReason", abortReason);
      return new FreshAbortEnvelope(parsedCore, ordered.toString());
    } catch (RuntimeException error) {
      throw error;
    } catch (Exception error) {
      throw bad();
    }
  }

  /**
   * Accepts a release acknowledgement of at most 8192 bytes whose released flag is exactly
   * Boolean.TRUE and whose deviceId is the request owner.
   */
  public static void requireReleased(String raw, FreshAbortRequest request) {
    try {
      if (raw == null || raw.getBytes(StandardCharsets.UTF_8).length > 8192) throw bad();
      FreshJson.parse(raw);
      JSONObject source = new JSONObject(raw);
      JSONObject body = new JSONObject(request.body());
      exact(source, "proposalId", "proposalCounter", "coreDigest", "deviceId", "released");
      if (!Boolean.TRUE.equals(source.get("released"))
          || !request.owner().equals(source.get("deviceId"))) {
        throw bad();
      }
      for (String field : new String[] {"proposalId", "proposalCounter", "coreDigest"}) {
        // Object.equals is type-sensitive, and the body holds proposalCounter as a decimal string,
        // so a numeric counter in the acknowledgement fails.
        if (!body.get(field).equals(source.get(field))) throw bad();
      }
    } catch (RuntimeException error) {
      throw error;
    } catch (Exception error) {
      throw bad();
    }
  }

  /**
   * Accepts only a Number whose double value is finite, whole, at least 1 and below
   * 9007199254740991. For example, 0 and 2.5 both fail.
   */
  private static long integer(Object value) {
    if (!(value instanceof Number)) throw bad();
    Number number = (Number) value;
    double raw = number.doubleValue();
    if (!Double.isFinite(raw)
        || Math.rint(raw) != raw
        || raw < 1
        || raw >= 9_007_199_254_740_991D) {
      throw bad();
    }
    return number.longValue();
  }

  /**
   * Compares the key set with the given names as sets, so key order does not matter but every name
   * must appear and nothing else.
   */
  private static void exact(JSONObject source, String... names) {
    Set<String> actual = new HashSet<>();
    source.keys().forEachRemaining(actual::add);
    if (!actual.equals(new HashSet<>(Arrays.asList(names)))) throw bad();
  }

  private static IllegalStateException bad() {
    return new IllegalStateException("fresh_abort_response_changed");
  }
}
