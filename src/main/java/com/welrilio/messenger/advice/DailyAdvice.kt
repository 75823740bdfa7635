package com.welrilio.messenger.advice

import android.content.Context
import android.content.SharedPreferences
import com.welrilio.messenger.network.NetworkConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.DateTimeException
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The daily advice of one owner: whether the card is shown ("enabled") and the last quote fetched
 * from the feed whose address the build setting adviceUrl names.
 */
class DailyAdvice(context: Context, owner: String) {
    val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("daily-advice-$owner", Context.MODE_PRIVATE)

    /** Off until the user turns the card on in the settings. */
    val enabled: Boolean get() = preferences.getBoolean("enabled", false)

    /** The last quote fetched, or null before the first one. */
    fun cached(): AdviceQuote? {
        val text = preferences.getString("text", null) ?: return null
        return AdviceQuote(
            preferences.getString("day", null) ?: return null,
            preferences.getString("zone", null) ?: return null,
            text,
            preferences.getString("source", null).orEmpty(),
            preferences.getString("sourceUrl", null),
        )
    }

    /**
     * Fetches today's quote unless the cached one is still today's. Returns the milliseconds to the
     * next try: until the next day in the quote's zone, or [RETRY_MILLIS] when the feed can't be read.
     */
    suspend fun refresh(): Long = withContext(Dispatchers.IO) {
        cached()?.let { if (!LocalDate.parse(it.day).isBefore(LocalDate.now(ZoneId.of(it.zone)))) return@withContext untilNextDay(it) }
        val address = NetworkConfig.fromBuild().adviceUrl
        if (address.isBlank()) return@withContext RETRY_MILLIS
        try {
            val quote = fetch(address)
            preferences.edit()
                .putString("day", quote.day)
                .putString("zone", quote.zone)
                .putString("text", quote.text)
                .putString("source", quote.source)
                .putString("sourceUrl", quote.sourceUrl)
                .apply()
            untilNextDay(quote)
        } catch (error: IOException) {
            RETRY_MILLIS
        } catch (error: JSONException) {
            RETRY_MILLIS
        } catch (error: DateTimeException) {
            RETRY_MILLIS
        }
    }

    private fun fetch(address: String): AdviceQuote {
        val connection = (URL(address).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("advice feed: HTTP ${connection.responseCode}")
            val entry = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val quote = AdviceQuote(
                entry.getString("day"),
                entry.getString("zone"),
                entry.getString("text"),
                entry.getString("source"),
                if (entry.isNull("sourceUrl")) null else entry.optString("sourceUrl").ifBlank { null },
            )
            // The card reads both; a quote they can't read is not kept.
            LocalDate.parse(quote.day)
            ZoneId.of(quote.zone)
            return quote
        } finally {
            connection.disconnect()
        }
    }

    private fun untilNextDay(quote: AdviceQuote): Long {
        val zone = ZoneId.of(quote.zone)
        val next = LocalDate.now(zone).plusDays(1).atStartOfDay(zone)
        return (next.toInstant().toEpochMilli() - ZonedDateTime.now(zone).toInstant().toEpochMilli()).coerceAtLeast(1_000)
    }

    private companion object {
        const val RETRY_MILLIS = 60_000L
    }
}
