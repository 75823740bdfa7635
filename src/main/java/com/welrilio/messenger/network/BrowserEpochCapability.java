/*
 * Validates and fingerprints one device's epoch capability. parse checks a JSON object's key set,
 * versions and feature list, then the private constructor runs the fields through
 * BrowserDeviceRoster helpers, enforces the primary and browser rules and stores a hash of
 * canonical() as digest. binding() and leafDigest() derive byte strings from the same fields,
 * leafDigest() leaving out the features, and assertCurrent compares the capability with a device
 * roster at a given time. Every rejection is an IllegalArgumentException with one shared message.
 */
package com.welrilio.messenger.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BrowserEpochCapability {
    /**
     * Purpose label that opens canonical() and binding(), so changing it changes digest and every
     * binding.
     */
    public static final String PURPOSE = "shumim-epoch-capability-v2";
    /**
     * Mandatory features; parse requires exactly these four, in this order, as the first entries
     * of the array.
     */
    public static final List<String> FEATURES = Collections.unmodifiableList(Arrays.asList(
            "counter-fence-v2", "durable-candidate-v1", "same-membership-commit-v1", "opaque-inbox-v1"
    ));
    public static final List<String> PHOTO_FEATURES = Collections.unmodifiableList(Arrays.asList(
            "photo-v1-history-v1", "photo-v3-history-v1"));
    public static final List<String> APP_FEATURES = Collections.singletonList("app-history-v1");
    /**
     * Extras allowed after the mandatory four, each at most once and only in this list's order.
     */
    private static final List<String> OPTIONAL_FEATURES = Collections.unmodifiableList(
            Arrays.asList("photo-v1-history-v1", "photo-v3-history-v1",
                    "app-history-v1", "voice-v1-history-v1", "video-note-v1-history-v1"));
    public final String server;
    public final String accountId;
    public final String rootKey;
    public final String deviceId;
    public final String identityKey;
    public final String kind;
    public final Long expiresAt;
    public final List<String> features;
    public final String digest;

    private BrowserEpochCapability(String server, String accountId, String rootKey, String deviceId,
                                   String identityKey, String kind, Long expiresAt,
                                   List<String> features) {
        this.server = BrowserDeviceRoster.server(server);
        this.accountId = BrowserDeviceRoster.uuid(accountId);
        this.rootKey = BrowserDeviceRoster.key(rootKey, 32);
        this.deviceId = BrowserDeviceRoster.uuid(deviceId);
        this.identityKey = BrowserDeviceRoster.key(identityKey, 32);
        this.kind = kind;
        this.expiresAt = expiresAt;
        if (rootKey.equals(identityKey)) throw invalid();
        // A primary capability stands for the account itself, so its device id equals the account
        // id and it never expires. A browser capability needs a different device id and an expiry
        // from 1 up to, but not including, 2^53 - 1, the largest integer JavaScript holds exactly.
        if ("primary".equals(kind)) {
            if (!deviceId.equals(accountId) || expiresAt != null) throw invalid();
        } else if ("browser".equals(kind)) {
            if (deviceId.equals(accountId) || expiresAt == null
                    || expiresAt < 1L || expiresAt >= 9007199254740991L) throw invalid();
        } else throw invalid();
        // Features must be set before digest, because canonical() reads them.
        this.features = Collections.unmodifiableList(new ArrayList<>(features));
        this.digest = BrowserDeviceRoster.hash(canonical());
    }

    public static BrowserEpochCapability parse(JSONObject value) {
        try {
            BrowserDeviceRoster.exact(value, "version", "server", "accountId", "rootKey",
                    "deviceId", "identityKey", "kind", "expiresAt", "protocolVersion", "features");
            // Only version 1 with protocolVersion 2 passes; canonical() writes the 2 back as a
            // literal.
            if (BrowserDeviceRoster.integer(value.get("version")) != 1L
                    || BrowserDeviceRoster.integer(value.get("protocolVersion")) != 2L) {
                throw invalid();
            }
            JSONArray source = value.getJSONArray("features");
            // The length must lie between 4 and 9: the four mandatory entries plus at most all
            // five optional ones.
            if (source.length() < FEATURES.size()
                    || source.length() > FEATURES.size() + OPTIONAL_FEATURES.size()) {
                throw invalid();
            }
            List<String> parsed = new ArrayList<>();
            for (int index = 0; index < FEATURES.size(); index++) {
                if (!(source.get(index) instanceof String)
                        || !FEATURES.get(index).equals(source.get(index))) throw invalid();
                parsed.add(source.getString(index));
            }
            // Optional entries must rise strictly in OPTIONAL_FEATURES order. indexOf gives -1 for
            // an unknown name, and any index not above the previous one fails, which also rejects
            // duplicates. For example app-history-v1 (index 2) followed by photo-v1-history-v1
            // (index 0) fails, since 0 <= 2.
            int lastOptionalIndex = -1;
            for (int index = FEATURES.size(); index < source.length(); index++) {
                if (!(source.get(index) instanceof String)) throw invalid();
                int optionalIndex = OPTIONAL_FEATURES.indexOf(source.getString(index));
                if (optionalIndex <= lastOptionalIndex) throw invalid();
                lastOptionalIndex = optionalIndex;
                parsed.add(source.getString(index));
            }
            return new BrowserEpochCapability(
                    str(value, "server"), str(value, "accountId"), str(value, "rootKey"),
                    str(value, "deviceId"), str(value, "identityKey"), str(value, "kind"),
                    value.isNull("expiresAt") ? null
                            : Long.valueOf(BrowserDeviceRoster.integer(value.get("expiresAt"))),
                    parsed);
        } catch (Exception error) { throw invalid(); }
    }

    /**
     * Both photo features are required; holding only one gives false.
     */
    public boolean supportsPhotoHistory() { return features.containsAll(PHOTO_FEATURES); }

    public boolean supportsAppHistory() { return features.containsAll(APP_FEATURES); }

    /**
     * Writes a JSON-style array of the purpose, the identity fields, the expiry or null, protocol
     * version 2 and the features in stored order; digest hashes exactly these bytes.
     */
    public byte[] canonical() {
        StringBuilder out = new StringBuilder("[").append(q(PURPOSE)).append(',')
                .append(q(server)).append(',').append(q(accountId)).append(',')
                .append(q(rootKey)).append(',').append(q(deviceId)).append(',')
                .append(q(identityKey)).append(',').append(q(kind)).append(',')
                .append(expiresAt == null ? "null" : expiresAt).append(",2,[");
        for (int index = 0; index < features.size(); index++) {
            if (index > 0) out.append(',');
            out.append(q(features.get(index)));
        }
        return out.append("]]").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Uses its own leaf label and omits features, so capabilities that differ only in features
     * share a leaf digest.
     */
    public String leafDigest() {
        return BrowserDeviceRoster.hash(("[" + q("shumim-epoch-capability-leaf-v1") + ","
                + q(server) + "," + q(accountId) + "," + q(rootKey) + ","
                + q(deviceId) + "," + q(identityKey) + "," + q(kind) + ","
                + (expiresAt == null ? "null" : expiresAt) + "]").getBytes(StandardCharsets.UTF_8));
    }

    public byte[] binding() {
        return (PURPOSE + ":" + digest).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Passes only when now lies in [1, 2^53 - 1), the roster's server, account and root key match,
     * exactly one roster device carries this id with the same key, kind and expiry, and any expiry
     * is later than now.
     */
    public void assertCurrent(BrowserDeviceRoster roster, long now) {
        if (now < 1L || now >= 9007199254740991L || !server.equals(roster.server)
                || !accountId.equals(roster.accountId) || !rootKey.equals(roster.rootKey)) {
            throw invalid();
        }
        BrowserDeviceRoster.Device current = null;
        for (BrowserDeviceRoster.Device device : roster.devices) {
            if (deviceId.equals(device.id)) {
                if (current != null) throw invalid();
                current = device;
            }
        }
        if (current == null || !identityKey.equals(current.key)
                || !kind.equals(current.kind)
                || !Objects.equals(expiresAt, current.expiresAt)) throw invalid();
        // An expiry equal to now already fails: expiresAt 1000 with now 1000 is rejected.
        if (expiresAt != null && expiresAt <= now) throw invalid();
    }

    private static String str(JSONObject value, String key) {
        return BrowserDeviceRoster.string(value, key);
    }
    private static String q(String value) { return BrowserLinkQr.quote(value); }
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("invalid_epoch_capability");
    }
}
