/*
 * Holds the participants screen's fixed text pieces as lambdas inside one object, so each is built
 * once when the object initializes and then passed by reference. Every piece calls uiText with a
 * string resource id plus a literal Russian text. The RowScope-receiver pieces fit slots typed
 * like a Material3 button's content, and the plain ones fit title-style slots.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.ui.theme.svoiEmerald

internal object ComposableSingletonsParticipantsScreen {

    /**
     * Tinted with svoiEmerald, the only piece here with a fixed colour instead of the surrounding
     * default content colour.
     */
    internal val backButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = uiText(
                R.string.copy_7e59467db9e7,
                "← Назад",
            ),
            color = svoiEmerald,
        )
    }

    internal val removeFromNodeTitle: @Composable () -> Unit = {
        Text(
            text = uiText(
                R.string.copy_9b8c5deacd2e,
                "Удалить из узла?",
            ),
        )
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = uiText(
                R.string.copy_8fbe9b75cbdf,
                "Отмена",
            ),
        )
    }

    internal val understoodButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = uiText(
                R.string.copy_e2ce86b38fd5,
                "Понятно",
            ),
        )
    }

    internal val failedTitle: @Composable () -> Unit = {
        Text(
            text = uiText(
                R.string.copy_5a5a084e07c1,
                "Не получилось",
            ),
        )
    }

    /**
     * The error colour is read from MaterialTheme during composition, so it follows whichever
     * colour scheme is active.
     */
    internal val removeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = uiText(
                R.string.copy_07cb65087477,
                "Убрать",
            ),
            color = MaterialTheme.colorScheme.error,
        )
    }
}
