/*
 * Holds one conversation's display state. The kind string decides whether it counts as personal
 * notes or a group, and readOnlyReason picks the text explaining why sending is unavailable.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant
import com.welrilio.messenger.network.RemoteConversationLastMessage

/**
 * Only the id, kind and title must be supplied; every other field has a default, with sending
 * disabled.
 */
data class SocialConversation(
    val conversationId: String,
    val kind: String,
    val title: String,
    val peer: Participant?  = null,
    val canSend: Boolean  = false,
    val revision: Long  = 0L,
    val sendRevision: Long  = 0L,
    val role: String?  = null,
    val closed: Boolean  = false,
    val hidden: Boolean  = false,
    val createdAtMillis: Long  = 0L,
    val lastActivityAtMillis: Long  = 0L,
    val lastMessage: RemoteConversationLastMessage?  = null,
    val unreadCount: Int  = 0,
    val preview: String?  = null,
    val avatarId: String  = "team",
    val deletedThrough: Long  = 0L,
    val lastOutgoingStatus: MessageStatus?  = null,
    val lastMessageAtMillis: Long?  = null,
    val locallyDeleted: Boolean  = false,
    val archived: Boolean  = false,
) {
    /**
     * Kind is matched against literal strings, so any other kind counts as neither notes nor a
     * group.
     */
    val isSelf: Boolean get() = kind == "notes"
    val isGroup: Boolean get() = kind == "group"
    /**
     * Cases are checked in order, so a closed group whose role is null gets the closed text rather
     * than the non-member text.
     */
    val readOnlyReason: String
        get() = when {
            // Every non-group kind, notes included, gets the mutual-confirmation text.
            !isGroup -> uiText(
                R.string.copy_435f0aa2051e,
                "Для отправки нужно взаимное подтверждение в «Своих»",
            )
            closed -> uiText(
                R.string.copy_544a67d38300,
                "Группа закрыта. Доступная история сохранена",
            )
            role == null -> uiText(
                R.string.copy_a3c2a16e6171,
                "Ты больше не участник. Доступная история сохранена",
            )
            else -> uiText(
                R.string.copy_c130158df96d,
                "Сохраняем изменения группы…",
            )
        }
}
