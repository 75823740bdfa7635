/*
 * One actor's projected reaction on a message, and the event that set it.
 */
package com.welrilio.messenger.data

data class MessageLike(
    val actor: String,
    val own: Boolean,
    val liked: Boolean,
    val status: MessageStatus,
    val eventId: String,
    val kind: ReactionKind = ReactionKind.HEART,
)
