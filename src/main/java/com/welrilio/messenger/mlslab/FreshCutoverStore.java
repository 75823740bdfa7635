/*
 * Holds the value types passed between the fresh cutover and the legacy stores, plus the strict
 * validators and hashing helpers they share. Constructors run their identifiers through uuid and
 * digest, so a built object holds only lowercase UUIDs and 64-character hex digests in those
 * fields. Bindings are JSON arrays whose text is hashed with SHA-256 into lowercase hex, giving
 * the keys and digests that tie sources, permits and evidence to one proposal. Permits and
 * handoffs keep the Authority they were built with, and recheck asks it about the proposal again
 * before use.
 */
package com.welrilio.messenger.mlslab;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The checks and values shared by the fresh cutover: proposals, the sources they freeze, and the
 * permits and evidence the legacy stores exchange with it. Every failure is an
 * IllegalStateException whose message is the error code.
 */
public final class FreshCutoverStore {
    private FreshCutoverStore() {}

    public static final class Proposal {
        public final String conversation, id, target, coreDigest, account, device, canonicalCore;
        public final long counter, previousGeneration;

        /**
         * Fields are checked in declaration order, so the first bad field decides the error code;
         * counter starts at 1, while previousGeneration may be 0.
         */
        public Proposal(String conversation, String id, String target, String coreDigest, long counter,
                long previousGeneration, String account, String device, byte[] canonicalCore) {
            this.conversation = uuid(conversation);
            this.id = uuid(id);
            this.target = uuid(target);
            this.coreDigest = digest(coreDigest);
            if (counter < 1 || previousGeneration < 0) throw bad("invalid_fresh_proposal");
            this.counter = counter;
            this.previousGeneration = previousGeneration;
            this.account = uuid(account);
            this.device = uuid(device);
            // The core is kept as text; canonicalCore() re-encodes it as UTF-8, handing each
            // caller a new array.
            this.canonicalCore = canonicalCore == null ? null : new String(canonicalCore, StandardCharsets.UTF_8);
        }

        public byte[] canonicalCore() {
            return canonicalCore == null ? null : bytes(canonicalCore);
        }

        /** Every field in a fixed order; two proposals are the same when their bindings are. */
        public JSONArray binding() {
            // Numbers go in as decimal strings and a missing core as JSON null, so the array text,
            // and anything hashed from it, depends only on these values.
            return new JSONArray().put("shumim-fresh-proposal-v1").put(conversation).put(id).put(target).put(coreDigest)
                .put(Long.toString(counter)).put(Long.toString(previousGeneration)).put(account).put(device)
                .put(canonicalCore == null ? JSONObject.NULL : canonicalCore);
        }
    }

    /** Decides whether a proposal and what it carries are still current; permits ask it again before use. */
    public interface Authority {
        void check(Proposal proposal) throws Exception;

        void verifyOldOutcome(Proposal proposal, String finalDigest, Evidence item, String status, byte[] adoption,
                byte[] proof) throws Exception;

        void verifyFinalOffer(Proposal proposal, String digest, byte[] offer) throws Exception;

        void verifyTerminal(Proposal proposal, String finalDigest, String status, byte[] proof) throws Exception;
    }

    /** The cutover state of one proposal as the account journal records it, with its sealed inventory. */
    public static final class Status {
        public final String proposal, phase, freezeNonce, inventoryDigest;
        public final long revision, inventoryCount;

        public Status(String proposal, String phase, String freezeNonce, String inventoryDigest, long inventoryCount,
                long revision) {
            // Only the proposal id is validated here; phase, nonce, digest and the counts are kept
            // as given.
            this.proposal = uuid(proposal);
            this.phase = phase;
            this.freezeNonce = freezeNonce;
            this.inventoryDigest = inventoryDigest;
            this.inventoryCount = inventoryCount;
            this.revision = revision;
        }
    }

    /** The old message ids a frozen proposal carries over, at the given status. */
    public static final class PreparedInventory {
        public final Proposal proposal;
        public final Status status;
        public final Set<String> ids;

        public PreparedInventory(Proposal proposal, Status status, Set<String> ids) {
            this.proposal = proposal;
            this.status = status;
            // The ids are copied, so later changes to the caller's set do not reach this
            // inventory.
            this.ids = Collections.unmodifiableSet(new HashSet<>(ids));
        }
    }

    /** Leave to hand one old message over to the new context, checked again with the authority before use. */
    public static class Handoff {
        public final Authority authority;
        public final Proposal proposal;
        public final Evidence evidence;
        public final String origin, handoff, binding, proofDigest, certificateDigest, installedReceiptDigest,
            accountReceipt;

        Handoff(Authority authority, Proposal proposal, Evidence evidence, String origin, String handoff, String binding,
                String proofDigest, String certificateDigest, String installedReceiptDigest, String accountReceipt) {
            this.authority = authority;
            this.proposal = proposal;
            this.evidence = evidence;
            this.origin = origin;
            this.handoff = handoff;
            // origin and handoff are kept as given; the four digests must be 64 lowercase hex
            // characters, and the account receipt is optional.
            this.binding = digest(binding);
            this.proofDigest = digest(proofDigest);
            this.certificateDigest = digest(certificateDigest);
            this.installedReceiptDigest = digest(installedReceiptDigest);
            this.accountReceipt = accountReceipt == null ? null : digest(accountReceipt);
        }

        public String origin() {
            return origin;
        }

        public void recheck() throws Exception {
            // Delegates to the authority captured at construction, so a proposal that is no longer
            // current fails here with whatever the authority throws.
            authority.check(proposal);
        }
    }

    /** The old message was accepted by the server; its projection moves to the new context. */
    public static final class AcceptedHandoff extends Handoff {
        public AcceptedHandoff(Authority authority, Proposal proposal, Evidence evidence, String origin, String handoff,
                String binding, String proofDigest, String certificateDigest, String installedReceiptDigest,
                String accountReceipt) {
            super(authority, proposal, evidence, origin, handoff, binding, proofDigest, certificateDigest,
                installedReceiptDigest, accountReceipt);
        }
    }

    /** The old message was not accepted; it is sent again in the new context with the same content. */
    public static final class NotAcceptedHandoff extends Handoff {
        public NotAcceptedHandoff(Authority authority, Proposal proposal, Evidence evidence, String origin,
                String handoff, String binding, String proofDigest, String certificateDigest,
                String installedReceiptDigest, String accountReceipt) {
            super(authority, proposal, evidence, origin, handoff, binding, proofDigest, certificateDigest,
                installedReceiptDigest, accountReceipt);
        }

        /** Text of 1 to 4000 characters; metadata absent or as DeviceChatContent writes it. */
        public void validateContent(String body, JSONObject metadata) throws Exception {
            // For example, an empty body or one of 4001 characters fails; only an
            // IllegalArgumentException from metadata validation is mapped to the same code, and
            // other exceptions pass through.
            if (body == null || body.isEmpty() || body.length() > 4000) throw bad("fresh_negative_content_changed");
            if (metadata == null) return;
            try {
                DeviceChatContent.validateMetadata(metadata);
            } catch (IllegalArgumentException error) {
                throw bad("fresh_negative_content_changed");
            }
        }
    }

    /** Leave to deliver a not-accepted message as one event of the new context. */
    public static final class TargetClaim {
        public final NotAcceptedHandoff negative;
        public final String binding, eventId, admissionDigest;
        private final String identity, body;

        /** identity is the event the claim admits, kept as text so each caller gets its own copy. */
        public TargetClaim(NotAcceptedHandoff negative, String binding, String eventId, String admissionDigest,
                JSONObject identity, String body) {
            this.negative = negative;
            this.binding = digest(binding);
            this.eventId = uuid(eventId);
            this.admissionDigest = digest(admissionDigest);
            // Stored as text and parsed afresh in identity(), so changes a caller makes to either
            // JSONObject never reach the claim.
            this.identity = identity.toString();
            this.body = body;
        }

        public JSONObject identity() throws Exception {
            return new JSONObject(identity);
        }

        public String body() {
            return body;
        }

        public void recheck() throws Exception {
            // Goes through the not-accepted handoff, so the claim is current only while that
            // handoff's proposal is.
            negative.recheck();
        }

        void requireProjection(EpochDeviceMessages.AcceptedProjection projection) {
            // Only the event id is compared; a projection of any other event is refused.
            if (!eventId.equals(projection.eventId)) throw bad("fresh_target_projection_changed");
        }
    }

    /** A legacy or linked context whose old sends a proposal freezes; key names it by its canonical form. */
    public static final class Source {
        public final String kind, context, binding, account, device, locator, key;

        public Source(String kind, String context, String binding, String account, String device, String locator) {
            this.kind = kind;
            this.context = uuid(context);
            this.binding = digest(binding);
            this.account = uuid(account);
            this.device = uuid(device);
            this.locator = digest(locator);
            // Computed last because canonical() reads the validated fields; kind is not checked,
            // yet it still goes into the key, so two sources differing only in kind get different
            // keys.
            key = hash(bytes(canonical().toString()));
        }

        public JSONArray canonical() {
            return new JSONArray().put(kind).put(context).put(binding).put(account).put(device).put(locator);
        }
    }

    public static final class FreezePermit {
        public final Proposal proposal;
        public final Source source;

        public FreezePermit(Proposal proposal, Source source) {
            this.proposal = proposal;
            this.source = source;
        }

        public JSONArray binding() {
            // Ties the freeze to the proposal's id, core digest, counter and conversation and to
            // the source key; a new counter or another source gives another digest.
            return new JSONArray().put("shumim-fresh-freeze-v1").put(proposal.id).put(proposal.coreDigest)
                .put(Long.toString(proposal.counter)).put(proposal.conversation).put(source.key);
        }

        public String digest() {
            return hash(bytes(binding().toString()));
        }
    }

    public static final class AbortPermit {
        public final Proposal proposal;
        public final Source source;
        public final String terminalDigest;

        public AbortPermit(Proposal proposal, Source source, String terminalDigest) {
            this.proposal = proposal;
            this.source = source;
            this.terminalDigest = digest(terminalDigest);
        }
    }

    public static final class AbortComplete {
        public final Proposal proposal;
        public final String terminalDigest, nonce;
        public final long revision;

        private final Authority authority;

        public AbortComplete(Authority authority, Proposal proposal, String terminalDigest, String nonce, long revision) {
            this.authority = authority;
            this.proposal = proposal;
            this.terminalDigest = digest(terminalDigest);
            // The nonce and revision are kept as given; only the terminal digest is validated.
            this.nonce = nonce;
            this.revision = revision;
        }

        public void recheck() throws Exception {
            authority.check(proposal);
        }
    }

    /** One old outbox row: its wire hash and size and the hash of its legacy frame. */
    public static final class Evidence {
        public final Source source;
        public final String id, wireHash, frameHash, status, receipt, key;
        public final long wireSize;

        public Evidence(Source source, String id, String wireHash, long wireSize, String frameHash, String status,
                String receipt) {
            this.source = source;
            this.id = id;
            this.wireHash = digest(wireHash);
            this.wireSize = wireSize;
            this.frameHash = digest(frameHash);
            this.status = status;
            this.receipt = receipt;
            // Hashing the pair of source key and id keeps the same row id under two sources apart;
            // id itself is not format-checked here.
            key = hash(bytes(new JSONArray().put(source.key).put(id).toString()));
        }
    }

    public static final class FrozenPage {
        public final FreezePermit permit;
        public final String after, lastSeen;
        public final List<Evidence> evidence;
        public final boolean complete;

        public FrozenPage(FreezePermit permit, String after, List<Evidence> evidence, boolean complete, String lastSeen) {
            this.permit = permit;
            this.after = after;
            // The evidence is copied into an unmodifiable list, so the page does not change with
            // the caller's list.
            this.evidence = Collections.unmodifiableList(new ArrayList<>(evidence));
            this.complete = complete;
            this.lastSeen = lastSeen;
        }
    }

    public static final class OldSelection {
        public final FreezePermit permit;
        public final Proposal proposal;
        public final Evidence evidence;

        public OldSelection(FreezePermit permit, Evidence evidence) {
            this.permit = permit;
            // Taken from the permit, so the selection's proposal can never differ from the
            // permit's.
            proposal = permit.proposal;
            this.evidence = evidence;
        }

        public String fenceBinding() {
            // The fence is the unhashed JSON text of the freeze binding, whose SHA-256 is what
            // FreezePermit.digest() returns.
            return permit.binding().toString();
        }
    }

    public static final class RetryPermit {
        public final Proposal proposal;
        public final Evidence evidence;

        public RetryPermit(Proposal proposal, Evidence evidence) {
            this.proposal = proposal;
            this.evidence = evidence;
        }
    }

    static String releaseDigest(AbortPermit permit) {
        // Binds the release to the proposal id and counter, the source key and the terminal
        // digest, so a permit for another source or terminal yields another digest.
        return hash(bytes(new JSONArray().put("shumim-fresh-release-v1").put(permit.proposal.id)
            .put(Long.toString(permit.proposal.counter)).put(permit.source.key).put(permit.terminalDigest).toString()));
    }

    static IllegalStateException bad(String code) {
        // Returns rather than throws, so callers write throw bad(...) and the compiler sees that
        // the branch ends.
        return new IllegalStateException(code);
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String hash(byte[] value) {
        try {
            // SHA-256 is required on every Java platform, so the checked exception is only
            // wrapped; the 32-byte result becomes 64 hex characters, the form digest() accepts.
            return hex(MessageDigest.getInstance("SHA-256").digest(value));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        // Masking with 15 drops the sign extension of negative bytes: the byte 0xA5 is -91,
        // shifting right by 4 gives -6, and -6 & 15 is 10, written as a, so the pair is a5.
        for (byte item : value) result.append(Character.forDigit((item >> 4) & 15, 16)).append(Character.forDigit(item & 15, 16));
        return result.toString();
    }

    static String b64(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** Canonical unpadded base64url of at most maximum bytes. */
    static byte[] unb64(String text, int maximum) {
        byte[] value;
        try {
            value = Base64.getUrlDecoder().decode(text);
        } catch (IllegalArgumentException error) {
            throw bad("invalid_fresh_encoding");
        }
        // Re-encoding refuses any non-canonical spelling: QQ== decodes to one byte but re-encodes
        // as QQ, so padding is refused, as is any text whose unused trailing bits are set.
        if (value.length > maximum || !b64(value).equals(text)) throw bad("invalid_fresh_encoding");
        return value;
    }

    /** A canonical decimal from minimum up to, but not including, 2^53 - 1 (as the other fresh numbers). */
    static long decimal(String text, long minimum) {
        // The pattern rules out signs, leading zeros and more than 16 digits, so parseLong cannot
        // overflow; 007 fails here, while the 16-digit 9007199254740991 passes the pattern but
        // fails the bound below.
        if (text == null || !text.matches("0|[1-9][0-9]{0,15}")) throw bad("invalid_fresh_number");
        long value = Long.parseLong(text);
        if (value < minimum || value >= 9007199254740991L) throw bad("invalid_fresh_number");
        return value;
    }

    static String uuid(String text) {
        // Only lowercase hex is accepted, with a version digit of 1 to 5 and a variant digit of 8,
        // 9, a or b; an uppercase UUID fails.
        if (text == null || !text.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"))
            throw bad("invalid_fresh_id");
        return text;
    }

    static String digest(String text) {
        // Exactly the 64-character lowercase form that hash() produces.
        if (text == null || !text.matches("[0-9a-f]{64}")) throw bad("invalid_fresh_digest");
        return text;
    }

    static String messageId(String text) {
        // Message ids follow the same UUID rule and error code as other fresh ids.
        return uuid(text);
    }
}
