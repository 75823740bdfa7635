/*
 * Groups chat messages by local calendar day and labels those days. datedMessages turns each
 * timestamp into a date in the given zone through messageDay. chatDayLabel turns a date into
 * today, yesterday, or a date formatted in the app language.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.R
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.i18n.AppLanguage
import com.welrilio.messenger.i18n.uiText
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Pairs each message with its calendar day, flagging where a new day starts. */
fun datedMessages(messages: List<Message>, zone: ZoneId): List<DatedMessage> {
    // Starts as null, so the first message always starts a new day, and an empty list gives an
    // empty result. Input order is kept, so messages that are not sorted by time can flag the same
    // day more than once.
    var lastDay: LocalDate? = null
    return messages.map { message ->
        val day = messageDay(message.createdAtMillis, zone)
        val startsNewDay = day != lastDay
        lastDay = day
        DatedMessage(message, day, startsNewDay)
    }
}

fun messageDay(timestamp: Long, zone: ZoneId): LocalDate =
    Instant.ofEpochMilli(timestamp).atZone(zone).toLocalDate()

/** Omits the year for dates in the current year. */
fun chatDayLabel(day: LocalDate, today: LocalDate): String = when (day) {
    today -> uiText(R.string.copy_b688b4c0d783, "Сегодня")
    today.minusDays(1) -> uiText(R.string.copy_6bc6210fc2f6, "Вчера")
    else -> day.format(
        DateTimeFormatter.ofPattern(
            if (day.year == today.year) "d MMMM" else "d MMMM yyyy",
            AppLanguage.locale,
        ),
    )
}
