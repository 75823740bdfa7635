package com.welrilio.messenger.data

import com.welrilio.messenger.gestures.GestureEvent

fun retryUsesDeviceRoute(
    isSelf: Boolean,
    pinnedDeviceContext: Boolean,
    route: MessageDeliveryRoute?,
): Boolean = isSelf || pinnedDeviceContext || route == MessageDeliveryRoute.DEVICE_REQUIRED

fun outgoingRouteDecision(
    route: MessageDeliveryRoute?,
    pinned: Boolean,
    fresh: Boolean,
    deviceContextAvailable: Boolean,
): OutgoingRouteDecision = when {
    // A pinned device context wins over every stored route, APP_ONLY included.
    pinned -> OutgoingRouteDecision.KEEP_DEVICE
    route == MessageDeliveryRoute.APP_ONLY -> OutgoingRouteDecision.USE_LEGACY
    // DEVICE_REQUIRED never falls back to legacy; it waits unless fresh and a device context is
    // available.
    route == MessageDeliveryRoute.DEVICE_REQUIRED && (!fresh || !deviceContextAvailable) ->
        OutgoingRouteDecision.WAIT_FOR_DEVICE
    !fresh -> OutgoingRouteDecision.USE_LEGACY
    else -> OutgoingRouteDecision.KEEP_DEVICE
}

fun phoneFallbackQueueRejection(
    message: Message,
    route: MessageDeliveryRoute?,
    fresh: Boolean,
    pinned: Boolean,
    direct: Boolean,
    owner: String? = null,
): String? = when {
    !direct -> "not_direct"
    owner != null && message.senderDeviceId != null && message.senderDeviceId != owner -> "owner_mismatch"
    // Checks run in order, so the first failing one names the reason.
    pinned || route != null -> "already_routed"
    !fresh -> "not_fresh"
    !message.isOwn || message.status != MessageStatus.PENDING || message.serverSequence != null -> "not_pending"
    message.localProtectionFailed || message.unverifiedLegacy ||
        message.deviceAuthenticated || message.nearbyAuthenticated ||
        message.systemEvent || message.deletedForEveryone -> "protected_state"
    // The 4000 limit counts UTF-16 code units.
    message.body.isBlank() || message.body.length > 4000 -> "content"
    else -> null
}

/** The messages [message] points at, each with the way it uses them. */
private fun phoneReferences(message: Message): List<Pair<String, PhoneReferenceUse>> = buildList {
    message.replyToClientMessageId?.let { add(it to PhoneReferenceUse.REPLY) }
    message.editOf?.let { add(it to PhoneReferenceUse.EDIT) }
    message.deleteOf?.let { add(it to PhoneReferenceUse.DELETE) }
    LikeAction.parse(message.body)?.let { add(it.target to PhoneReferenceUse.REACTION) }
    GestureEvent.parse(message.body)?.let { (if (it.accept) it.gestureId else it.inReplyTo) }
        ?.let { add(it to PhoneReferenceUse.GESTURE) }
}

/** A message that points at another one is first offered to the phone route. */
fun prefersNativeReference(message: Message): Boolean = phoneReferences(message).isNotEmpty()

/** The first reference the phone route cannot carry, as [target] judges it; null when all can go. */
internal fun phoneFallbackContentRejection(
    message: Message,
    target: (String, PhoneReferenceUse) -> String?,
): String? = phoneReferences(message).firstNotNullOfOrNull { (id, use) -> target(id, use) }

/**
 * A target is reachable on the phone route once the server sequenced it, or, for a reply, while it
 * sits in a linked context of this chat that both sides share on this server.
 */
internal fun phoneReferenceTargetAccepted(
    durable: Message?,
    stored: Message,
    owner: String,
    peer: String,
    use: PhoneReferenceUse,
    target: PhoneReferenceTargetState?,
    linked: LinkedReferenceBinding?,
    legacyContext: String?,
    sendRevision: Long,
    accepted: String?,
): String? = when {
    durable == null || target == null || !target.wireVerified && target.sequence == null -> "reference_missing"
    target.control || durable.conversationId != stored.conversationId -> "reference_invalid"
    use.ownTarget && (!durable.isOwn || durable.senderDeviceId !in setOf(null, owner)) -> "reference_owner"
    !durable.isOwn && durable.senderDeviceId != peer -> "reference_owner"
    target.sequence != null -> null
    target.deviceContext == null || !use.acceptsLinked || accepted != target.deviceContext -> "reference_unsequenced"
    linked == null || !linked.sameServer || linked.chat != stored.conversationId || linked.revision != sendRevision ||
        linked.nativeContext != legacyContext || !linked.accounts.containsAll(setOf(owner, peer)) -> "reference_linked"
    else -> null
}

/** The last phone route check of a chat, as a diagnostics word for [clientId]. */
fun phoneFallbackDiagnostic(raw: String?, clientId: String): String = when {
    raw == null -> "none"
    raw.startsWith("$clientId:") -> raw.removePrefix("$clientId:")
    else -> "other_message"
}
