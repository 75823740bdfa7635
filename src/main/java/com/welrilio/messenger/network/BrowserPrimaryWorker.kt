/*
 * Runs message-engine work for one browser device context and hands the callback the engine
 * together with a policy chosen for that context. Only use must be implemented. The default send,
 * prepareSend and evidence all go through use, proposal and evidence throw unless overridden, and
 * announceMedia does nothing. The factory overrides use, proposal and evidence. It checks access,
 * loads the engine from the account store and picks a policy from the context's backlog proof and
 * descriptor version.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import org.json.JSONObject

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
        // The send and the inspection run as two separate use calls. In the factory below, each
        // call loads its own engine from store.read(), so inspect sees the state after the send
        // has finished.
        send(context, id, body, meta)
        return use(context, inspect)
    }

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

/**
 * The worker of one account session: each context's policy comes from DirectEncryption (group,
 * backlog, self or contact), and the engine from the account store pinned to its current journal.
 */
internal fun BrowserPrimaryWorker(
    encryption: DirectEncryption,
    store: AndroidBrowserLinkStore,
    checkAccess: () -> Unit,
    controller: BrowserLinkController
): BrowserPrimaryWorker = object : BrowserPrimaryWorker {
    // Throws IllegalStateException with "account_roster_missing" when the controller has no
    // current roster. This happens before any policy is entered.
    private fun own() = checkNotNull(controller.current()) { "account_roster_missing" }

    override fun <T> use(
        context: BrowserDeviceContextState,
        action: (PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> T
    ): T {
        checkAccess()
        // checkAccess is also handed to the store, so access can be checked again while the engine
        // is in use.
        val engine = store.messages(store.read(), checkAccess)
        val proof = context.backlogProof
        // The branch order decides the policy. A backlog proof wins even for a version 3
        // descriptor, and only descriptors without a proof fall to the group or device check.
        return when {
            proof != null -> encryption.withBrowserBacklogPolicy(
                context.descriptor, own(), context.retainUntil, JSONObject(proof), DeviceMessagesVerifier(store)
            ) { action(engine, it) }
            context.descriptor.version == 3 ->
                encryption.withBrowserGroupPolicy(context.descriptor, own(), context.retainUntil) { action(engine, it) }
            else -> encryption.withBrowserDevicePolicy(context.descriptor, own().body, context.retainUntil) { action(engine, it) }
        }
    }

    // Group conversations get the whole roster, while other conversations get only its body.
    override fun proposal(conversation: String): BrowserDeviceContext =
        if (encryption.isBrowserGroup(conversation)) encryption.browserGroupProposal(conversation, controller.server, own())
        else encryption.browserContextProposal(conversation, controller.server, own().body)

    override fun evidence(context: BrowserDeviceContextState, messageId: String): PrimaryDeviceMessages.OutgoingEvidence =
        use(context) { engine, policy -> engine.evidence(policy, messageId) }
}
