/*
 * Draws an empty box filled with the theme's chat background. It tags the box with the raw storage
 * value, so BASE gets the tag "chat-backdrop-base" but still shows Lavender colours.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun ChatBackdrop(
    appearance: ChatAppearance,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .background(appearance.palette.background)
            .testTag("chat-backdrop-${appearance.storageValue}"),
    )
}
