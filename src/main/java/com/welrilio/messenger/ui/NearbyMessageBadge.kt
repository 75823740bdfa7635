/*
 * Draws a small fork-shaped glyph that marks a message as carried by nearby transfer, and opens a
 * dialog explaining that route when tapped. nearbyMessageRoute decides from a message's flags,
 * status and helper state which route applies, returning null when no badge should appear. The
 * badge only renders a route it is given, using it for both the accessibility description and the
 * dialog text. Dialog visibility is local state tied to the message id.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageStatus
import com.welrilio.messenger.i18n.uiText

@Composable
internal fun NearbyMessageBadge(
    messageId: String,
    route: NearbyMessageRoute,
    color: Color
) {
    // Keyed on messageId so that, when this composable is reused for a different message, the
    // dialog starts closed.
    var dialogVisible by remember(messageId) { mutableStateOf(false) }
    val contentDescription = when (route) {
        NearbyMessageRoute.HELPER -> uiText(R.string.copy_2e0ecafaa92e, "Шум рядом: принято помощником")
        NearbyMessageRoute.DELIVERED -> uiText(R.string.copy_8a6236dd9666, "Шум рядом: доставлено адресату")
        NearbyMessageRoute.READ -> uiText(R.string.copy_21870cf02e5a, "Шум рядом: прочитано")
        NearbyMessageRoute.RECEIVED -> uiText(R.string.copy_295353fd80bb, "Получено через Шум рядом")
    }
    val routeTitle = uiText(R.string.copy_10852abcd57a, "Путь сообщения")
    // Clickable with a label so accessibility services can open the route details.
    Canvas(
        modifier = Modifier
            .size(24.dp)
            .clickable(
                role = Role.Button,
                onClickLabel = routeTitle,
                onClick = { dialogVisible = true }
            )
            .testTag("nearby-message-route-$messageId")
            .semantics {
                this.contentDescription = contentDescription
            }
            .padding(3.dp)
    ) {
        // Uses the shorter side so the glyph stays proportional; with 24dp minus 3dp padding per
        // side, side is 18dp.
        val side = size.minDimension
        // A hub at mid-left and two nodes on the right at 20% and 80% of the height, forming a
        // fork.
        val points = listOf(
            Offset(side * 0.18f, side * 0.50f),
            Offset(side * 0.79f, side * 0.20f),
            Offset(side * 0.79f, side * 0.80f)
        )
        // The gap equals the circle radius, so each edge starts and ends on a circle outline
        // instead of crossing into it.
        val gap = side * 0.13f
        // drop(1) leaves the two right nodes, and each gets one edge from the hub at points[0].
        points.drop(1).forEach { point ->
            val delta = point - points[0]
            // The right nodes never coincide with the hub, so the distance is never zero. With
            // side 18, the hub is (3.24, 9) and the top node is (14.22, 3.6), so delta is (10.98,
            // -5.4) and the distance is about 12.24.
            val unit = delta / delta.getDistance()
            drawLine(
                color = color,
                start = points[0] + unit * gap,
                end = point - unit * gap,
                strokeWidth = side * 0.085f,
                cap = StrokeCap.Round
            )
        }
        // Nodes are drawn as outlines with the same stroke width as the edges.
        points.forEach { point ->
            drawCircle(
                color = color,
                radius = gap,
                center = point,
                style = Stroke(width = side * 0.085f)
            )
        }
    }

    // Both the dismiss callback and the confirm button clear the same state, so either one closes
    // the dialog.
    if (dialogVisible) {
        ShumPanelDialog(
            title = uiText(R.string.copy_10852abcd57a, "Путь сообщения"),
            onDismiss = { dialogVisible = false },
            icon = ShumIcons.Network,
            content = {
                val message = when (route) {
                    NearbyMessageRoute.HELPER -> uiText(R.string.copy_86889f23db62, "Помощник принял зашифрованное сообщение. Доставка адресату ещё не подтверждена. Помощник может передать его дальше при встрече или через интернет.")
                    NearbyMessageRoute.DELIVERED -> uiText(R.string.copy_fa3401eb5799, "Адресат подтвердил получение через «Шум рядом». Сообщение могло пройти напрямую, через помощников или выйти в интернет у помощника. Точный путь не отслеживается.")
                    NearbyMessageRoute.READ -> uiText(R.string.copy_40685860ba82, "Адресат подтвердил прочтение сообщения, доставленного через «Шум рядом». Точный путь не отслеживается.")
                    NearbyMessageRoute.RECEIVED -> uiText(R.string.copy_a37b6b1a3dbb, "Сообщение получено через «Шум рядом» и проверено защитой этого чата. Оно могло прийти напрямую или через помощников.")
                }
                Text(
                    message,
                    modifier = Modifier.testTag("nearby-message-details")
                )
                ShumButton(
                    text = uiText(R.string.copy_e2ce86b38fd5, "Понятно"),
                    onClick = { dialogVisible = false }
                )
            }
        )
    }
}

/**
 * Only messages that authenticated over nearby transfer can return READ, DELIVERED or RECEIVED.
 * Messages from others always get RECEIVED, while one's own messages are mapped by status.
 * Otherwise HELPER applies only to one's own pending message that a helper holds and that has no
 * server sequence.
 */
internal fun nearbyMessageRoute(message: Message, heldByHelper: Boolean): NearbyMessageRoute? {
    if (
        message.deletedForEveryone ||
        message.localProtectionFailed ||
        message.unverifiedLegacy ||
        message.systemEvent
    ) {
        return null
    }
    // One's own authenticated message whose status is neither READ nor DELIVERED falls through to
    // the helper check below.
    if (message.nearbyAuthenticated) {
        if (!message.isOwn) return NearbyMessageRoute.RECEIVED
        when (message.status) {
            MessageStatus.READ -> return NearbyMessageRoute.READ
            MessageStatus.DELIVERED -> return NearbyMessageRoute.DELIVERED
            else -> Unit
        }
    }
    // All four conditions must hold; for example, a message that already has a serverSequence gets
    // no badge here.
    if (
        message.isOwn &&
        heldByHelper &&
        message.serverSequence == null &&
        message.status == MessageStatus.PENDING
    ) {
        return NearbyMessageRoute.HELPER
    }
    return null
}
