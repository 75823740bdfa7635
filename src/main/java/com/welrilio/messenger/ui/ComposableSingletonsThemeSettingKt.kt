/*
 * Holds two fixed composable lambdas for the theme setting: a done label drawn from uiText and an
 * empty slot filler.
 */
@file:Suppress("NonSkippableComposable", "NonSkippableComposableExpression")

package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal object ComposableSingletonsThemeSettingKt {
    /**
     * It is typed with a RowScope receiver so it fits row content slots.
     */
    val `doneText`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = uiText(R.string.copy_ef05d57959cf, "Готово"))
    }

    // Intentionally renders nothing.
    val `emptyContent`: @Composable () -> Unit = @Composable {
    }
}
