/*
 * Runs group membership requests that browser devices queued in social metadata, stores each
 * outcome, then reports back to the browsers over the self conversation's device-message channel.
 * A pass first removes requests whose device is no longer an active browser, runs up to two
 * pending requests through execute, and saves a status string after checking the stored request
 * id. It then reserves the device transport, sends a "ready" job once per context, and sends
 * result answers. Jobs are saved before delivery and marked done only afterwards, so a later pass
 * resends the same job id. The result is true when another pass is needed.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.data.browserMembershipRequests
import com.welrilio.messenger.data.browserMembershipValue
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.putBrowserMembershipValue
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.mlslab.DeviceChatContent
import com.welrilio.messenger.mlslab.GroupMembershipAction
import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Turns a transport error code into a coarse status. For example "group_changed" gives "conflict".
 * Errors that are not a TransportException, or that carry any other code, give null, which the
 * caller treats as a transient failure.
 */
fun browserMembershipFailure(error: Exception): String? = when ((error as? TransportException)?.errorCode) {
    "group_membership_required", "contact_not_accepted", "contact_target_unavailable", "group_closed", "participant_unavailable", "group_membership_request_unavailable", "group_member_not_found" -> "unavailable"
    "group_owner_required", "group_admin_required", "group_action_not_allowed", "use_leave_for_self", "use_ownership_transfer", "transfer_ownership_or_close_required" -> "forbidden"
    "operation_id_conflict", "group_changed", "encryption_context_changed" -> "conflict"
    "conversation_access_denied" -> "unavailable"
    else -> null
}

/**
 * Returns false without doing any work when there is no social snapshot or no self conversation.
 */
internal suspend fun syncBrowserGroupMembership(database: MessageDatabase, owner: String, encryption: DirectEncryption, groupEncryption: GroupEncryption, client: BrowserLinkClient, projection: (BrowserDeviceContextState, PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> Boolean, execute: suspend (String, JSONObject, String) -> Unit): Boolean {
    val conversations = database.socialSnapshot()?.conversations ?: return false
    val self = conversations.firstOrNull(SocialConversation::isSelf) ?: return false
    // Request keys are "group-membership-request:" followed by a browser id, and that suffix is
    // matched against this set.
    val browsers = client.activeMembershipBrowsers()
    // Drop requests from browsers that are no longer active.
    database.forSocialIdentity(owner) { database.browserMembershipRequests(owner).keys.forEach { key -> if (key.removePrefix("group-membership-request:") !in browsers) database.writableDatabase.delete("social_metadata", "key = ?", arrayOf(key)) } }
    var retry = false
    // At most two pending requests are handled per pass; more pending means another pass is needed.
    val pending = database.browserMembershipRequests(owner).filterValues { it.isNull("status") }
    pending.toList().take(2).forEach { (key, request) ->
        val requestId = request.getString("id")
        // A body that cannot be parsed throws here and ends the whole pass.
        val action = checkNotNull(GroupMembershipAction.parse(request.getString("body")))
        val status = try {
            execute(requestId, action, key.removePrefix("group-membership-request:"))
            "applied"
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it is never recorded as a request failure.
            throw error
        } catch (error: Exception) {
            // Authentication and revoked-device errors end the pass and leave the request pending.
            if (error is TransportException && (error.authenticationRequired || error.errorCode == "device_revoked")) throw error
            browserMembershipFailure(error)
                ?: run {
                    SyncDiagnostics.record(database.applicationContext, "browser-group-membership", error)
                    retry = true
                    null
                }
        } ?: return@forEach
        database.forSocialIdentity(owner) {
            val value = checkNotNull(database.browserMembershipValue(owner, key))
            // Another request may have replaced this entry while execute was running. In that case
            // the id no longer matches and the check throws instead of writing the status onto the
            // new request.
            check(value.getString("id") == requestId) { "group_membership_job_changed" }
            database.putBrowserMembershipValue(owner, key, value.put("status", status))
            groupEncryption.operationFinished(requestId)
        }
    }
    // For example, with three pending requests only two are handled, so retry becomes true.
    retry = retry || pending.size > 2
    return client.withDeviceMessages(encryption) { transport ->
        val state = transport.reserve(self.conversationId)
        // Throws unless the descriptor is version 2 and its first account is the owner.
        check(state.descriptor.version == 2 && state.descriptor.json().getJSONArray("accounts").getJSONObject(0).getString("id") == owner)
        // When the channel is not ready or not writable, nothing is delivered and only the retry
        // flag found so far is returned.
        if (!state.ready || !state.writable) return@withDeviceMessages retry
        val context = state.descriptor.contextId
        val ready = database.forSocialIdentity(owner) {
            // A stored ready job is reused only for the same context. A new context creates a job
            // with a fresh id, so the browsers get ready again.
            database.browserMembershipValue(owner, "group-membership-ready")?.takeIf { it.getString("context") == context }
                ?: createBrowserMembershipJob(context, JSONObject().put("v", 1).put("kind", "ready")).also { database.putBrowserMembershipValue(owner, "group-membership-ready", it) }
        }
        if (!ready.getBoolean("done")) {
            deliverBrowserMembership(transport, context, projection, owner, ready)
            // The job is marked done only after delivery, and only if the stored job still has the
            // same id.
            database.forSocialIdentity(owner) { val current = checkNotNull(database.browserMembershipValue(owner, "group-membership-ready")); check(current.getString("id") == ready.getString("id")); database.putBrowserMembershipValue(owner, "group-membership-ready", current.put("done", true)) }
        }
        // Answered requests whose answer has not yet been delivered in this context.
        val requests = database.browserMembershipRequests(owner).filterValues { !it.isNull("status") }.filter { (_, value) -> val answer = value.optJSONObject("answer"); answer == null || answer.optString("context") != context || !answer.optBoolean("done") }.toList()
        requests.take(2).forEach { (key, value) ->
            val answer = database.forSocialIdentity(owner) {
                val current = checkNotNull(database.browserMembershipValue(owner, key))
                check(current.getString("id") == value.getString("id"))
                // An answer built for this context is reused, so its id stays stable when delivery
                // is retried.
                current.optJSONObject("answer")?.takeIf { it.getString("context") == context }
                    ?: run {
                        val action = checkNotNull(GroupMembershipAction.parse(current.getString("body")))
                        val payload = JSONObject().put("v", 1).put("kind", "result").put("sequence", action.getLong("sequence")).put("request", current.getString("id")).put("device", key.removePrefix("group-membership-request:")).put("conversation", action.getString("conversation")).put("status", current.getString("status"))
                        val job = createBrowserMembershipJob(context, payload)
                        // Checks that the built body parses back as an action before the answer is
                        // saved.
                        checkNotNull(GroupMembershipAction.parse(job.getString("body")))
                        database.putBrowserMembershipValue(owner, key, current.put("answer", job))
                        job
                    }
            }
            deliverBrowserMembership(transport, context, projection, owner, answer)
            // Delivery is marked only when the stored answer still has the id that was just
            // delivered.
            database.forSocialIdentity(owner) { val current = checkNotNull(database.browserMembershipValue(owner, key)); check(current.getJSONObject("answer").getString("id") == answer.getString("id")); database.putBrowserMembershipValue(owner, key, current.put("answer", current.getJSONObject("answer").put("done", true))) }
        }
        // More than two undelivered answers means another pass must finish them.
        retry || requests.size > 2
    }
}

private fun deliverBrowserMembership(transport: BrowserDeviceTransport, context: String, projection: (BrowserDeviceContextState, PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> Boolean, owner: String, job: JSONObject) {
    // The callback checks the transport state again at delivery time and throws if the context,
    // owner or write access has changed.
    transport.deliver(context, job.getString("id"), job.getString("body"), projection, DeviceChatContent.metadata(job.getLong("at"), null, null, null)) { current ->
        check(current.writable && current.descriptor.version == 2 && current.descriptor.contextId == context && current.descriptor.json().getJSONArray("accounts").getJSONObject(0).getString("id") == owner)
        true
    }
}

/**
 * Builds a job that is not done yet. Its body is a fixed prefix followed by the payload JSON, and
 * it is stamped with the current time in milliseconds.
 */
private fun createBrowserMembershipJob(context: String, payload: JSONObject) = JSONObject().put("context", context).put("id", UUID.randomUUID().toString()).put("at", System.currentTimeMillis()).put("body", "shumim-group-membership-action-v1:" + payload).put("done", false)
