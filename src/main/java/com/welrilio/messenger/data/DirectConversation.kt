/*
 * Holds one direct conversation's peer details and optional last-message summary, with the unread
 * count defaulting to zero.
 */
package com.welrilio.messenger.data

data class DirectConversation(
    val conversationId: String,
    val peerDeviceId: String,
    val peerDisplayName: String,
    val peerAvatarId: String?,
    val peerActive: Boolean,
    val createdAtMillis: Long,
    val lastMessagePreview: String? = null,
    val lastMessageAtMillis: Long? = null,
    val lastSenderDeviceId: String? = null,
    val unreadCount: Int = 0,
    val lastOutgoingStatus: MessageStatus? = null,
)
