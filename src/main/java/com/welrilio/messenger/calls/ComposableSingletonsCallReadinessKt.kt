/*
 * Provides text-label lambdas for call readiness actions. Each label is built by passing a string
 * resource id and an inline literal to uiText.
 */
package com.welrilio.messenger.calls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * Each property is created once as a RowScope lambda, so it fits content slots typed RowScope.()
 * -> Unit and is shared by all callers.
 */
internal object ComposableSingletonsCallReadinessKt {
    val openPermissionsLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = uiText(R.string.copy_53b77d5a5fe5, "Открыть разрешения shumIM"))
        }

    val restartLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = uiText(R.string.direct_restart, "Повторить запуск"))
        }

    val openAppLaunchLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = uiText(R.string.copy_0e157b6df26b, "Открыть запуск приложений"))
        }

    val openAutostartLabel: @Composable RowScope.() -> Unit =
        { Text(text = uiText(R.string.copy_08ed894b0414, "Открыть автозапуск")) }

    val openSettingsLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = uiText(R.string.copy_f2828f273003, "Открыть настройки shumIM"))
        }
}
