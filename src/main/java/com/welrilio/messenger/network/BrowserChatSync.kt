/*
 * Keeps a messenger account in step with its linked browser device channel. It polls the device
 * inbox from saved cursors, syncs contact and group requests, personal notes, group membership and
 * device rosters, sends outgoing messages on device contexts or leaves them on the phone, and
 * downloads protected inbound media. A non-urgent receive keeps its poll result in earlyInbox, and
 * the next run uses that result instead of polling again. Sending goes from send to sendAttempt to
 * sendOnDevice. A renewable failure then either settles the message in its saved context or goes
 * to repair, which reserves a new context and delivers again.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.BrowserTimelineProjection
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.MessageDeliveryRoute
import com.welrilio.messenger.data.OutgoingRouteDecision
import com.welrilio.messenger.data.claimDeviceMessage
import com.welrilio.messenger.data.deliveryRoute
import com.welrilio.messenger.data.deviceMessageContext
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.moveUnacceptedDeviceMessage
import com.welrilio.messenger.data.outgoingRouteDecision
import com.welrilio.messenger.data.prefersNativeReference
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.socialConversation
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.media.VideoClip
import com.welrilio.messenger.media.VideoNote
import com.welrilio.messenger.media.Voice
import com.welrilio.messenger.mlslab.DeviceChatContent
import com.welrilio.messenger.mlslab.DevicePhotoBody
import com.welrilio.messenger.mlslab.DeviceProtectedMediaBody
import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Group membership sync in run happens only when both groupEncryption and executeMembership are
 * supplied; otherwise that stage counts as false.
 */
internal class BrowserChatSync(private val database: MessageDatabase, private val owner: String, private val encryption: DirectEncryption, private val client: BrowserLinkClient, private val groupEncryption: GroupEncryption? = null, private val executeMembership: (suspend (String, JSONObject, String) -> Unit)? = null) {
    /**
     * Holds the result of the last non-urgent receive. Every non-urgent receive clears it first,
     * and run clears it after reading it, so one poll result is never used twice.
     */
    private var earlyInbox: BrowserDeviceDeliveryResult? = null
    /**
     * The store callback writes the cursor and a "<key>-completed" timestamp, for example
     * "device-contact-after-completed", inside the same forSocialIdentity block.
     */
    private val rosterMaintenance = BrowserRosterMaintenance(
        { key -> socialValue(database, key) },
        { key, cursor, completedAt -> forSocialIdentity(database, owner) { putSocialValue(database, key, cursor); putSocialValue(database, "$key-completed", completedAt.toString()) } },
    )
    /**
     * This one projection is passed to every device-layer call in this class: polling,
     * known-conversation receive, delivery, note sync and membership sync.
     */
    private val projection: (BrowserDeviceContextState, PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> Boolean = BrowserTimelineProjection(database, owner)

    /**
     * Urgent (receiveOnly) and normal polls keep separate cursor keys, so an urgent poll never
     * moves the normal cursor. An urgent poll also passes maxContexts 1 instead of 4.
     */
    private suspend fun inbox(receiveOnly: Boolean = false): BrowserDeviceDeliveryResult {
        val key = if (receiveOnly) "device-delivery-urgent-after" else "device-delivery-after"
        val after = socialValue(database, key)
        val result = client.withDeviceMessages(encryption) { devices ->
            devices.pollBounded(
                after,
                projection,
                receiveOnly,
                {
                    // The hint callback reads stored social values under the owner's identity.
                    forSocialIdentity(database, owner) {
                        BrowserInboxPollHint.previouslyProjected(it) { key -> socialValue(database, key) }
                    }
                },
                maxContexts = if (receiveOnly) 1 else 4,
            ) { result -> SyncDiagnostics.record(database.applicationContext, "browser-context", result) }
        }
        // A missing cursor clears the stored one so the next poll starts over.
        forSocialIdentity(database, owner) { if (result.nextAfter == null) database.writableDatabase.delete("social_metadata", "key = ?", arrayOf(key)) else putSocialValue(database, key, result.nextAfter) }
        return result
    }

    /**
     * Returns false without polling when no "device-self-chat" value is stored. Urgent calls never
     * read or write earlyInbox.
     */
    suspend fun receive(urgent: Boolean = false): Boolean {
        if (!urgent) earlyInbox = null
        if (socialValue(database, "device-self-chat") == null) return false
        val result = inbox(urgent)
        // The result is stored before the deferred check below, so a later run still sees the
        // deferred count and throws for it.
        if (!urgent) earlyInbox = result
        // The cursor has already been saved by inbox, so any deferred item fails the call with
        // code browser_inbox_incomplete after the cursor has moved.
        if (result.deferred > 0) {
            throw TransportException("Device inbox will retry", true, false, "browser_inbox_incomplete", null, null, true)
        }
        // && binds tighter than ||, so a next cursor only counts for non-urgent calls. For
        // example, an urgent poll with nextAfter set, more false and received 0 returns false.
        return !urgent && result.nextAfter != null || result.more || result.received > 0
    }

    /**
     * Polls only conversations that have a stored "device-chat:<id>" cursor and saves no cursor
     * itself. The result says whether more remains, not whether anything arrived.
     */
    suspend fun receiveKnown(conversation: String): Boolean {
        val after = socialValue(database, "device-chat:$conversation") ?: return false
        val result = client.withDeviceMessages(encryption) { it.receiveKnown(after, conversation, projection) }
        if (result.deferred > 0) throw TransportException("Device inbox will retry", true, false, "browser_inbox_incomplete", null, null, true)
        return result.more
    }

    /**
     * The stages run in a fixed order, and checkpoint is awaited between them. The deferred-inbox
     * failure is raised only at the end, so requests, notes and rosters still sync before it is
     * thrown.
     */
    suspend fun run(checkpoint: suspend () -> Unit): Boolean {
        client.prepareDeviceKeys()
        checkpoint()
        client.prepareNotes(encryption)
        checkpoint()
        // Uses the result left by a preceding non-urgent receive when there is one, so the inbox
        // is polled at most once per receive-then-run pair.
        var initial = earlyInbox
        if (initial == null) initial = inbox()
        earlyInbox = null
        checkpoint()
        val requests = client.syncContactRequests(encryption)
        checkpoint()
        val groupRequests = client.syncGroupRequests(encryption.browserGroups)
        checkpoint()
        val groupMembership = groupEncryption?.let { membershipEncryption ->
            executeMembership?.let { execute ->
                syncBrowserGroupMembership(
                    database,
                    owner,
                    encryption,
                    membershipEncryption,
                    client,
                    projection,
                    execute,
                )
            }
        } ?: false
        checkpoint()
        // Note sync failures are recorded and do not stop the rest of the sync.
        val notes = try { database.syncBrowserPersonalNotes(owner, encryption, client, projection) } catch (error: CancellationException) { throw error } catch (error: Exception) {
            // Authentication-required and device_revoked transport errors still propagate. The
            // contact, group and media handlers below apply the same rule.
            if (error is TransportException && (error.authenticationRequired || error.errorCode == "device_revoked")) throw error
            SyncDiagnostics.record(database.applicationContext, "browser-private-notes", error)
            false
        }
        checkpoint()
        // Contact rosters are refreshed only for one-to-one, non-self, visible conversations that
        // can send, with limit 4 and cursor key "device-contact-after". A failing contact is
        // recorded and does not stop the rest.
        val contacts = rosterMaintenance.run(
            "device-contact-after",
            (database.socialSnapshot()?.conversations ?: emptyList())
                .filter { !it.isGroup && !it.isSelf && !it.hidden && it.canSend }
                .map { it.conversationId },
            limit = 4,
            refresh = { contactId ->
                try {
                    client.syncContactDevices(encryption, contactId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (error is TransportException && (error.authenticationRequired || error.errorCode == "device_revoked")) throw error
                    SyncDiagnostics.record(database.applicationContext, "browser-contact", error)
                }
            },
            checkpoint = checkpoint,
        )
        // Group rosters use their own cursor key and limit 2, and include only visible groups that
        // can send.
        val groups = rosterMaintenance.run(
            "device-group-after",
            (database.socialSnapshot()?.conversations ?: emptyList())
                .filter { it.isGroup && it.canSend && !it.hidden }
                .map { it.conversationId },
            limit = 2,
            refresh = { conversationId ->
                try {
                    client.syncGroupDevices(encryption.browserGroups, conversationId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (error is TransportException && (error.authenticationRequired || error.errorCode == "device_revoked")) throw error
                    SyncDiagnostics.record(database.applicationContext, "browser-group", error)
                }
            },
            checkpoint = checkpoint,
        )
        // Deferred items from the initial poll fail the run only after every other stage has
        // finished.
        if (initial.deferred > 0) {
            throw TransportException("Device inbox will retry", true, false, "browser_inbox_incomplete", null, null, true)
        }
        // Each timing point marks one kind of follow-up work that was found.
        if (initial.nextAfter != null || initial.more) DeliveryTiming.point("browser_followup_inbox")
        if (initial.received > 0) DeliveryTiming.point("browser_followup_received")
        if (requests.answered > 0 || groupRequests.answered > 0) DeliveryTiming.point("browser_followup_requests")
        if (notes) DeliveryTiming.point("browser_followup_notes")
        // The return value combines the same signals plus groupMembership. For example, an initial
        // result with nextAfter null, more false and received 0 still returns true when notes is
        // true.
        return initial.nextAfter != null || initial.more || initial.received > 0 || requests.answered > 0 || groupRequests.answered > 0 || notes || groupMembership
    }

    /**
     * A null result means no device receipt: either the phone keeps the message or the legacy
     * route applies.
     */
    suspend fun send(message: Message): SendReceipt? {
        // Messages that prefer the native reference ask the phone first. If keepOnPhone is true,
        // send returns null before any device attempt, and the timing is recorded in finally even
        // when the call throws.
        if (prefersNativeReference(message)) {
            val phoneChoiceStart = DeliveryTiming.begin()
            val phoneChoiceWatch = if (DeliveryTiming.capturesLocally("outbox_phone_choice")) System.nanoTime() else null
            val keepOnPhone = try {
                preferPhoneReference { encryption.keepFreshMessageOnPhone(message) }
            } finally {
                DeliveryTiming.end("outbox_phone_choice", phoneChoiceStart)
                phoneChoiceWatch?.let {
                    DeliveryTiming.history("outbox_phone_choice", (System.nanoTime() - it) / 1_000_000)
                }
            }
            if (keepOnPhone) return null
        }
        return try {
            // The device attempt is wrapped. On a device error, commitPhoneRoute asks again
            // whether the phone keeps the message, and records the error only when it does.
            withPhoneDeliveryFallback(
                sendDevice = { sendAttempt(message) },
                commitPhoneRoute = { error ->
                    val phoneChoiceStart = DeliveryTiming.begin()
                    val phoneChoiceWatch = if (DeliveryTiming.capturesLocally("outbox_phone_choice")) System.nanoTime() else null
                    val keepOnPhone = try {
                        encryption.keepFreshMessageOnPhone(message)
                    } finally {
                        DeliveryTiming.end("outbox_phone_choice", phoneChoiceStart)
                        phoneChoiceWatch?.let {
                            DeliveryTiming.history("outbox_phone_choice", (System.nanoTime() - it) / 1_000_000)
                        }
                    }
                    if (keepOnPhone) {
                        SyncDiagnostics.record(database.applicationContext, "browser-phone-route", error)
                    }
                    keepOnPhone
                },
            )
        } catch (error: Exception) {
            // Errors flagged by mustPreserveDeviceSendFailure pass unchanged. The code is
            // errorCode for a TransportException and the message otherwise. For example, repair's
            // check failure IllegalStateException("context_not_ready") is rewrapped as
            // device_context_refresh_pending with status 409, keeping the original code and cause.
            if (mustPreserveDeviceSendFailure(error)) throw error
            val code = if (error is TransportException) error.errorCode else error.message
            if (renewable(error) || code in setOf("device_keys_pending", "context_not_ready", "context_still_active")) {
                throw TransportException("device_context_refresh_pending", true, false, code, error, 409)
            }
            throw error
        }
    }

    /**
     * Handles up to 4 inbound media jobs for the conversation. One failed item does not stop the
     * others; the last retryable failure is thrown after the loop. Returns whether inbound media
     * work remains.
     */
    suspend fun receivePhotos(conversation: String): Boolean {
        var failure: TransportException? = null
        database.readMediaWork(conversation, limit = 4, inbound = true).forEach { stored ->
            if (stored.localProtectionFailed) {
                // Items whose local protection failed are blocked and skipped without a download.
                database.blockUnreadableMedia(stored.clientId)
                return@forEach
            }
            val attachment = ProtectedAttachment.from(stored)
            // View-once, deleted-for-everyone and unparseable attachments, and any type other than
            // photo, voice, video note or video clip, are finished without a download.
            if (attachment == null || attachment.viewOnce || stored.deletedForEveryone || (attachment !is Photo && attachment !is Voice && attachment !is VideoNote && attachment !is VideoClip)) {
                database.finishMediaWork(stored.clientId)
                return@forEach
            }
            // The job is marked as attempted before the download starts.
            database.attemptedMediaWork(stored.clientId)
            // This sits outside the try, so a missing context throws IllegalStateException and
            // ends the whole loop.
            val contextId = checkNotNull(database.deviceMessageContext(stored.clientId))
            try {
                client.withDeviceMessages(encryption) { devices ->
                    devices.receivePhoto(contextId, stored.clientId, stored.body)
                }
                forSocialIdentity(database, owner) {
                    // If the message moved to another context during the download, this check
                    // throws inside the try. The item is then recorded and becomes a
                    // device_media_retry failure instead of being marked saved.
                    check(database.deviceMessageContext(stored.clientId) == contextId)
                    putSocialValue(database, "media-received:${attachment.id}", "saved")
                    database.finishMediaWork(stored.clientId)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (error is TransportException && (error.authenticationRequired || error.errorCode == "device_revoked")) throw error
                SyncDiagnostics.record(database.applicationContext, "browser-media", error)
                // Account access changes are raised at once as a different TransportException,
                // stopping the loop.
                if (error.message in setOf("account_changed", "account_access_changed", "account_access_unavailable")) {
                    throw TransportException("Device account access changed", false, true, null, error)
                }
                // A later failure overwrites an earlier one, so only the last is thrown.
                failure = error as? TransportException
                    ?: TransportException("Device media will retry", true, false, "device_media_retry", error)
            }
        }
        failure?.let { throw it }
        return database.hasMediaWork(conversation, inbound = true)
    }

    /**
     * Gathers four inputs: the message's active context, its delivery route, the conversation's
     * known chat cursor, and a fresh flag. The flag is true only when the stored fresh-outgoing
     * value equals this conversation's id. outgoingRouteDecision then chooses legacy, wait or
     * device.
     */
    private suspend fun sendAttempt(message: Message): SendReceipt? {
        val active = database.deviceMessageContext(message.clientId)
        val route = database.deliveryRoute(message)
        val known = socialValue(database, "device-chat:${message.conversationId}")
        val fresh = socialValue(database, "fresh-outgoing:${message.clientId}") == message.conversationId
        return when (outgoingRouteDecision(route, active != null, fresh, known != null)) {
            OutgoingRouteDecision.USE_LEGACY -> null
            OutgoingRouteDecision.WAIT_FOR_DEVICE -> throw TransportException("Device receipt awaits its context", true, false, "device_receipt_context_pending", null, null, true)
            OutgoingRouteDecision.KEEP_DEVICE -> sendOnDevice(message, route, active, known)
        }
    }

    /**
     * The context is chosen in this order: the active one, then the known one, then a newly
     * reserved one. Only the self chat may reserve a context; any other conversation with neither
     * returns null.
     */
    private suspend fun sendOnDevice(message: Message, route: MessageDeliveryRoute?, active: String?, known: String?): SendReceipt? {
        val span = client.beginReceiptSendTiming(message)
        try {
            val localConversation = socialConversation(database, message.conversationId)
            val local = localConversation?.isSelf == true
            // Without any known context only the self chat reserves a new one.
            val current = active ?: known ?: kotlin.run {
                if (!local) return null
                client.prepareDeviceKeys()
                client.withDeviceMessages(encryption) { it.reserve(message.conversationId) }.descriptor.contextId
            }
            // Content counts as supported if it is a non-view-once photo with a device photo body,
            // protected media that validates for this conversation, client id and owner, or valid
            // chat content.
            val hasPhoto = Photo.from(message)?.let { !it.viewOnce && DevicePhotoBody.content(message.body) != null } == true
            val hasProtectedMedia = DeviceProtectedMediaBody.content(message.body) != null &&
                runCatching { DeviceProtectedMediaBody.validate(message.body, message.conversationId, message.clientId, owner) }.isSuccess
            val supportedContent = hasPhoto ||
                hasProtectedMedia ||
                runCatching { DeviceChatContent.validate(message.body) }.isSuccess
            // Unsupported content is rejected only when there is no active context.
            // DEVICE_REQUIRED routes and the self chat raise errors; everything else returns null
            // for the legacy route.
            if (active == null && !supportedContent) {
                if (route == MessageDeliveryRoute.DEVICE_REQUIRED) error("invalid_device_receipt")
                if (local) error("notes_content_unavailable")
                return null
            }
            // Set once the device layer hands back a state and the message is claimed. After that,
            // the failure path below never renews or retries.
            var reachedDevice = false
            suspend fun attempt(): SendReceipt? = client.withDeviceMessages(encryption) { devices ->
                val delivered = devices.deliver(
                    current,
                    message.clientId,
                    message.body,
                    projection,
                    DeviceChatContent.metadata(
                        message.createdAtMillis,
                        message.replyToClientMessageId,
                        message.editOf,
                        message.deleteOf,
                    ),
                ) { state ->
                    reachedDevice = true
                    // The returned state must belong to the message's conversation before the
                    // message is claimed in the database.
                    check(state.descriptor.conversationId == message.conversationId)
                    database.claimDeviceMessage(owner, message, state)
                }
                // When the device reports no delivery, the result is null.
                if (delivered) SendReceipt(null, current) else null
            }
            return try {
                val deviceAttemptStart = DeliveryTiming.begin()
                val deviceAttemptWatch = if (DeliveryTiming.capturesLocally("outbox_device_attempt")) System.nanoTime() else null
                try {
                    attempt()
                } finally {
                    DeliveryTiming.end("outbox_device_attempt", deviceAttemptStart)
                    deviceAttemptWatch?.let {
                        DeliveryTiming.history(
                            "outbox_device_attempt",
                            (System.nanoTime() - it) / 1_000_000,
                        )
                    }
                }
            } catch (error: Exception) {
                // Renewal happens only for renewable failures before the message reached the
                // device. With no active context there is nothing to settle, so repair runs
                // directly.
                if (reachedDevice || mustPreserveDeviceSendFailure(error) || !renewable(error)) throw error
                if (active == null) return repair(message, local, null)
                // Settle the message in its saved context before renewing it.
                val saved = JSONObject(socialValue(database, "device-context:$current") ?: throw IllegalStateException("device_context_missing"))
                val oldContext = BrowserDeviceContextState(
                    BrowserDeviceContext(saved.getJSONObject("descriptor")),
                    true,
                    saved.getLong("retainUntil"),
                )
                // The saved record must describe the same context and conversation as the attempt.
                check(oldContext.descriptor.contextId == current && oldContext.descriptor.conversationId == message.conversationId)
                val settled = client.withDeviceMessages(encryption) { devices ->
                    devices.settle(oldContext, message.clientId, message.body)
                }
                // If the old context cannot settle the message, repair moves it from current into
                // a new context.
                if (!settled) return repair(message, local, current)
                // Confirms that the message is still assigned to current, then records acceptance
                // and marks it sent in one forSocialIdentity block.
                forSocialIdentity(database, owner) {
                    check(database.deviceMessageContext(message.clientId) == current)
                    putSocialValue(database, "device-accepted:${message.clientId}", current)
                    database.markDeviceSent(message.clientId, current)
                }
                SendReceipt(null, current)
            }
        } finally {
            client.endReceiptSendTiming(span)
        }
    }

    /**
     * Refreshes the group or contact device roster (the self chat needs neither), prepares keys
     * and reserves a new context. The timing is recorded even if a step throws.
     */
    private suspend fun repair(message: Message, local: Boolean, oldContext: String?): SendReceipt? {
        val renewalStart = DeliveryTiming.begin()
        val renewalWatch = if (DeliveryTiming.capturesLocally("outbox_device_renewal")) System.nanoTime() else null
        val repaired = try {
            if (encryption.isBrowserGroup(message.conversationId)) {
                client.syncGroupDevices(encryption.browserGroups, message.conversationId)
            } else if (!local) {
                client.syncContactDevices(encryption, message.conversationId)
            }
            client.prepareDeviceKeys()
            client.withDeviceMessages(encryption) { it.reserve(message.conversationId) }
        } finally {
            DeliveryTiming.end("outbox_device_renewal", renewalStart)
            renewalWatch?.let {
                DeliveryTiming.history("outbox_device_renewal", (System.nanoTime() - it) / 1_000_000)
            }
        }
        // Failures here throw IllegalStateException with message context_not_ready or
        // context_sealed. send rewraps context_not_ready as device_context_refresh_pending.
        check(repaired.ready) { "context_not_ready" }
        check(repaired.writable) { "context_sealed" }
        // Only when an old context exists is the unaccepted message moved into the new one before
        // delivery.
        if (oldContext != null) {
            database.moveUnacceptedDeviceMessage(owner, message, oldContext, repaired)
        }
        val attemptStart = DeliveryTiming.begin()
        val attemptWatch = if (DeliveryTiming.capturesLocally("outbox_device_attempt")) System.nanoTime() else null
        // The delivery works like sendOnDevice's attempt but does not track reachedDevice. It
        // returns a receipt with the new context id, or null if nothing was delivered.
        return try {
            client.withDeviceMessages(encryption) { devices ->
                val delivered = devices.deliver(
                    repaired.descriptor.contextId,
                    message.clientId,
                    message.body,
                    projection,
                    DeviceChatContent.metadata(
                        message.createdAtMillis,
                        message.replyToClientMessageId,
                        message.editOf,
                        message.deleteOf,
                    ),
                ) { state ->
                    check(state.descriptor.conversationId == message.conversationId)
                    database.claimDeviceMessage(owner, message, state)
                }
                if (delivered) SendReceipt(null, repaired.descriptor.contextId) else null
            }
        } finally {
            DeliveryTiming.end("outbox_device_attempt", attemptStart)
            attemptWatch?.let {
                DeliveryTiming.history("outbox_device_attempt", (System.nanoTime() - it) / 1_000_000)
            }
        }
    }

    /**
     * The renewal rule is delegated, so sendOnDevice and send decide the same way.
     */
    private fun renewable(error: Exception): Boolean = renewableDeviceContext(error)

}
