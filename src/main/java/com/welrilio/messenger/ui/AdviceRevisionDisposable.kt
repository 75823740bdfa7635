/*
 * Ends a Compose DisposableEffect by unregistering the listener from the store's preferences, so
 * changes stop reaching it once the effect leaves.
 */
package com.welrilio.messenger.ui

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

import com.welrilio.messenger.advice.DailyAdvice

internal class AdviceRevisionDisposable(
    private val store: DailyAdvice,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        store.preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
