/*
 * Turns a Retry-After header value into a wait in milliseconds, or null when the value is
 * unusable. A plain digit string is read as seconds. Anything else must match one of three HTTP
 * date layouts, which dateMillis converts to epoch millis. That time is measured against the
 * server's Date header when it parses, otherwise against the supplied wall clock. Any result above
 * MAX_DELAY_MILLIS yields null rather than being shortened.
 */
package com.welrilio.messenger.network

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale

object RetryAfterParser {
    /**
     * Fifteen minutes, the longest delay accepted from either the seconds form or the date form.
     */
    const val MAX_DELAY_MILLIS = 15L * 60L * 1_000L

    /**
     * Raw values longer than this are refused before trimming, so oversized headers never reach
     * the regexes.
     */
    private const val MAX_HEADER_CHARS = 128
    private val days = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    private val months = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    private val imf = Regex(
        "(Mon|Tue|Wed|Thu|Fri|Sat|Sun), ([0-9]{2}) ([A-Z][a-z]{2}) ([0-9]{4}) ([0-9]{2}):([0-9]{2}):([0-9]{2}) GMT",
    )
    private val obsolete = Regex(
        "(Monday|Tuesday|Wednesday|Thursday|Friday|Saturday|Sunday), " +
            "([0-9]{2})-([A-Z][a-z]{2})-([0-9]{2}) ([0-9]{2}):([0-9]{2}):([0-9]{2}) GMT",
    )
    /**
     * The day of month may be space-padded, as in "Jan  6".
     */
    private val asc = Regex(
        "(Mon|Tue|Wed|Thu|Fri|Sat|Sun) ([A-Z][a-z]{2}) ([ 0-9][0-9]) ([0-9]{2}):" +
            "([0-9]{2}):([0-9]{2}) ([0-9]{4})",
    )

    fun delayMillis(value: String?, serverDate: String?, wallMillis: Long): Long? {
        val trimmed = bounded(value) ?: return null
        // Delta-seconds form, so "120" gives 120000.
        if (trimmed.all { it in '0'..'9' }) {
            var seconds = 0L
            for (ch in trimmed) {
                seconds = seconds * 10 + ch.code - '0'.code
                // Stops as soon as the running total passes 900 seconds, so long digit strings
                // cannot overflow; "901" returns null.
                if (seconds > MAX_DELAY_MILLIS / 1_000) return null
            }
            return seconds * 1_000
        }

        val retryAt = dateMillis(trimmed, wallMillis) ?: return null
        val currentDate = bounded(serverDate)
        // A missing or unparseable server date falls back to wallMillis.
        val current = currentDate?.let { dateMillis(it, wallMillis) } ?: wallMillis
        val delay = try {
            // Retry dates already in the past give zero, and subtraction overflow gives null.
            Math.subtractExact(retryAt, current).coerceAtLeast(0)
        } catch (e: ArithmeticException) {
            return null
        }
        return delay.takeIf { it <= MAX_DELAY_MILLIS }
    }

    private fun bounded(value: String?): String? {
        value?.let { s -> if (s.length > MAX_HEADER_CHARS) return null }
        return value
            ?.trim(' ', '\t')
            ?.takeIf { trimmed -> trimmed.isNotEmpty() && trimmed.all { ch -> ch in ' '..'~' } }
    }

    private fun dateMillis(value: String, wallMillis: Long): Long? = try {
        val obsoleteMatch = obsolete.matchEntire(value)
        val imfMatch = imf.matchEntire(value)
        val ascMatch = asc.matchEntire(value)
        val parts: List<String>
        val year: Int
        val restrictDay: Boolean
        when {
            imfMatch != null -> {
                parts = imfMatch.groupValues
                year = parts[4].toInt()
                restrictDay = false
            }
            obsoleteMatch != null -> {
                parts = obsoleteMatch.groupValues
                // Two-digit years land in the current century unless that is more than 50 years ahead.
                val currentYear = Instant.ofEpochMilli(wallMillis).atOffset(ZoneOffset.UTC)
                val expanded = currentYear.year / 100 * 100 + parts[4].toInt()
                val fiftyYearWindow = LocalDateTime.of(
                    expanded,
                    months.indexOf(parts[3]) + 1,
                    parts[2].toInt(),
                    parts[5].toInt(),
                    parts[6].toInt(),
                    parts[7].toInt().coerceAtMost(59),
                ).isAfter(currentYear.toLocalDateTime().plusYears(50))
                // With the clock in the 2020s, "99" expands to 2099, which is more than 50 years
                // ahead, so it becomes 1999; "30" stays 2030.
                year = if (fiftyYearWindow) expanded - 100 else expanded
                restrictDay = true
            }
            ascMatch != null -> {
                val raw = ascMatch.groupValues
                // Reorders the asctime groups into the imf layout of name, day, month, year, hour,
                // minute and second, with the padded day trimmed.
                parts = listOf(raw[0], raw[1], raw[3].trim(), raw[2], raw[7], raw[4], raw[5], raw[6])
                year = raw[7].toInt()
                restrictDay = false
            }
            else -> return null
        }
        val second = parts[7].toInt()
        // Second 60 is allowed through as a leap second, and years before 1601 are refused.
        if (year < 1601 || second < 0 || second > 60) return null
        // An unknown month name gives month 0, and an impossible day such as 31 Feb makes of()
        // throw; the catches below turn both into null.
        val date = LocalDateTime.of(
            year,
            months.indexOf(parts[3]) + 1,
            parts[2].toInt(),
            parts[5].toInt(),
            parts[6].toInt(),
            second.coerceAtMost(59),
        )
        // The obsolete form carries full English weekday names and the others carry three-letter
        // ones, so the expected name is built to match.
        val day = if (restrictDay) date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US)
                    else days[date.dayOfWeek.value - 1]
        // A weekday that disagrees with the calendar date rejects the whole value.
        if (parts[1] != day) return null
        // A leap second is parsed as :59 and pushed one second forward.
        date.toInstant(ZoneOffset.UTC).toEpochMilli() + if (second == 60) 1_000L else 0L
    } catch (e: DateTimeException) {
        null
    } catch (e: ArithmeticException) {
        null
    } catch (e: NumberFormatException) {
        null
    }
}
