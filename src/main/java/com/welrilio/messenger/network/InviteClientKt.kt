/*
 * Turns a participant-action error response into a localized message, or returns null for codes it
 * does not know. The body is parsed as JSON and its "error" field is matched against fixed codes.
 * Each match yields a string resource together with fallback text.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import org.json.JSONObject

internal fun participantActionErrorMessage(response: String): String? = when (runCatching {
    // optString gives "" for a missing key, and runCatching maps a non-JSON body to "". For
    // example, "{}" or plain text both reach else and return null.
    JSONObject(response).optString("error")
}.getOrDefault("")) {
    "owner_required" -> uiText(
        R.string.copy_07e4a83c4150,
        "Удалять участников может только владелец узла.",
    )
    "individual_device_credential_required" -> uiText(
        R.string.copy_5a3915ebd695,
        "Для смены имени нужно восстановить доступ устройства.",
    )
    "invalid_display_name" -> uiText(
        R.string.copy_b02f798cf081,
        "Имя должно содержать от 1 до 40 символов без переносов строки.",
    )
    "device_revoked" -> uiText(
        R.string.copy_a548e5c4133f,
        "Доступ этого устройства уже отозван.",
    )
    "avatar_taken" -> uiText(
        R.string.copy_15d80592de13,
        "Этот аватар уже занят. Выбери другой.",
    )
    "participant_not_found" -> uiText(
        R.string.copy_0917d8c80906,
        "Участник уже удалён.",
    )
    "owner_cannot_be_revoked" -> uiText(
        R.string.copy_70003b96f1fb,
        "Владельца узла удалить нельзя.",
    )
    else -> null
}
