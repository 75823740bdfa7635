/*
 * Keeps the selected chat theme in a private preferences file under the key "selected". It hands
 * that file to AppAppearance as soon as it is constructed.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.content.SharedPreferences

/** Local visual preference. */
class ChatAppearanceStore(
    context: Context,
) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "chat_appearance",
        Context.MODE_PRIVATE,
    )

    init {
        AppAppearance.bind(preferences)
    }

    val current: ChatAppearance
        get() = AppAppearance.current

    /**
     * Reads straight from the preferences, whereas current asks AppAppearance. A missing or
     * unknown value gives GRAPHITE_PAPER.
     */
    fun load(): ChatAppearance =
        ChatAppearance.fromStorage(preferences.getString("selected", null))

    /**
     * Writes the canonical value, so saving BASE stores "graphite-paper". apply commits the write
     * asynchronously.
     */
    fun save(appearance: ChatAppearance) {
        preferences.edit()
            .putString("selected", appearance.canonical.storageValue)
            .apply()
    }
}
