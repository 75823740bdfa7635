package com.welrilio.messenger.ui

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class CustomTextStyles(context: Context, owner: String) {
    private val preferences = context.getSharedPreferences(
        "text-style-presets",
        Context.MODE_PRIVATE,
    )
    /**
     * One key per owner, so owners never see each other's styles.
     */
    private val key = "styles:$owner"

    /**
     * Any malformed entry or JSON empties the whole result, not just that entry.
     */
    fun read(): List<CustomTextStyle> = runCatching {
        val array = JSONArray(preferences.getString(key, "[]"))
        buildList {
            // At most 20 stored entries are read.
            for (index in 0 until minOf(array.length(), 20)) {
                val item = array.getJSONObject(index)
                add(
                    CustomTextStyle(
                        id = item.getString("id"),
                        name = item.getString("name"),
                        instruction = item.getString("instruction"),
                    ),
                )
            }
        }.filter { style ->
            style.id.startsWith("custom:")
                && style.name.length in 1..32
                && style.instruction.length in 1..1000
        }.distinctBy { it.id }
    }.getOrDefault(emptyList())

    fun write(styles: List<CustomTextStyle>) {
        // Limits match read; a failure throws before anything is written.
        require(
            styles.size <= 20
                && styles.map { it.id }.distinct().size == styles.size,
        )
        val payload = JSONArray()
        styles.forEach { style ->
            require(
                style.name.isNotBlank()
                    && style.name.length <= 32
                    && style.instruction.isNotBlank()
                    && style.instruction.length <= 1000,
            )
            payload.put(
                JSONObject()
                    .put("id", style.id)
                    .put("name", style.name)
                    .put("instruction", style.instruction),
            )
        }
        // commit is synchronous; a failed write throws instead of being lost silently.
        check(preferences.edit().putString(key, payload.toString()).commit())
    }
}
