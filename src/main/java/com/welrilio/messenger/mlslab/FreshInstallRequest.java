/*
 * Holds an immutable install request for a cutover proposal: the server request body, a
 * fingerprint and the retained certificate. The fingerprint is a hash over origin, proposal
 * binding, proofs, freeze status and journal hash. sameOperation uses fingerprint, body, owner and
 * origin to tell a repeat of one operation from a different one. requireCertificate checks that a
 * parsed certificate's core belongs to this proposal and request.
 */
package com.welrilio.messenger.mlslab;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FreshInstallRequest {
    private final String retainedCertificate;
    private final FreshCutoverStore.Proposal proposal;
    private final String origin, readiness, journalHash, body, stable;

    /**
     * The readiness value and both proofs pass through FreshCutoverStore.digest before use. The
     * journal is kept only as its hash, and the body carries the counter as a decimal string.
     */
    FreshInstallRequest(FreshCutoverStore.Proposal proposal, String origin, String readinessProof, String readiness,
                        String certificateSigningProof, FreshCutoverStore.Status status, byte[] journal, String retainedCertificate)
            throws Exception {
        this.retainedCertificate = retainedCertificate;
        this.proposal = proposal;
        this.origin = origin;
        this.readiness = FreshCutoverStore.digest(readiness);
        journalHash = FreshCutoverStore.hash(journal);
        body = new JSONObject().put("conversationId", proposal.conversation).put("proposalId", proposal.id)
                .put("proposalCounter", Long.toString(proposal.counter)).put("coreDigest", proposal.coreDigest)
                .put("proposalDigest", FreshCutoverStore.digest(readinessProof)).toString();
        // A fixed label leads an array whose element order is part of the hash, so reordering or
        // adding elements changes every fingerprint. The raw readiness proof appears here, while
        // the body holds only its digest.
        stable = FreshCutoverStore.hash(new JSONArray().put("shumim-fresh-install-request-v1").put(origin)
                .put(proposal.binding()).put(readinessProof).put(readiness)
                .put(FreshCutoverStore.digest(certificateSigningProof)).put(status.freezeNonce).put(status.inventoryDigest)
                .put(status.inventoryCount).put(journalHash).toString().getBytes(StandardCharsets.UTF_8));
    }

    public String retainedCertificate() {
        return retainedCertificate;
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

    public String fingerprint() {
        return stable;
    }

    public String readinessDigest() {
        return readiness;
    }

    /**
     * A null argument gives false, and all four parts must be equal.
     */
    public boolean sameOperation(FreshInstallRequest other) {
        return other != null && stable.equals(other.stable) && body.equals(other.body)
                && owner().equals(other.owner()) && origin.equals(other.origin);
    }

    /**
     * Compares the certificate's core digest and canonical bytes against the proposal, its
     * proposal digest against the body, its server against origin, and its ids, counter,
     * conversation and context against the proposal. Any mismatch or missing field raises
     * fresh_terminal_request_changed.
     */
    public void requireCertificate(FreshCertificateCanonical.Parsed certificate) {
        try {
            JSONObject core = new JSONObject(certificate.core.normalizedJson());
            JSONObject request = new JSONObject(body);
            JSONObject target = core.getJSONObject("target");
            if (!certificate.core.digest.equals(proposal.coreDigest)
                    || !MessageDigest.isEqual(certificate.core.canonical(), proposal.canonicalCore())
                    || !certificate.proposalDigest.equals(request.getString("proposalDigest"))
                    || !core.getString("server").equals(origin) || !core.getString("proposalId").equals(proposal.id)
                    || !core.getString("proposalCounter").equals(Long.toString(proposal.counter))
                    || !target.getString("conversationId").equals(proposal.conversation)
                    || !target.getString("contextId").equals(proposal.target)) {
                throw new IllegalStateException("fresh_terminal_request_changed");
            }
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException("fresh_terminal_request_changed", exception);
        }
    }

    FreshCutoverStore.Proposal proposal() {
        return proposal;
    }
}
