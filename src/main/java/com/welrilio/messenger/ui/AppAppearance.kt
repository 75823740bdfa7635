/*
 * Holds the app-wide chat appearance as Compose state, loaded from bound SharedPreferences and
 * kept current by a change listener, so readers of current and tokens recompose on change.
 */
package com.welrilio.messenger.ui

import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AppAppearance {
    private const val KEY_APPEARANCE = "selected"

    var current by mutableStateOf(ChatAppearance.GRAPHITE_PAPER)
        private set

    private var preferences: SharedPreferences? = null

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == null || key == KEY_APPEARANCE) {
            current = ChatAppearance.fromStorage(prefs.getString(KEY_APPEARANCE, null))
        }
    }

    @Synchronized
    fun bind(prefs: SharedPreferences) {
        // Rebinding the same instance returns early, avoiding a duplicate listener registration.
        if (preferences === prefs) return
        preferences?.unregisterOnSharedPreferenceChangeListener(listener)
        preferences = prefs
        current = ChatAppearance.fromStorage(prefs.getString(KEY_APPEARANCE, null))
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    val tokens: AppThemeTokens
        get() = current.tokens
}
