package com.welrilio.messenger.data

import com.welrilio.messenger.gestures.GestureAcceptance

/**
 * Only the first four fields are required. A Message built from them alone counts as own,
 * non-system and unedited, has no likes, and falls under the fixed default conversationId. As a
 * data class, equality compares every field, likes included.
 */
data class Message(
    val clientId: String,
    val body: String,
    val createdAtMillis: Long,
    val status: MessageStatus,
    val senderDeviceId: String? = null,
    val isOwn: Boolean = true,
    val serverSequence: Long? = null,
    val replyToClientMessageId: String? = null,
    val conversationId: String = "11111111-1111-4111-8111-111111111111",
    val sendRevision: Long? = null,
    val systemEvent: Boolean = false,
    val groupPosition: Long? = null,
    val localProtectionFailed: Boolean = false,
    val unverifiedLegacy: Boolean = false,
    val editOf: String? = null,
    val deleteOf: String? = null,
    val deletedForEveryone: Boolean = false,
    val editedAtMillis: Long? = null,
    val editStatus: MessageStatus? = null,
    val editMessageId: String? = null,
    val likes: List<MessageLike> = emptyList(),
    val gestureAcceptance: GestureAcceptance? = null,
    val gesturePendingUntil: Long? = null
    ,
    val locallyPreparing: Boolean = false,
    val nearbyAuthenticated: Boolean = false,
    val deviceAuthenticated: Boolean = false
)
