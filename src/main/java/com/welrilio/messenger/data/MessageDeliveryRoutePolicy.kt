package com.welrilio.messenger.data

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
