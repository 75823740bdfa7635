package com.welrilio.messenger.mlslab;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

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

        public Proposal(String conversation, String id, String target, String coreDigest, long counter,
                long previousGeneration, String account, String device, String canonicalCore) {
            this.conversation = uuid(conversation);
            this.id = uuid(id);
            this.target = uuid(target);
            this.coreDigest = digest(coreDigest);
            if (counter < 1 || previousGeneration < 0) throw bad("invalid_fresh_proposal");
            this.counter = counter;
            this.previousGeneration = previousGeneration;
            this.account = uuid(account);
            this.device = uuid(device);
            this.canonicalCore = canonicalCore;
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

        public AbortComplete(Proposal proposal, String terminalDigest, String nonce, long revision) {
            this.proposal = proposal;
            this.terminalDigest = digest(terminalDigest);
            this.nonce = nonce;
            this.revision = revision;
        }
    }

    /** One old outbox row: its wire hash and size and the hash of its legacy frame. */
    public static final class Evidence {
        public final Source source;
        public final String id, wireHash, frameHash, status, receipt;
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
            proposal = permit.proposal;
            this.evidence = evidence;
        }

        public String fenceBinding() {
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
        return hash(bytes(new JSONArray().put("shumim-fresh-release-v1").put(permit.proposal.id)
            .put(Long.toString(permit.proposal.counter)).put(permit.source.key).put(permit.terminalDigest).toString()));
    }

    static IllegalStateException bad(String code) {
        return new IllegalStateException(code);
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String hash(byte[] value) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(value));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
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
        if (value.length > maximum || !b64(value).equals(text)) throw bad("invalid_fresh_encoding");
        return value;
    }

    /** A canonical decimal from minimum up to 2^53 - 1. */
    static long decimal(String text, long minimum) {
        if (text == null || !text.matches("0|[1-9][0-9]{0,15}")) throw bad("invalid_fresh_number");
        long value = Long.parseLong(text);
        if (value < minimum || value >= 9007199254740991L) throw bad("invalid_fresh_number");
        return value;
    }

    static String uuid(String text) {
        if (text == null || !text.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"))
            throw bad("invalid_fresh_id");
        return text;
    }

    static String digest(String text) {
        if (text == null || !text.matches("[0-9a-f]{64}")) throw bad("invalid_fresh_digest");
        return text;
    }

    static String messageId(String text) {
        return uuid(text);
    }
}
