/*
 * Holds four prebuilt composable lambdas for a logout dialog: one title and three button labels.
 * Each renders a Text built by uiText from a string resource ID and an inline literal.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * The title lambda has no receiver, which fits a plain composable slot such as a dialog title. The
 * other three take RowScope so they fit button content. All four are created once, when the object
 * is first accessed.
 */
internal object `ComposableSingletons$AccountLogoutDialogKt` {
    // "Stay" button content
    internal val `lambda$826410664`: @Composable RowScope.() -> Unit = {
        Text(uiText(R.string.copy_3a5acd0245fe, "\u041e\u0441\u0442\u0430\u0442\u044c\u0441\u044f"))
    }

    // Dialog title
    internal val `lambda$_1375123486`: @Composable () -> Unit = {
        Text(uiText(R.string.copy_feb2f163b5fc, "\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 shumIM?"))
    }

    // "Prepare recovery code" button content
    internal val `lambda$1928774448`: @Composable RowScope.() -> Unit = {
        Text(
            uiText(
                R.string.copy_c69cd45802e9,
                "\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u0442\u044c \u043a\u043e\u0434 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f"
            )
        )
    }

    // "Retry" button content
    internal val `lambda$1726054815`: @Composable RowScope.() -> Unit = {
        Text(uiText(R.string.copy_5189135a6110, "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c"))
    }
}
