/*
 * Checks a fresh-mode adoption certificate given as JSON and returns its digest, key values and a
 * normalized form. parse works in a fixed order: exact key sets and versions, core and offer
 * bindings from FreshReadinessCanonical, adoption time and route generation against the core, and
 * then each member in core order with its capability and readiness entries. It then checks the
 * capability bundle digest and the initial checkpoint. From these it hashes a labelled list into
 * the certificate digest and rebuilds the canonical map with insertion-ordered LinkedHashMaps.
 * Every failed check throws IllegalArgumentException with one shared message through yes.
 */
package com.welrilio.messenger.mlslab;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class FreshCertificateCanonical {
  /**
   * Feature names every capability must list first, in exactly this order.
   */
  private static final List<Object> FEATURES =
      newList(
          "counter-fence-v2",
          "durable-candidate-v1",
          "same-membership-commit-v1",
          "opaque-inbox-v1");
  /**
   * Names that may follow the required ones, each at most once and in this relative order.
   */
  private static final List<Object> OPTIONAL_FEATURES =
      newList(
          "photo-v1-history-v1",
          "photo-v3-history-v1",
          "app-history-v1",
          "voice-v1-history-v1",
          "video-note-v1-history-v1");

  private FreshCertificateCanonical() {}

  public static Parsed parse(String raw) {
    Map<String, Object> source =
        exact(
            FreshJson.parse(raw),
            "version,protocolVersion,mode,core,coreDigest,offer,proposalDigest,capabilities,readiness,adoptedAt,routeGeneration,initialCheckpoint");
    // Only version 1, protocol version 2 and mode fresh-v2 are accepted.
    yes(
        integer(source.get("version"), 1) == 1
            && integer(source.get("protocolVersion"), 1) == 2
            && "fresh-v2".equals(source.get("mode")));
    FreshReadinessCanonical.Core core =
        FreshReadinessCanonical.freshCoreBinding(FreshJson.write(source.get("core")));
    Map<String, Object> coreValue = obj(FreshJson.parse(core.normalizedJson()));
    // The offer is bound to the core digest and member count, and both computed digests must equal
    // the supplied ones.
    FreshReadinessCanonical.Binding offer =
        FreshReadinessCanonical.freshProposalBinding(
            FreshJson.write(source.get("offer")), core.digest, core.members().size());
    Map<String, Object> offerValue = obj(source.get("offer"));
    yes(
        core.digest.equals(source.get("coreDigest"))
            && offer.digest.equals(source.get("proposalDigest")));
    long adoptedAt = integer(source.get("adoptedAt"), 1);
    // previousRouteGeneration is a decimal string, not a JSON number.
    long previous = decimal(coreValue.get("previousRouteGeneration"));
    // adoptedAt must lie in [createdAt, proposalExpiresAt), and routeGeneration must be the string
    // for previous plus one, with the MAX_VALUE check preventing overflow. Example: previous "41"
    // requires routeGeneration "42".
    yes(
        adoptedAt >= integer(coreValue.get("createdAt"), 1)
            && adoptedAt < integer(coreValue.get("proposalExpiresAt"), 1)
            && previous < Long.MAX_VALUE
            && Long.toString(previous + 1).equals(source.get("routeGeneration")));
    List<Object> capabilities = list(source.get("capabilities"));
    List<Object> readiness = list(source.get("readiness"));
    // Capabilities and readiness are matched to members by index, so each list needs exactly one
    // entry per member.
    yes(capabilities.size() == core.members().size() && readiness.size() == capabilities.size());
    List<Object> bundle = newList();
    List<Object> signed = newList();
    List<Object> counters = newList();
    for (int i = 0; i < capabilities.size(); i++) {
      Map<String, Object> expected = obj(core.members().get(i));
      Map<String, Object> wrapper = exact(capabilities.get(i), "body,signature");
      Map<String, Object> body =
          exact(
              wrapper.get("body"),
              "version,server,accountId,rootKey,deviceId,identityKey,kind,expiresAt,protocolVersion,features");
      List<Object> features = features(body.get("features"));
      // The serialized capability wrapper may not exceed 4096 bytes.
      yes(
          FreshJson.bytes(wrapper).length <= 4096
              && integer(body.get("version"), 1) == 1
              && integer(body.get("protocolVersion"), 1) == 2);
      // Both keys must be 32 bytes and distinct, and the signature must be 64 bytes.
      String rootKey = binary(body.get("rootKey"), 32);
      String identityKey = binary(body.get("identityKey"), 32);
      String signature = binary(wrapper.get("signature"), 64);
      yes(!rootKey.equals(identityKey));
      // Stays null when absent, and Objects.equals below then accepts only a null member
      // expiresAt.
      Object expiresAt =
          body.get("expiresAt") == null ? null : integer(body.get("expiresAt"), 1);
      yes(
          coreValue.get("server").equals(body.get("server"))
              && expected.get("accountId").equals(body.get("accountId"))
              && expected.get("id").equals(body.get("deviceId"))
              && expected.get("key").equals(identityKey)
              && expected.get("kind").equals(body.get("kind"))
              && Objects.equals(expected.get("expiresAt"), expiresAt));
      // The capability digest covers protocol version 2 and the feature list, while the leaf
      // digest below omits both.
      String digest =
          hash(
              FreshJson.bytes(
                  newList(
                      "shumim-epoch-capability-v2",
                      body.get("server"),
                      body.get("accountId"),
                      rootKey,
                      body.get("deviceId"),
                      identityKey,
                      body.get("kind"),
                      expiresAt,
                      2L,
                      features)));
      String leaf =
          hash(
              FreshJson.bytes(
                  newList(
                      "shumim-epoch-capability-leaf-v1",
                      body.get("server"),
                      body.get("accountId"),
                      rootKey,
                      body.get("deviceId"),
                      identityKey,
                      body.get("kind"),
                      expiresAt)));
      // Bundle entries keep the supplied body and signature plus both computed digests, and the
      // bundle is hashed after the loop.
      bundle.add(linkedMapOf("body", body, "signature", signature, "digest", digest, "leafDigest", leaf));
      Map<String, Object> readinessWrapper = exact(readiness.get(i), "body,signature");
      Map<String, Object> readinessBody = obj(readinessWrapper.get("body"));
      // The readiness body is bound to the offer digest, its group context hash and the core
      // members.
      FreshReadinessCanonical.Readiness readinessBinding =
          FreshReadinessCanonical.freshReadinessBinding(
              FreshJson.write(readinessBody), offer.digest, (String) offerValue.get("groupContextHash"), core.members());
      yes(
          expected.get("id").equals(readinessBody.get("deviceId"))
              && expected.get("accountId").equals(readinessBody.get("accountId")));
      // Each signed entry is deviceId, readiness digest and signature, and it feeds the
      // certificate digest.
      signed.add(newList(readinessBody.get("deviceId"), readinessBinding.digest, binary(readinessWrapper.get("signature"), 64)));
      // The expected checkpoint counter for every member is the string "0".
      counters.add(linkedMapOf("deviceId", expected.get("id"), "counter", "0"));
    }
    // The rebuilt bundle's digest must equal the core's capabilityBundleDigest.
    yes(FreshReadinessCanonical.freshCapabilityBundleBinding(FreshJson.write(bundle)).digest.equals(coreValue.get("capabilityBundleDigest")));
    Map<String, Object> checkpoint =
        exact(source.get("initialCheckpoint"), "epoch,lastEvent,actorCounters");
    // The initial epoch is the one integer here allowed to be 0.
    long epoch = integer(offerValue.get("initialEpoch"), 0);
    yes(integer(checkpoint.get("epoch"), 0) == epoch && "0".equals(checkpoint.get("lastEvent")));
    List<Object> explicitCounters = list(checkpoint.get("actorCounters"));
    yes(explicitCounters.size() == counters.size());
    // Each actor counter must equal its member's deviceId with counter "0", in member order, and
    // exact also fixes the key set.
    for (int i = 0; i < explicitCounters.size(); i++)
      yes(exact(explicitCounters.get(i), "deviceId,counter").equals(counters.get(i)));
    List<Object> zero = newList();
    for (Object member : core.members()) zero.add(newList(obj(member).get("id"), "0"));
    // The certificate digest hashes a labelled list of the state, core, offer, bundle, signed
    // readiness, time, generation, epoch and zeroed counters.
    String digest =
        hash(
            FreshJson.bytes(
                newList(
                    "shumim-epoch-fresh-certificate-v2",
                    "ADOPTED",
                    core.digest,
                    offer.digest,
                    coreValue.get("capabilityBundleDigest"),
                    signed,
                    adoptedAt,
                    source.get("routeGeneration"),
                    epoch,
                    zero)));
    // Capabilities and readiness are kept as supplied, while the rest is rebuilt from checked
    // values.
    Map<String, Object> canonical =
        linkedMapOf(
            "version",
            1L,
            "protocolVersion",
            2L,
            "mode",
            "fresh-v2",
            "core",
            coreValue,
            "coreDigest",
            core.digest,
            "offer",
            offerValue,
            "proposalDigest",
            offer.digest,
            "capabilities",
            capabilities,
            "readiness",
            readiness,
            "adoptedAt",
            adoptedAt,
            "routeGeneration",
            source.get("routeGeneration"),
            "initialCheckpoint",
            linkedMapOf("epoch", epoch, "lastEvent", "0", "actorCounters", counters));
    return new Parsed(core, digest, offer.digest, (String) offerValue.get("groupContextHash"), adoptedAt, epoch, FreshJson.write(canonical));
  }

  /**
   * Allows 4 to 9 entries, with the required names first and then optional names in strictly
   * increasing table index. An unknown name gets index -1, which is never above last, so it fails,
   * and so does a repeat or a reversed pair.
   */
  private static List<Object> features(Object value) {
    List<Object> list = list(value);
    yes(list.size() >= FEATURES.size() && list.size() <= FEATURES.size() + OPTIONAL_FEATURES.size());
    yes(list.subList(0, FEATURES.size()).equals(FEATURES));
    int last = -1;
    for (int i = FEATURES.size(); i < list.size(); i++) {
      int index = OPTIONAL_FEATURES.indexOf(list.get(i));
      yes(index > last);
      last = index;
    }
    return list;
  }

  private static Map<String, Object> obj(Object value) {
    yes(value instanceof Map<?, ?>);
    return (Map<String, Object>) value;
  }

  private static List<Object> list(Object value) {
    yes(value instanceof List<?>);
    return (List<Object>) value;
  }

  /**
   * names is comma-separated, and the object's key set must equal it exactly.
   */
  private static Map<String, Object> exact(Object value, String names) {
    Map<String, Object> object = obj(value);
    yes(object.keySet().equals(new HashSet<>(Arrays.asList(names.split(",")))));
    return object;
  }

  /**
   * Takes alternating keys and values and keeps insertion order.
   */
  private static Map<String, Object> linkedMapOf(Object... values) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < values.length; i += 2) map.put((String) values[i], values[i + 1]);
    return map;
  }

  private static List<Object> newList(Object... values) {
    return new ArrayList<>(Arrays.asList(values));
  }

  /**
   * The cast to long is exact because the value is already known to be whole and below 2^53.
   */
  private static long integer(Object value, long min) {
    yes(value instanceof Number);
    double raw = ((Number) value).doubleValue();
    yes(Double.isFinite(raw) && Math.rint(raw) == raw && raw >= min && raw < 9_007_199_254_740_991D);
    return (long) raw;
  }

  /**
   * Allows no sign or leading zeros and up to 19 digits. A 19-digit value above Long.MAX_VALUE
   * still fails in parseLong and is turned into invalid().
   */
  private static long decimal(Object value) {
    yes(value instanceof String && ((String) value).matches("0|[1-9][0-9]{0,18}"));
    try {
      return Long.parseLong((String) value);
    } catch (NumberFormatException ignored) {
      throw invalid();
    }
  }

  /**
   * Requires unpadded base64url that decodes to exactly the given length and re-encodes to the
   * same text, which rejects variants with stray trailing bits. A 32-byte value is 43 characters.
   */
  private static String binary(Object value, int bytes) {
    yes(value instanceof String && ((String) value).matches("[A-Za-z0-9_-]+"));
    byte[] decoded;
    try {
      decoded = Base64.getUrlDecoder().decode((String) value);
    } catch (IllegalArgumentException ignored) {
      throw invalid();
    }
    yes(decoded.length == bytes && Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(value));
    return (String) value;
  }

  /**
   * Returns SHA-256 as 64 lowercase hex digits, two per byte, high nibble first.
   */
  private static String hash(byte[] value) {
    try {
      StringBuilder out = new StringBuilder();
      for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) {
        out.append(Character.forDigit((item & 0xFF) >>> 4, 16)).append(Character.forDigit(item & 0x0F, 16));
      }
      return out.toString();
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  private static void yes(boolean valid) {
    if (!valid) throw invalid();
  }

  private static IllegalArgumentException invalid() {
    return new IllegalArgumentException("invalid_fresh_certificate");
  }
  /**
   * Results of parse, where json is the canonical certificate and digest is the certificate
   * digest, not the core or proposal digest.
   */
  public static final class Parsed {
    public final FreshReadinessCanonical.Core core;
    public final String digest;
    public final String proposalDigest;
    public final String groupContextHash;
    public final long adoptedAt;
    public final long initialEpoch;
    private final String json;

    private Parsed(
        FreshReadinessCanonical.Core core,
        String digest,
        String proposalDigest,
        String groupContextHash,
        long adoptedAt,
        long initialEpoch,
        String json) {
      this.core = core;
      this.digest = digest;
      this.proposalDigest = proposalDigest;
      this.groupContextHash = groupContextHash;
      this.adoptedAt = adoptedAt;
      this.initialEpoch = initialEpoch;
      this.json = json;
    }

    public String normalizedJson() {
      return json;
    }
  }
}
