/*
 * Builds the Russian texts for a group chat's info screen from a role string or a
 * SocialConversation, passing each string resource id to uiText together with its Russian wording.
 * The role functions match "owner" and "admin" literally and treat any other value as an ordinary
 * participant. The access summary checks closure first, then membership, then role, and may add a
 * sending notice.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.R
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText

/**
 * A null or unrecognized role gets the participant label, so a missing role value still shows a
 * plain label.
 */
internal fun groupRoleLabel(role: String?): String = when (role) {
    "owner" -> uiText(R.string.copy_e26fad285382, "Владелец")
    "admin" -> uiText(R.string.copy_6c7719973e58, "Администратор")
    else -> uiText(R.string.copy_6998addb060c, "Участник")
}

internal fun groupRoleDescription(role: String): String = when (role) {
    "owner" -> uiText(R.string.copy_756548c81021, "Читает и отправляет сообщения, меняет название и аватар, добавляет людей из своих и удаляет участников и администраторов. Назначает и снимает администраторов, передаёт владение другому участнику и закрывает группу. Перед выходом передаёт владение; если остался один — закрывает группу.")
    "admin" -> uiText(R.string.copy_849bc4a9e1a7, "Читает и отправляет сообщения, меняет название и аватар, добавляет людей из своих и удаляет обычных участников. Может выйти из группы. Не назначает администраторов, не удаляет других администраторов или владельца, не передаёт владение и не закрывает группу.")
    else -> uiText(R.string.copy_6ac38c9e6859, "Читает и отправляет сообщения, меняет аватар группы, смотрит участников и может выйти из группы. Не меняет название, состав и роли, не закрывает группу.")
}

/**
 * Order matters here: a closed group gets the closed text even when a role is set, and a null role
 * is read as no longer being a member. Only after both checks is the role described. Unlike
 * groupRoleLabel, an unknown role such as "guest" gets a request to refresh the group state
 * instead of the participant text.
 */
internal fun groupAccessSummary(chat: SocialConversation): String {
    if (chat.closed) return uiText(
        R.string.copy_25aa5568b237,
        "Группа закрыта для всех. Можно читать доступную историю и удалить чат у себя. Писать, менять группу и вступать в неё снова нельзя."
    )
    val role = chat.role ?: return uiText(
        R.string.copy_8b610744e9f1,
        "Ты больше не участник. Можно читать доступную историю и удалить чат у себя. Писать и менять группу нельзя. Если тебя снова добавят, сообщения за время отсутствия не появятся."
    )
    return buildString {
        append(
            when (role) {
                "owner" -> uiText(R.string.copy_9994c5a54dab, "Ты — владелец. Можешь писать, менять название и аватар, управлять составом и администраторами, передать владение и закрыть группу. Для выхода сначала передай владение; если остался один — закрой группу.")
                "admin" -> uiText(R.string.copy_caefa763bbc1, "Ты — администратор. Можешь писать, менять название и аватар, добавлять своих, удалять обычных участников и выйти. Нельзя удалять других администраторов или владельца. Назначение ролей, передача владения и закрытие группы доступны только владельцу.")
                "member" -> uiText(R.string.copy_576349c01b79, "Ты — участник. Можешь писать, менять аватар группы, смотреть участников и выйти. Менять название, состав и роли или закрывать группу нельзя.")
                else -> uiText(R.string.copy_4d3091c3053d, "Не удалось определить твою роль. Обнови состояние группы.")
            }
        )
        // Whenever canSend is false, this is appended on a new line after the role text, including
        // the owner's.
        if (!chat.canSend) append(uiText(R.string.copy_c270ac2e5acb, "\nСейчас отправка недоступна. Дождись обновления состояния группы."))
    }
}

internal fun groupDeleteConfirmation(chat: SocialConversation): String = buildString {
    // The title is passed as the value for the {0} placeholder, and the trailing space separates
    // this sentence from the one appended next.
    append(uiText(R.string.copy_04dd60bf3ff7, "«{0}» и вся доступная тебе история будут удалены у тебя без возможности восстановления. У остальных ничего не изменится. ", chat.title))
    append(
        if (chat.closed) uiText(R.string.copy_7b6be1c2d952, "Группа закрыта, повторное вступление невозможно.")
        else uiText(R.string.copy_291e54f9b138, "Если тебя снова добавят в группу, будут доступны только сообщения после нового вступления. Удалённая история не восстановится.")
    )
}
