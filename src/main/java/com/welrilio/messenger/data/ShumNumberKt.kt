/*
 * Normalizes, formats and explains errors for nine-digit numbers. normalizeShumNumber yields the
 * bare digits or null. formatShumNumber builds on it and groups the digits in threes.
 * shumNumberErrorText maps transport error codes to localized messages.
 */
@file:JvmName("ShumNumberKt")

package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.TransportException

fun normalizeShumNumber(value: String): String? {
    val trimmed = value.trim()
    val digits = when {
        // Trimmed input must be exactly nine ASCII digits, or the grouped form below.
        Regex("""[0-9]{9}""").matches(trimmed) -> trimmed
        // Three groups of three digits separated by a space, a no-break space or a narrow no-break space.
        Regex("""[0-9]{3}[ \u00a0\u202f][0-9]{3}[ \u00a0\u202f][0-9]{3}""").matches(trimmed) ->
            trimmed.filter { it in '0'..'9' }
        else -> return null
    }
    // All-zero input is rejected, so "000 000 000" returns null.
    return digits.takeIf { it != "000000000" }
}

/**
 * Throws on input that does not normalize. For example, "123456789" becomes "123 456 789".
 */
fun formatShumNumber(value: String): String =
    requireNotNull(normalizeShumNumber(value)).chunked(3).joinToString(" ")

fun shumNumberErrorText(error: Throwable): String =
    when ((error as? TransportException)?.errorCode) {
        "invalid_shum_number" -> uiText(
            R.string.copy_441619397c00,
            "В номере должно быть ровно 9 цифр.",
        )
        "device_revoked", "unauthorized" -> uiText(
            R.string.copy_c5b9bd86f25a,
            "Нужно восстановить доступ к аккаунту.",
        )
        "shum_number_rate_limited" -> uiText(
            R.string.copy_0d0a62f9c8ac,
            "Слишком много попыток. Попробуй позже.",
        )
        "shum_number_not_found" -> uiText(
            R.string.copy_6ffe768f102a,
            "Номер не найден или недоступен для поиска.",
        )
        "shum_number_not_enabled", "shum_number_unavailable" -> uiText(
            R.string.copy_3d03b27b5549,
            "Шум‑номер сейчас недоступен. Попробуй позже.",
        )
        else -> uiText(
            R.string.copy_4f65f0f57965,
            "Не удалось связаться с сервером. Попробуй ещё раз.",
        )
    }
