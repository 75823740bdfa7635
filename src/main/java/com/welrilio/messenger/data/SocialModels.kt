/*
 * Turns the server's social snapshot JSON (the user's own profile, contacts and conversations)
 * into PersonalContact, SocialConversation and SocialSnapshot values, and maps social error codes
 * and queued operation payloads to localized status text. Small JSONObject and JSONArray
 * extensions do the field reads, and parseSocialSnapshot uses them to build contacts first,
 * because each conversation is checked against those contacts. Accepted contacts whose
 * conversation the server did not list are then added as direct chats. The text helpers take only
 * a code or a payload string and share no state.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant
import com.welrilio.messenger.network.RemoteConversationLastMessage
import org.json.JSONArray
import org.json.JSONObject

/**
 * One contact relation from the snapshot. mood is set only for accepted, active contacts, and note
 * keeps its empty default because the parser never fills it.
 */
data class PersonalContact(
    val participant: Participant,
    val status: String,
    val revision: Long,
    val requestedBy: String,
    val conversationId: String?,
    val note: String = "",
    val mood: ProfileMood? = null,
)

/**
 * opt returns the raw value and the safe cast turns an absent key, JSON null or a non-string value
 * (for example a number) into null instead of throwing.
 */
internal fun JSONObject.optionalString(key: String): String? =
    opt(key) as? String

/**
 * getJSONObject throws JSONException if any element is not an object, so one malformed entry fails
 * the whole list.
 */
internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

/**
 * A missing or non-string key gives 0L, which callers read as "no time". A string that is not a
 * valid ISO-8601 instant makes Instant.parse throw DateTimeParseException.
 */
internal fun JSONObject.time(key: String): Long = optionalString(key)?.let(::parseWireTimestamp) ?: 0L

/** An ISO-8601 instant as the server writes it, in epoch milliseconds. */
internal fun parseWireTimestamp(value: String): Long = java.time.Instant.parse(value).toEpochMilli()

/**
 * deviceId and displayName are required and getString throws if either is missing. role falls back
 * to "member", canInvite to false and active to true.
 */
internal fun JSONObject.participant() = Participant(
    getString("deviceId"),
    getString("displayName"),
    optString("role", "member"),
    optBoolean("canInvite", false),
    optionalString("avatarId"),
    optBoolean("active", true),
)

/**
 * Any required field missing from the snapshot throws, so the whole parse either fully succeeds or
 * fails.
 */
internal fun parseSocialSnapshot(json: JSONObject): SocialSnapshot {
    val participant = json.getJSONObject("participant").participant()
    // Contacts are parsed first because the conversation pass below looks up each peer's contact
    // status, active flag and revision.
    val contacts = json.getJSONArray("contacts").objects().map { item ->
        PersonalContact(
            item.participant(),
            item.getString("status"),
            item.getLong("revision"),
            item.getString("requestedBy"),
            item.optionalString("conversationId"),
            mood = if (item.getString("status") == "accepted" && item.optBoolean("active", true)) {
                parseProfileMood(item.optJSONObject("mood"))
            } else {
                null
            },
        )
    }
    // The per-conversation fields come from the conversation item and, for direct chats, from the
    // matching contact.
    val conversations = json.getJSONArray("conversations").objects().map { item ->
        val peer = item.optJSONObject("peer")?.participant()
        val group = item.getString("kind") == "group"
        // The match is by the peer's deviceId. When the item has no peer, peer?.deviceId is null.
        val contact = contacts.firstOrNull { it.participant.deviceId == peer?.deviceId }
        val lastMessage = item.optJSONObject("lastMessage")?.let {
            RemoteConversationLastMessage(
                it.getLong("sequence"),
                it.getString("senderDeviceId"),
                it.getString("payload"),
                it.time("receivedAt"),
            )
        }
        // A direct chat with no peer fails requireNotNull. canSend needs the server's canSend and,
        // for direct chats, an accepted contact whose participant is active. A direct chat with
        // canSend true but a pending contact gets false. The revision slot after that uses
        // joinedPosition for groups and the contact's revision for direct chats, or 0. hidden is
        // true only when deletedThrough is above zero. Activity is the later of lastActivityAt and
        // the last message's receivedAt, so a message at 2000 and activity at 1500 gives 2000.
        SocialConversation(
            item.getString("conversationId"),
            item.getString("kind"),
            if (group) item.getString("title") else requireNotNull(peer).displayName,
            peer,
            item.getBoolean("canSend") && (group || (contact?.status == "accepted" && contact.participant.active)),
            item.optLong("revision", 0L),
            if (group) item.optLong("joinedPosition", 0L) else contact?.revision ?: 0L,
            item.optionalString("role"),
            item.optBoolean("closed"),
            item.optBoolean("hidden") && item.optLong("deletedThrough", 0L) > 0L,
            item.time("createdAt"),
            maxOf(item.time("lastActivityAt"), lastMessage?.receivedAtMillis ?: 0L),
            lastMessage,
            preview = lastMessage?.payload,
            avatarId = item.optString("avatarId", "team"),
            deletedThrough = item.optLong("deletedThrough", 0L),
            lastMessageAtMillis = lastMessage?.receivedAtMillis,
        )
    }.toMutableList()
    // Accepted contacts without a server-side conversation still get a direct chat entry.
    for (contact in contacts.filter { it.status == "accepted" && it.conversationId != null }) {
        // A contact whose conversation the server already listed is skipped, so each
        // conversationId appears once.
        if (conversations.any { it.conversationId == contact.conversationId }) continue
        // This synthesized entry can send only if the contact's participant is active. Its
        // sendRevision is the contact revision, matching what parsed direct chats use.
        conversations += SocialConversation(
            requireNotNull(contact.conversationId),
            "direct",
            contact.participant.displayName,
            contact.participant,
            contact.participant.active,
            sendRevision = contact.revision,
        )
    }
    // Both feature flags are true only for the exact value 1. optInt returns 0 when the key is
    // missing, so an older snapshot disables them.
    return SocialSnapshot(
        participant,
        contacts,
        conversations,
        ownMood = parseProfileMood(json.getJSONObject("participant").optJSONObject("mood")),
        moodSupported = json.optInt("profileMood") == 1,
        shumNumberSupported = json.optInt("shumNumber") == 1,
    )
}

/**
 * Maps a server error code to localized text. Several codes share one message, and null or any
 * unlisted code falls to the generic retry text.
 */
internal fun socialErrorText(code: String?): String = when (code) {
    "self_contact_not_allowed" -> uiText(R.string.copy_ff813ac15a85, "Это твой номер.")
    "confirmed_contact_required", "incoming_request_required" -> uiText(
        R.string.copy_63b0bff913c0,
        "Сначала нужно взаимное подтверждение связи.",
    )
    "contact_request_exists" -> uiText(
        R.string.copy_2f31acd9477b,
        "Запрос уже существует. Обнови список «Своих»."
    )

    "contact_target_unavailable", "participant_unavailable" -> uiText(
        R.string.copy_d8bf06fcbedb,
        "Участник сейчас недоступен."
    )

    "conversation_history_deleted" -> uiText(
        R.string.copy_fe93cc653ac1,
        "Эта история удалена у тебя без возможности восстановления.",
    )

    "leave_group_before_deleting" -> uiText(
        R.string.copy_304bf5152eec,
        "Сначала выйди из группы или закрой её."
    )

    "leave_group_before_hiding" -> uiText(
        R.string.copy_304bf5152eec,
        "Сначала выйди из группы или закрой её."
    )

    "group_membership_required" -> uiText(R.string.copy_d3b80d0bd6c4, "У тебя нет доступа к этому действию.")
    "conversation_access_denied" -> uiText(
        R.string.copy_d3b80d0bd6c4,
        "У тебя нет доступа к этому действию."
    )

    "group_admin_required", "group_owner_required" -> uiText(
        R.string.copy_57aaac37fbf3,
        "У тебя нет прав для этого действия."
    )

    "group_member_limit" -> uiText(R.string.copy_955544a85060, "В группе уже 100 участников.")
    "transfer_ownership_or_close_required" -> uiText(
        R.string.copy_54e45d2208a7,
        "Сначала передай владение другому участнику."
    )

    "group_closed" -> uiText(R.string.copy_23c1cbe7869c, "Группа уже закрыта.")
    "invalid_reply_target" -> uiText(
        R.string.copy_d4aeb76daa0f,
        "Цитируемое сообщение недоступно. Отправь текст без цитаты."
    )

    "contact_changed", "group_changed", "membership_changed" -> uiText(
        R.string.copy_2cc7a0b73a67,
        "Права или состав изменились. Проверь их и повтори действие.",
    )

    "shum_number_not_enabled", "shum_number_unavailable" -> uiText(
        R.string.copy_36263b189f59,
        "Шум\u2011номер сейчас недоступен.",
    )

    "shum_number_not_found" -> uiText(
        R.string.copy_6ffe768f102a,
        "Номер не найден или недоступен для поиска.",
    )

    "shum_number_rate_limited" -> uiText(
        R.string.copy_0d0a62f9c8ac,
        "Слишком много попыток. Попробуй позже.",
    )

    "operation_local_failed" -> uiText(
        R.string.copy_0d760a83789d,
        "Не удалось подготовить действие. Обнови чат и повтори. Остальные чаты продолжают работать.",
    )

    else -> uiText(R.string.copy_5e7ea4ef410c, "Действие не выполнено. Обнови чат и попробуй ещё раз.")
}

/**
 * JSONObject(payload) throws JSONException on a malformed payload. optString returns an empty
 * string for missing keys, which always lands in an else branch.
 */
internal fun socialOperationText(payload: String, online: Boolean): String {
    val operation = JSONObject(payload)
    // Any kind not listed here, including a missing kind, is treated as a group action and chosen
    // by its action field.
    val base = when (operation.optString("kind")) {
        "contact" -> when (operation.optString("action")) {
            "accept" -> uiText(R.string.copy_9285b5db1251, "Подтверждаем связь")
            "remove" -> uiText(R.string.copy_4ea6ba5ef01c, "Обновляем список своих")
            else -> uiText(R.string.copy_1cb31b5cca93, "Отправляем запрос")
        }

        "create" -> uiText(R.string.copy_a0e9d755cafd, "Создаём «{0}»", operation.optString("title"))
        "delete" -> uiText(R.string.copy_c316c8965822, "Удаляем чат у тебя")
        "number-privacy" -> uiText(R.string.copy_b5f21d141661,"Сохраняем настройку поиска" )
        "number-block" -> if (operation.optBoolean("blocked"))
        // Only a true "blocked" flag picks the block text. An absent or false flag shows the
        // unblock text.
        uiText(R.string.copy_548bb2711108,"Блокируем запросы" )
        else uiText(R.string.copy_df236236eef0,"Снимаем блокировку" )
        "number-contact" -> uiText(R.string.copy_78f4658173d1,"Отправляем запрос в «Свои»" )
        else -> when (operation.optString("action")) {
            "add" -> uiText(R.string.copy_0a476b92c0c5, "Добавляем участника")
            "remove" -> uiText(R.string.copy_55e8cf2cd483, "Удаляем участника")
            "role" -> uiText(R.string.copy_ace0deb5e144, "Сохраняем роль")
            "close" -> uiText(R.string.copy_b8821612c4f1, "Закрываем группу")
            "avatar" -> uiText(R.string.copy_ebef9a6c5b90,"Меняем аватар группы" )
            "transfer" -> uiText(R.string.copy_ccbb0509a26d, "Передаём владение")
            "leave" -> uiText(R.string.copy_00ed3c121b28, "Выходим из группы")
            "rename" -> uiText(R.string.copy_a5ebf56a56b0, "Сохраняем название")
            else -> uiText(R.string.copy_5300f7137d26, "Сохраняем изменения")
        }
    }
    // When online, the base text gets an ellipsis, for example "Выходим из группы…". When offline,
    // it is placed into the queued-for-reconnect message.
    return if (online) "$base…" else uiText(
        R.string.copy_05f5431902f6,
        "{0}: действие сохранено, продолжим при восстановлении связи.",
        base,
    )
}
