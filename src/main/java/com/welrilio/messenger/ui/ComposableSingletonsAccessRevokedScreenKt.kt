/*
 * Supplies one composable button label as a val in an object, so a single lambda instance is
 * created and then shared by every caller.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * The RowScope receiver matches the content slot of a Material 3 button, so the lambda can be
 * passed straight in as button content.
 */
internal object `ComposableSingletons$AccessRevokedScreenKt` {
    // Button content: "return by a new invitation"
    internal val `lambda$_1257103474`: @Composable RowScope.() -> Unit = {
        Text(
            uiText(
                R.string.copy_8575afe002b1,
                "\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u043f\u043e \u043d\u043e\u0432\u043e\u043c\u0443 \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044e"
            )
        )
    }
}
