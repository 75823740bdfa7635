package com.welrilio.messenger.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Click handler that binds one emoji to chooseExpression and passes the captured values through
 * unchanged.
 */
private class ChooseExpressionClick(
    private val emoji: Expression,
    private val insert: (Expression) -> Unit,
    private val prefs: SharedPreferences,
    private val recentState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() = chooseExpression(emoji, insert, prefs, recentState)
}
