/*
 * Holds the crop dialog's close icon and reset label as lambdas that are built once when the
 * object initializes.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal object ComposableSingletonsPhotoCropDialog {

    /**
     * The accessibility description reuses the cancel string resource, so screen readers announce
     * this icon with that text rather than with a separate label.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = ShumIcons.Close,
            contentDescription = uiText(
                R.string.copy_8fbe9b75cbdf,
                "Отмена",
            ),
        )
    }

    internal val resetButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = uiText(
                R.string.copy_407f871778d3,
                "Сбросить",
            ),
        )
    }
}
