/*
 * Records and checks the route an own outgoing message must take, stored as a social value keyed
 * by client id whose text binds the route name, sender identity and conversation. deliveryRoute
 * honors a record only while that identity and conversation still match, and rememberDeliveryRoute
 * writes one. keepFreshMessageOnPhone re-reads the queued message, confirms it is unchanged,
 * consults the phoneFallback rejection functions for the queue and each referenced target, and
 * records the outcome under phone-route-check. Only after that does it pin the sender device and
 * store APP_ONLY. insertWithDeliveryPolicy validates the body before inserting and marks new
 * app-only messages.
 */
package com.welrilio.messenger.data

import android.content.ContentValues
import com.welrilio.messenger.mlslab.FreshOrdinaryFence
import com.welrilio.messenger.network.BrowserDeviceContext
import com.welrilio.messenger.network.encryptionServerIdentity
import org.json.JSONObject

/** The mutually exclusive delivery routes. */
enum class MessageDeliveryRoute {
    APP_ONLY,
    DEVICE_REQUIRED,
}

/**
 * Returns null for foreign messages, a missing identity, another device's message or a mismatched
 * record; with identity d1 and conversation c9, the value APP_ONLY:d1:c9 gives APP_ONLY and
 * APP_ONLY:d2:c9 gives null.
 */
fun MessageDatabase.deliveryRoute(message: Message): MessageDeliveryRoute? {
    val identity = socialValue(this, "identity") ?: return null
    if (!message.isOwn) return null
    // A null senderDeviceId passes, so an unpinned own message can still have a route.
    if (message.senderDeviceId != null && message.senderDeviceId != identity) return null
    val value =
        socialValue(this, "delivery-route:${message.clientId}") ?: return null
    return MessageDeliveryRoute.entries.firstOrNull { value == "${it.name}:$identity:${message.conversationId}" }
}

fun MessageDatabase.rememberDeliveryRoute(
    message: Message,
    route: MessageDeliveryRoute,
) {
    // Throws when the sender device is unset, and check only allows writing for an own message of
    // the current identity.
    val owner = requireNotNull(message.senderDeviceId)
    check(message.isOwn && socialValue(this, "identity") == owner)
    putSocialValue(
        this,
        "delivery-route:${message.clientId}",
        "${route.name}:$owner:${message.conversationId}",
    )
}

fun MessageDatabase.keepFreshMessageOnPhone(
    owner: String,
    message: Message,
    server: String,
    validateNativeProtection: () -> Unit,
): Boolean = forSocialIdentity(owner) {
    // Each rejection overwrites the single per-conversation record with clientId:reason and makes
    // the whole call return false.
    fun reject(reason: String): Boolean {
        putSocialValue(this, "phone-route-check:${message.conversationId}", message.clientId + ":" + reason)
        return false
    }
    val conversation = socialConversation(this, message.conversationId)
        ?: return@forSocialIdentity reject("not_direct")
    val stored = storedMessage(message.clientId, message.conversationId)
        ?: return@forSocialIdentity reject("queue_changed")
    // Any change to the body or send revision, or a conversation revision that moved on, counts as
    // queue_changed.
    if (stored.body != message.body || stored.sendRevision != message.sendRevision || stored.sendRevision != conversation.sendRevision) {
        return@forSocialIdentity reject("queue_changed")
    }
    if (stored.replyToClientMessageId != message.replyToClientMessageId
        || stored.editOf != message.editOf
        || stored.deleteOf != message.deleteOf
    ) {
        return@forSocialIdentity reject("queue_changed")
    }
    // A match means the pending message has no device or epoch context pinned yet.
    val contextConfirmed = readableDatabase.rawQuery(
        "SELECT 1 FROM messages WHERE client_id = ? AND status = 'PENDING' AND is_own = 1 AND locally_visible = 1 " +
            "AND device_context IS NULL AND epoch_context IS NULL AND wire_verified = 0",
        arrayOf(message.clientId),
    ).use { it.moveToFirst() }
    // pinned is true when the query above finds no pending visible own row without device or epoch
    // context and wire verification, and any returned reason string becomes the recorded
    // rejection.
    val rejection = phoneFallbackQueueRejection(
        message = stored,
        route = deliveryRoute(stored),
        fresh = socialValue(this, "fresh-outgoing:${message.clientId}") == message.conversationId,
        pinned = !contextConfirmed,
        direct = !conversation.isGroup && !conversation.isSelf && !conversation.hidden && conversation.canSend,
        owner = owner,
    )
    if (rejection != null) return@forSocialIdentity reject(rejection)
    // The lambda runs for each referenced target id with its use, and a non-null reason from any
    // target aborts the route.
    phoneFallbackContentRejection(stored) { targetId, use ->
        val durable = storedMessage(targetId, message.conversationId)
        // target is null when the referenced row is not in this conversation, and nullable columns
        // map to null rather than defaults.
        val target = readableDatabase.rawQuery(
            "SELECT wire_verified,server_sequence,device_context,epoch_context,status,is_control " +
                "FROM messages WHERE client_id = ? AND conversation_id = ?",
            arrayOf(targetId, message.conversationId),
        ).use { cursor ->
            if (!cursor.moveToFirst()) null else PhoneReferenceTargetState(
                cursor.getInt(0) == 1,
                cursor.takeIf { !it.isNull(1) }?.getLong(1),
                cursor.takeIf { !it.isNull(2) }?.getString(2),
                cursor.takeIf { !it.isNull(3) }?.getString(3),
                MessageStatus.valueOf(cursor.getString(4)),
                cursor.getInt(5) == 1,
            )
        }
        val envelope = socialValue(this, "e2ee:${message.conversationId}")
            ?.let(::JSONObject)
        // A linked binding is built only when the use accepts linked references and the target has
        // a device context; any failure reading or parsing the stored descriptor gives null
        // instead of throwing.
        val linked = use.acceptsLinked.takeIf { it }?.let {
            target?.deviceContext?.let {
                runCatching {
                    val descriptor = JSONObject(
                        checkNotNull(socialValue(this, "device-context:$it")),
                    ).getJSONObject("descriptor")
                    val verified = BrowserDeviceContext(descriptor)
                    val accounts = verified.json().getJSONArray("accounts")
                    // The last field records whether the server identity derived from the
                    // descriptor equals the server argument.
                    LinkedReferenceBinding(
                        verified.version,
                        verified.contextId,
                        verified.conversationId,
                        verified.legacyContextId,
                        verified.contactRevision,
                        (0 until accounts.length()).map { accounts.getJSONObject(it).getString("id") }.toSet(),
                        encryptionServerIdentity(verified.server, "com.welrilio.messenger.acceptance") == server,
                    )
                }.getOrNull()
            }
        }
        phoneReferenceTargetAccepted(
            durable,
            stored,
            owner,
            conversation.peer?.deviceId.orEmpty(),
            use,
            target,
            linked,
            envelope?.optString("contextId"),
            conversation.sendRevision,
            socialValue(this, "device-accepted:$targetId"),
        )
    }?.let { reason ->
        return@forSocialIdentity reject(reason)
    }
    // These run only after every rejection check has passed, so a rejected message never reaches
    // them.
    validateNativeProtection()
    FreshOrdinaryFence.requireOldSendAllowed(this, owner, message.conversationId)
    if (stored.senderDeviceId == null) {
        // Pins the sender device only on a still-unpinned own row, and check throws unless exactly
        // one row changed.
        check(
            writableDatabase.update(
                "messages",
                ContentValues().apply { put("sender_device_id", owner) },
                "client_id = ? AND conversation_id = ? AND sender_device_id IS NULL AND is_own = 1",
                arrayOf(stored.clientId, stored.conversationId),
            ) == 1,
        )
    }
    // The copy carries owner, so requireNotNull in rememberDeliveryRoute passes even for a row
    // that was unpinned.
    rememberDeliveryRoute(stored.copy(senderDeviceId = owner), MessageDeliveryRoute.APP_ONLY)
    // Success overwrites the check record with selected.
    putSocialValue(this, "phone-route-check:${message.conversationId}", message.clientId + ":selected")
    true
}

fun MessageDatabase.insertWithDeliveryPolicy(
    message: Message,
    isSelf: Boolean,
): Boolean {
    // The body is validated before any write, so invalid or self app-only bodies throw
    // MessageDeliveryRejected without inserting.
    val surface = MessageDeliveryPolicy.requireSendable(message.body, isSelf)
    return forSocialIdentity(requireNotNull(message.senderDeviceId)) {
        // A route is recorded only for a newly inserted row, so a duplicate keeps its existing
        // route and ALL_DEVICES messages get no record.
        insertIfAbsent(message).also { inserted ->
            if (inserted && surface == MessageDeliveryPolicy.Surface.APP_ONLY) {
                rememberDeliveryRoute(message, MessageDeliveryRoute.APP_ONLY)
            }
        }
    }
}
