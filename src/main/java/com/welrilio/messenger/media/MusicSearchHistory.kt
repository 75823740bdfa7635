/*
 * Keeps up to twelve recent music queries as a JSON array in shared preferences named after the
 * owner UUID. Every read and write runs on the IO dispatcher under one lock shared by all
 * instances. Each is checked against the device identity and logout state: a stale owner loads
 * nothing, and a change throws.
 */
package com.welrilio.messenger.media

import android.content.Context
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.network.DeviceIdentity
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class MusicSearchHistory(context: Context, private val owner: String) {
    private val app = context.applicationContext
    /**
     * The owner must already be in canonical UUID form because it names the preferences file.
     */
    init { require(UUID.fromString(owner).toString() == owner) }

    suspend fun load() = withContext(Dispatchers.IO) { synchronized(lock) { if (current()) read() else emptyList() } }
    suspend fun remember(query: String) = change { recentMusicQueries(it, query) }
    suspend fun remove(query: String) = change { rows -> rows.filterNot { it == query } }
    suspend fun clear() = change { emptyList() }

    private suspend fun change(update: (List<String>) -> List<String>) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            check(current())
            val next = update(read())
            check(prefs().edit().putString("recent", JSONArray(next).toString()).commit())
            // Identity is checked again after commit, and a mismatch yields an empty list.
            if (current()) next else emptyList()
        }
    }
    private fun read(): List<String> {
        val raw = prefs().getString("recent", "[]").orEmpty()
        if (raw.length > 4096) return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        // Oversized or malformed data reads as empty. Otherwise the first twelve entries are
        // taken, and only strings of 2 to 160 characters without control characters are kept.
        return (0 until minOf(array.length(), 12)).mapNotNull { array.opt(it) as? String }.filter { it.length in 2..160 && it.none(Char::isISOControl) }
    }
    // History belongs only to the signed-in device identity and is hidden while logging out.
    private fun current() = !AccountStorage.loggingOut(app) && DeviceIdentity(app).id == owner
    private fun prefs() = app.getSharedPreferences("music-search-$owner", Context.MODE_PRIVATE)
    companion object { private val lock = Any() }
}
