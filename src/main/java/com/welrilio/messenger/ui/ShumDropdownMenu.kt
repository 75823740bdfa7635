/*
 * Wraps the Material3 DropdownMenu in a NumberDesign block and gives it a fixed outline, a border,
 * a container colour and a shadow. It can put a header row with a title and an icon above the
 * items the caller passes in.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The menu opens and closes only through expanded, so onDismissRequest must set it to false for
 * taps outside to close the menu.
 */
@Composable
fun ShumDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "shumIM",
    tonalElevation: Dp = 0.dp,
    showHeader: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    NumberDesign {
        // Each corner has its own radius (22, 14, 21 and 16 dp), so the outline is deliberately
        // uneven.
        val shape = RoundedCornerShape(topStart = 22.dp, topEnd = 14.dp, bottomEnd = 21.dp, bottomStart = 16.dp)
        val border = BorderStroke(1.5.dp, numberInk)

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            modifier = modifier,
            shape = shape,
            containerColor = numberPaper,
            tonalElevation = tonalElevation,
            shadowElevation = 8.dp,
            border = border,
        ) {
            if (showHeader) {
                // fillMaxWidth combined with widthIn(min = 230.dp) makes the header, and so the
                // menu, at least 230 dp wide. Without the header, the items alone set the width.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(min = 230.dp)
                        .background(numberBlue)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the title take the leftover width, which keeps the icon at
                    // the end of the row.
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        color = numberInk,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    // The null content description marks the icon as decorative, and there is no
                    // click handler on it.
                    Icon(ShumIcons.More, null, Modifier.size(24.dp), tint = numberInk)
                }
                NumberRule()
            }
            // The caller's items run in the menu's ColumnScope, below the header and rule when
            // showHeader is true.
            content()
        }
    }
}
