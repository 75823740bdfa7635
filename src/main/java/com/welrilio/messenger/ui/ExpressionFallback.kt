/*
 * Lazily loads a map from each catalog token to its fallback text out of the app's asset catalog,
 * then replaces known tokens in text with that fallback. The map is cached in a volatile field and
 * built under the object's lock. If reading or parsing fails, the exception propagates and the
 * cache stays empty, so the next call retries.
 */
package com.welrilio.messenger.ui

import android.content.Context
import java.io.BufferedReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ExpressionFallback {
    private val token = Regex(":shumim:[a-z0-9-]{1,40}:[a-z0-9-]{1,60}:")

    @Volatile
    private var fallbacks: Map<String, String>? = null

    @Synchronized
    private fun load(context: Context): Map<String, String> {
        fallbacks?.let { return it }
        val values = mutableMapOf<String, String>()
        val catalog = JSONObject(
            context.assets.open("expression-packs/catalog.json").bufferedReader().use(BufferedReader::readText),
        )
        val packs = catalog.getJSONArray("packs")
        for (packIndex in 0 until packs.length()) {
            val pack = packs.getJSONObject(packIndex)
            val items = pack.getJSONArray("items")
            for (itemIndex in 0 until items.length()) {
                val item = items.getJSONObject(itemIndex)
                // Keys are written as full token strings so that replace can look up each match by
                // its exact text.
                values[":shumim:${pack.getString("id")}:${item.getString("id")}:"] =
                    item.getString("fallback")
            }
        }
        val result = values.toMap()
        fallbacks = result
        return result
    }

    fun plainBlocking(context: Context, text: String): String {
        if (!token.containsMatchIn(text)) return text
        return replace(text, fallbacks ?: load(context))
    }

    suspend fun plain(context: Context, text: String): String =
        withContext(Dispatchers.IO) { plainBlocking(context, text) }

    /**
     * Tokens missing from the map are kept as they are.
     */
    internal fun replace(text: String, map: Map<String, String>): String =
        token.replace(text) { match -> map[match.value] ?: match.value }
}
