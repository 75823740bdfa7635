/*
 * Attaches acceptance details to gesture messages. Original messages are indexed by clientId; each
 * event that GestureEvent.from reads as an acceptance is matched to the original gesture it names
 * and must pass kind, side, trust and ordering checks. Each match is stored per original clientId.
 * Then every message is copied, with its gestureAcceptance set or cleared.
 */
package com.welrilio.messenger.gestures

import com.welrilio.messenger.data.Message

fun projectGestureAcceptances(
    messages: List<Message>,
    events: List<Message>,
): List<Message> {
    // associateBy keeps the last message for a repeated clientId.
    val byId = messages.associateBy { it.clientId }
    val acceptances = buildMap<String, GestureAcceptance> {
        events.forEach { acceptance ->
            val accept = GestureEvent.from(acceptance)?.takeIf(GestureEvent::accept)
                ?: return@forEach
            val original = byId[accept.gestureId] ?: return@forEach
            val originalGesture = GestureEvent.from(original)
            // Skips acceptances that are still pending, and originals that are themselves
            // acceptances, non-reciprocal, or of a different kind.
            if (originalGesture == null ||
                acceptance.gesturePendingUntil != null ||
                originalGesture.accept ||
                !originalGesture.kind.reciprocal ||
                originalGesture.kind != accept.kind
            ) return@forEach
            val originalAccepted = (
                original.serverSequence != null ||
                    original.deviceAuthenticated
                )
            // The two messages must be in the same conversation, from opposite sides and from
            // different devices, and the acceptance must be server-sequenced, own or
            // device-authenticated.
            val same = acceptance.conversationId == original.conversationId &&
                acceptance.isOwn != original.isOwn &&
                acceptance.senderDeviceId != original.senderDeviceId &&
                (acceptance.serverSequence != null ||
                    acceptance.isOwn ||
                    acceptance.deviceAuthenticated) &&
                originalAccepted &&
                run {
                    val acceptedAt = acceptance.serverSequence
                    val originalAt = original.serverSequence
                    // Ordering is checked only when both have sequences: acceptance 12 after
                    // original 10 passes, 10 after 10 fails; a missing sequence on either side
                    // passes.
                    if (acceptedAt != null && originalAt != null) {
                        acceptedAt > originalAt
                    } else {
                        true
                    }
                }
            if (same) {
                // A later matching event for the same original replaces the earlier one, so the
                // order of events decides the result.
                put(
                    original.clientId,
                    GestureAcceptance(
                        acceptance.clientId,
                        acceptance.isOwn,
                        acceptance.status,
                    ),
                )
            }
        }
    }
    // Messages without a match get null, which clears any earlier acceptance on the copy.
    return messages.map { it.copy(gestureAcceptance = acceptances[it.clientId]) }
}
