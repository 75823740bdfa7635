/*
 * Keeps the remove-photo button label as one RowScope lambda that is built once and shared, with
 * its text from uiText given a resource id and literal text.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal object ComposableSingletonsPhotoBatchSelection {

    internal val removePhotoButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = uiText(
                R.string.copy_cdc2cef474ca,
                "Убрать фото",
            ),
        )
    }
}
