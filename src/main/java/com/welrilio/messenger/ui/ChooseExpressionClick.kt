package com.welrilio.messenger.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Click handler that binds one emoji to choose and passes the captured values through
 * unchanged.
 */
internal class ChooseExpressionClick(
    private val emoji: Expression,
    private val insert: (Expression) -> Unit,
    private val prefs: SharedPreferences,
    private val recentState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() = choose(insert, prefs, recentState, emoji)
}
