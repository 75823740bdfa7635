/*
 * Defines the shared color palette and two outlined controls for the photo viewer: a circular
 * icon-only button and a labelled action button. Both use the same surface, content, disabled and
 * outline colors, so they look alike side by side. When disabled, they keep their container color
 * and dim only the content.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Surface and content colors are public so other viewer UI can match these controls. The disabled
 * and outline shades stay private to this file.
 */
val PhotoControlSurface = Color(0xF022292C)
val PhotoControlContent = Color(0xFFFFF5DC)
private val PhotoControlDisabled = Color(0xFFA3AAA9)
private val PhotoControlOutline = Color(0xFF9AA5A1)

/**
 * Circular icon-only button. Because it shows no visible text, label becomes the icon's content
 * description for accessibility services.
 */
@Composable
internal fun PhotoViewerIconButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The disabled container color equals the enabled one, so disabling changes only the icon
    // tint, to PhotoControlDisabled.
    OutlinedIconButton(
        onClick = onClick,
        modifier = modifier.size(48.dp),
        enabled = enabled,
        shape = CircleShape,
        colors = IconButtonDefaults.outlinedIconButtonColors(
            containerColor = PhotoControlSurface,
            contentColor = PhotoControlContent,
            disabledContainerColor = PhotoControlSurface,
            disabledContentColor = PhotoControlDisabled,
        ),
        border = BorderStroke(1.dp, PhotoControlOutline),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(26.dp),
        )
    }
}

/**
 * Labelled button with a rounded outline. busy only swaps the icon for a spinner and does not
 * block clicks, which still follow enabled, so callers must pass enabled = false themselves while
 * work runs.
 */
@Composable
internal fun PhotoViewerActionButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    // heightIn sets only a minimum, so a wrapped label can make the button taller than 48dp.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = PhotoControlSurface,
            contentColor = PhotoControlContent,
            disabledContainerColor = PhotoControlSurface,
            disabledContentColor = PhotoControlDisabled,
        ),
        border = BorderStroke(1.dp, PhotoControlOutline),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
    ) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = PhotoControlContent,
                strokeWidth = 2.dp,
            )
        } else {
            // The icon gets no description because the Text beside it already carries the label.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
            )
        }
        Spacer(Modifier.width(8.dp))
        // weight with fill = false lets the label shrink to the row's remaining width when space
        // is tight, without stretching to fill the row when there is room.
        Text(label, modifier = Modifier.weight(1f, fill = false))
    }
}
