package com.welrilio.messenger.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Tap handler that binds one expression to choose; it adds no logic of its own.
 */
private class ChooseExpressionTap(
    private val item: Expression,
    private val insert: (Expression) -> Unit,
    private val prefs: SharedPreferences,
    private val recentState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() = choose(insert, prefs, recentState, item)
}
