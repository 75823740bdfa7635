package com.welrilio.messenger.network

import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import org.json.JSONObject

/**
 * Implementations run each action against a PrimaryDeviceMessages engine and its Policy chosen for
 * the given context.
 */
interface BrowserPrimaryWorker {
    fun <T> use(
        context: BrowserDeviceContextState,
        action: (PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> T
    ): T

    fun send(
        context: BrowserDeviceContextState,
        id: String,
        body: String,
        meta: JSONObject? = null
    ) {
        use(context) { engine, policy -> engine.send(policy, id, body, meta) }
    }

    fun <T> prepareSend(
        context: BrowserDeviceContextState,
        id: String,
        body: String,
        meta: JSONObject?,
        inspect: (PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> T
    ): T {
        // The send runs first, so the separate use call afterwards lets inspect see the state the
        // send left.
        send(context, id, body, meta)
        return use(context, inspect)
    }

    /**
     * These defaults throw IllegalStateException; only workers that override them support
     * proposals or evidence.
     */
    fun proposal(conversation: String): BrowserDeviceContext {
        error("context_proposal_unavailable")
    }

    fun evidence(
        context: BrowserDeviceContextState,
        messageId: String
    ): PrimaryDeviceMessages.OutgoingEvidence {
        error("context_evidence_unavailable")
    }

    fun announceMedia(context: BrowserDeviceContextState) = Unit
}
