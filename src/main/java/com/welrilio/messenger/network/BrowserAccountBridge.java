/*
 * Immutable record of a server, three ids, two keys, two counters and a roster digest, checked
 * field by field when constructed. canonical serializes the fields as a fixed-order JSON array,
 * and binding prefixes a hash of those bytes with a version tag. json and parse convert to and
 * from a versioned JSON object, and Signed pairs a body with a signature string. parse and both
 * json methods rethrow any failure as IllegalArgumentException with message
 * invalid_account_bridge.
 */
package com.welrilio.messenger.network;

public final class BrowserAccountBridge {
    public final String server;
    public final String conversationId;
    public final String contextId;
    public final String accountId;
    public final String conversationKey;
    public final String rootKey;
    public final long contactRevision;
    public final long generation;
    public final String rosterDigest;

    public BrowserAccountBridge(
            String server,
            String conversationId,
            String contextId,
            long contactRevision,
            String accountId,
            String conversationKey,
            String rootKey,
            long generation,
            String rosterDigest
    ) {
        // Each field stores the value returned by a BrowserDeviceRoster helper, not the raw
        // argument; both keys are checked with length argument 32.
        this.server = BrowserDeviceRoster.server(server);
        this.conversationId = BrowserDeviceRoster.uuid(conversationId);
        this.contextId = BrowserDeviceRoster.uuid(contextId);
        this.accountId = BrowserDeviceRoster.uuid(accountId);
        this.conversationKey = BrowserDeviceRoster.key(conversationKey, 32);
        this.rootKey = BrowserDeviceRoster.key(rootKey, 32);
        // Both counters must lie from 1 to 2^53 − 2. The bound 9007199254740991 is 2^53 − 1 and is
        // itself excluded, which keeps the counters exact as IEEE doubles. The two keys must also
        // differ, compared as the raw arguments.
        if (contactRevision < 1 ||
                contactRevision >= 9_007_199_254_740_991L ||
                generation < 1 ||
                generation >= 9_007_199_254_740_991L ||
                !BrowserDeviceRoster.isHash(rosterDigest) ||
                rootKey.equals(conversationKey)) {
            throw new IllegalArgumentException("invalid_account_bridge");
        }
        // These are assigned only after the check above passes; the digest is stored as given.
        this.contactRevision = contactRevision;
        this.generation = generation;
        this.rosterDigest = rosterDigest;
    }

    /**
     * The element order is part of the format, and binding hashes these bytes, so changing the
     * order, spacing or leading tag changes every binding. Strings are placed between quotes as
     * they are, and the two counters appear as bare numbers.
     */
    public byte[] canonical() {
        return ("[\"shumim-account-root-v1\",\"" +
                        server + "\",\"" + conversationId + "\",\"" +
                        contextId + "\"," + contactRevision + ",\"" +
                        accountId + "\",\"" + conversationKey +
                        "\",\"" + rootKey + "\"," + generation +
                        ",\"" + rosterDigest + "\"]")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * The result is the tag, a colon, then BrowserDeviceRoster.hash of canonical(), as UTF-8
     * bytes, so any field change alters it.
     */
    public byte[] binding() {
        return (
                "shumim-account-root-v1:" +
                        BrowserDeviceRoster.hash(canonical())
        ).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * version is written as 1, the only version parse accepts. put declares the checked
     * JSONException, hence the wrap.
     */
    public org.json.JSONObject json() {
        try {
            return new org.json.JSONObject()
                    .put("version", 1)
                    .put("server", server)
                    .put("conversationId", conversationId)
                    .put("contextId", contextId)
                    .put("contactRevision", contactRevision)
                    .put("accountId", accountId)
                    .put("conversationKey", conversationKey)
                    .put("rootKey", rootKey)
                    .put("generation", generation)
                    .put("rosterDigest", rosterDigest);
        } catch (Exception error) {
            throw new IllegalArgumentException("invalid_account_bridge", error);
        }
    }

    public static BrowserAccountBridge parse(org.json.JSONObject object) {
        try {
            // The full list of ten expected keys goes to BrowserDeviceRoster.exact before any
            // value is read.
            BrowserDeviceRoster.exact(
                    object,
                    "version",
                    "server",
                    "conversationId",
                    "contextId",
                    "contactRevision",
                    "accountId",
                    "conversationKey",
                    "rootKey",
                    "generation",
                    "rosterDigest"
            );
            // Any version other than 1 throws a bare exception that the catch below rewraps.
            if (BrowserDeviceRoster.integer(object.get("version")) != 1)
                throw new IllegalArgumentException();
            // Values go back through the public constructor, so parsed input gets exactly the same
            // checks as directly built objects.
            return new BrowserAccountBridge(
                    BrowserDeviceRoster.string(object, "server"),
                    BrowserDeviceRoster.string(object, "conversationId"),
                    BrowserDeviceRoster.string(object, "contextId"),
                    BrowserDeviceRoster.integer(object.get("contactRevision")),
                    BrowserDeviceRoster.string(object, "accountId"),
                    BrowserDeviceRoster.string(object, "conversationKey"),
                    BrowserDeviceRoster.string(object, "rootKey"),
                    BrowserDeviceRoster.integer(object.get("generation")),
                    BrowserDeviceRoster.string(object, "rosterDigest")
            );
        } catch (Exception error) {
            throw new IllegalArgumentException("invalid_account_bridge", error);
        }
    }

    /**
     * The body must be non-null, and a direct null throws NullPointerException from
     * requireNonNull; the signature is checked with length argument 64.
     */
    public static final class Signed {
        public final BrowserAccountBridge body;
        public final String signature;
        public Signed(BrowserAccountBridge body, String signature) {
            this.body = java.util.Objects.requireNonNull(body);
            this.signature = BrowserDeviceRoster.key(signature, 64);
        }
        public org.json.JSONObject json() {
            try {
                return new org.json.JSONObject()
                        .put("body", body.json())
                        .put("signature", signature);
            } catch (Exception error) {
                throw new IllegalArgumentException("invalid_account_bridge", error);
            }
        }
        public static Signed parse(org.json.JSONObject object) {
            try {
                // The two expected keys go to exact first. Any failure, including a missing or
                // non-object body, is rethrown as invalid_account_bridge.
                BrowserDeviceRoster.exact(object, "body", "signature");
                return new Signed(
                        BrowserAccountBridge.parse(object.getJSONObject("body")),
                        BrowserDeviceRoster.string(object, "signature")
                );
            } catch (Exception error) {
                throw new IllegalArgumentException("invalid_account_bridge", error);
            }
        }
    }
}
