/*
 * Draws a compact connection-status badge: a 12 dp icon whose shape depends on the
 * ConnectionState, followed by the label from chatHeaderStatusLabel. The icon and the text share
 * one color, chosen from the state and the onPaper flag, so they always match. The whole row is
 * merged into one semantics node with a test tag and a content description, so tests and screen
 * readers treat it as a single element.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.data.ConnectionState
import com.welrilio.messenger.i18n.uiText

@Composable
fun ConnectionIndicator(
    state: ConnectionState,
    pendingCount: Int = 0,
    modifier: Modifier = Modifier,
    onPaper: Boolean = false,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall,
    maxLines: Int = 1,
    onlineColor: Color? = null
) {
    // When pendingCount is positive, this label carries the pending suffix. The same string is
    // used for both the visible text and the accessibility description.
    val label = chatHeaderStatusLabel(state, pendingCount)
    val colorScheme = MaterialTheme.colorScheme
    // onPaper switches from the Material color scheme to the chat-header colors and appearance
    // tokens. onlineColor overrides only the ONLINE case, so every other state ignores it.
    val color = when (state) {
        ConnectionState.ONLINE -> onlineColor ?: if (onPaper) chatHeaderAction else colorScheme.primary
        ConnectionState.CONNECTING -> if (onPaper) AppAppearance.tokens.warning else colorScheme.tertiary
        ConnectionState.SERVER_UNREACHABLE -> if (onPaper) AppAppearance.tokens.error else colorScheme.error
        // LOCAL_ONLY and OFFLINE share the muted color and differ only in the icon: LOCAL_ONLY
        // gets the bare ring with no slash.
        ConnectionState.LOCAL_ONLY,
        ConnectionState.OFFLINE -> if (onPaper) chatHeaderMuted else colorScheme.onSurfaceVariant
    }

    Row(
        modifier = modifier
            .testTag("connection-status")
            .semantics(mergeDescendants = true) {
                // The description wraps the same label, so it changes along with the visible
                // status.
                contentDescription = uiText(
                    R.string.copy_0afe547a0f97,
                    "Состояние соединения: {0}",
                    label
                )
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Canvas(modifier = Modifier.size(12.dp)) {
            val strokeWidth = 1.5.dp.toPx()
            // The radius is inset by the stroke width so the outline stays inside the canvas. With
            // a 12 dp canvas and a 1.5 dp stroke, the radius is 6 − 1.5 = 4.5 dp.
            val radius = size.minDimension / 2f - strokeWidth
            // Only ONLINE gets a filled disc. Every other state draws an outlined ring plus an
            // optional inner mark.
            if (state == ConnectionState.ONLINE) {
                drawCircle(color = color, radius = radius)
            } else {
                drawCircle(color = color, radius = radius, style = Stroke(width = strokeWidth))
                when (state) {
                    // CONNECTING adds a small center dot whose radius equals the stroke width, 1.5
                    // dp.
                    ConnectionState.CONNECTING -> drawCircle(color = color, radius = strokeWidth, center = center)
                    // Exclamation mark: a short vertical bar above the center and a dot below it
                    ConnectionState.SERVER_UNREACHABLE -> {
                        // With a 4.5 dp radius, half is 2.25 dp. The bar runs from 2.25 dp above
                        // the center down to the center, and the dot sits 2.25 dp below it.
                        val half = radius / 2f
                        drawLine(
                            color = color,
                            start = Offset(center.x, center.y - half),
                            end = center,
                            strokeWidth = strokeWidth,
                            cap = StrokeCap.Round
                        )
                        drawCircle(
                            color = color,
                            radius = strokeWidth / 2f,
                            center = Offset(center.x, center.y + half)
                        )
                    }
                    // Diagonal slash from bottom-left to top-right
                    ConnectionState.OFFLINE -> drawLine(
                        color = color,
                        start = Offset(strokeWidth, size.height - strokeWidth),
                        end = Offset(size.width - strokeWidth, strokeWidth),
                        strokeWidth = strokeWidth,
                        cap = StrokeCap.Round
                    )
                    else -> Unit
                }
            }
        }
        // Ellipsis and maxLines cut a long label, such as one with a pending count, instead of
        // letting it grow past the allotted lines.
        Text(
            text = label,
            color = color,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
            style = textStyle
        )
    }
}
