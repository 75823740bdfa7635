/*
 * Lays out a chat bubble's message text with a metadata block and optional reactions, and builds
 * that metadata block from a message. BubbleTextWithMetadata passes its children to one custom
 * MeasurePolicy. The text child's onTextLayout result is stored in a remembered holder, and the
 * policy reads it after measuring the text to decide whether metadata can share the last text line
 * or must go below it. When reactions are given, the policy instead builds a footer under the
 * text, side by side if it fits and stacked if not. MessageMetadata fills the metadata slot with
 * an edit label, time, status or retry button, and a nearby-route badge.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.Mention
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageStatus
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.ui.theme.uzelMessageFontFamily
import java.text.DateFormat
import java.util.Date
import kotlin.math.ceil
import kotlin.math.max

/**
 * Children are emitted in a fixed order (text, metadata, then reactions only when non-null), and
 * the measure policy indexes measurables by that order.
 */
@Composable
internal fun BubbleTextWithMetadata(
    text: String,
    color: Color,
    mentions: List<Mention> = emptyList(),
    onMention: ((String) -> Unit)? = null,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    onTextPositioned: (Offset) -> Unit = {},
    reactions: (@Composable () -> Unit)? = null,
    metadata: @Composable () -> Unit,
) {
    // Keeps the last TextLayoutResult the text child reported, across recompositions, so the
    // measure policy can read line geometry that the placeable alone does not expose.
    val measured = remember { BubbleTextMeasurement() }
    // Recomputed only when text changes; one right-to-left character anywhere is enough to keep
    // metadata off the last text line.
    val hasRtlText = remember(text) {
        text.any { char ->
            Character.getDirectionality(char) in setOf(
                Character.DIRECTIONALITY_RIGHT_TO_LEFT,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE,
            )
        }
    }
    // The policy is rebuilt when reactions, text or the RTL flag change, so the captured lambda
    // and flag stay current; measurables[2] exists exactly when reactions is non-null, which is
    // the branch checked here.
    val policy = remember(measured, reactions, hasRtlText, text) { MeasurePolicy { measurables, constraints ->
        val cappedConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val resolvedReactions = reactions
        if (resolvedReactions != null) {
            // All children get the incoming max sizes with min sizes dropped to zero, so each
            // reports its natural size rather than being stretched.
            val metadataPlaceable = measurables[1].measure(cappedConstraints)
            val textPlaceable = measurables[0].measure(cappedConstraints)
            val reactionsPlaceable = measurables[2].measure(cappedConstraints)
            val gap = 8.dp.roundToPx()
            val footerRowWidth = reactionsPlaceable.width + gap + metadataPlaceable.width
            // Side by side only if the whole row fits the max width: with reactions 120, gap 8 and
            // metadata 60 the row is 188, which fits 250 but would stack under 150.
            val footerIntegrated = footerRowWidth <= constraints.maxWidth
            val contentWidth = max(textPlaceable.width, if (footerIntegrated) footerRowWidth else max(reactionsPlaceable.width, metadataPlaceable.width))
            val footerRowHeight = if (footerIntegrated) {
                max(reactionsPlaceable.height, metadataPlaceable.height)
            } else {
                reactionsPlaceable.height + 2.dp.roundToPx() + metadataPlaceable.height
            }
            // The 2dp between text and footer is repeated in both placement calls below and must
            // stay in step with this height.
            val contentHeight = textPlaceable.height + 2.dp.roundToPx() + footerRowHeight
            layout(
                width = constraints.constrainWidth(contentWidth),
                height = constraints.constrainHeight(contentHeight),
            ) {
                textPlaceable.placeRelative(0, 0)
                // A single footer row centres both parts vertically; stacked, reactions go on top.
                reactionsPlaceable.placeRelative(
                    0,
                    textPlaceable.height + 2.dp.roundToPx() +
                        if (footerIntegrated) (footerRowHeight - reactionsPlaceable.height) / 2 else 0,
                )
                // Metadata is right-aligned to the bubble width; when stacked, its bottom meets
                // the footer bottom, so reactions 24 + 2 + metadata 16 give a footer of 42 and
                // metadata 26 below the footer top.
                metadataPlaceable.placeRelative(
                    constraints.constrainWidth(contentWidth) - metadataPlaceable.width,
                    if (footerIntegrated) {
                        (footerRowHeight - metadataPlaceable.height) / 2 + textPlaceable.height + 2.dp.roundToPx()
                    } else {
                        textPlaceable.height + 2.dp.roundToPx() + footerRowHeight - metadataPlaceable.height
                    },
                )
            }
        } else {
        val metadataPlaceable = measurables[1].measure(cappedConstraints)
        val textPlaceable = measurables[0].measure(cappedConstraints)
        // Read after the text is measured; null until the text child reports a layout, in which
        // case widths fall back to the placeable and metadata goes below the text.
        val result = measured.result
        val gap = 8.dp.roundToPx()
        // Without a reported baseline, 80% of the metadata height stands in for it; text without
        // one uses its full height.
        val metadataBaseline = metadataPlaceable[LastBaseline].takeIf { it != AlignmentLine.Unspecified }
            ?: (metadataPlaceable.height * 0.8f).toInt()
        val textBaseline = textPlaceable[LastBaseline].takeIf { it != AlignmentLine.Unspecified }
            ?: textPlaceable.height
        // The y that lines up both baselines: text baseline 50 and metadata baseline 12 give 38; a
        // negative value stops metadata sharing the line.
        val baselineOffset = textBaseline - metadataBaseline
        // Right edge of the last line, rounded up to whole pixels, so a short final line of
        // wrapped text leaves room even when the placeable is full width.
        val unwrappedLastLineRight = result?.let { textResult ->
            val lineIndex = textResult.lineCount - 1
            if (lineIndex >= 0) ceil(textResult.getLineRight(lineIndex)).toInt() else textPlaceable.width
        } ?: textPlaceable.width
        // Single-line text reserves room for the gap and metadata beside it and honours minWidth,
        // e.g. 100 + 8 + 50 = 158; multi-line text keeps its own width, and metadata width is the
        // floor either way.
        val naturalContentWidth = max(
            if (result?.lineCount == 1) {
                max(textPlaceable.width + gap + metadataPlaceable.width, constraints.minWidth)
            } else {
                textPlaceable.width
            },
            metadataPlaceable.width,
        )
        val contentWidth = constraints.constrainWidth(naturalContentWidth)
        // This is the last line's height (bottom minus top), used to check that metadata is no
        // taller than that line.
        val lastLineBottom = result?.let { textResult ->
            val lineIndex = textResult.lineCount - 1
            if (lineIndex >= 0) textResult.getLineBottom(lineIndex) - textResult.getLineTop(lineIndex) else 0f
        } ?: 0f
        // Metadata shares the last text line when it fits there; otherwise it goes below the text.
        val metadataFitsOnTextBaseline = !hasRtlText &&
            layoutDirection == LayoutDirection.Ltr &&
            result != null && result.lineCount > 0 &&
            !text.endsWith('\n') &&
            metadataPlaceable.height <= lastLineBottom + 1f &&
            baselineOffset >= 0 &&
            unwrappedLastLineRight + gap + metadataPlaceable.width <= contentWidth
        // Sharing needs every check above: LTR text and layout, a laid-out last line that is not
        // an empty line after a trailing newline, metadata at most 1px taller than that line, and
        // room to its right. Example: text 280 wide whose last line ends at 120 fits, 120 + 8 + 50
        // = 178, but a line ending at 250 needs 308 and drops below.
        val metadataY = if (metadataFitsOnTextBaseline) {
            baselineOffset
        } else {
            // Dropped metadata sits 4dp under the whole text block.
            textPlaceable.height + 4.dp.roundToPx()
        }
        // Height covers whichever ends lower, so metadata sharing the line adds nothing when it
        // stays inside the text.
        val contentHeight = max(textPlaceable.height, metadataY + metadataPlaceable.height)
        layout(
            width = contentWidth,
            height = constraints.constrainHeight(contentHeight),
        ) {
            textPlaceable.placeRelative(0, 0)
            // placeRelative mirrors x in an RTL layout, so metadata stays at the trailing edge.
            metadataPlaceable.placeRelative(x = contentWidth - metadataPlaceable.width, y = metadataY)
        }
        }
    } }
    // The order of children in content fixes the measurables indices the policy relies on.
    Layout(
        measurePolicy = policy,
        content = {
            ExpressionText(
                text = text,
                modifier = Modifier
                    .onGloballyPositioned { coordinates ->
                        onTextPositioned(coordinates.positionInRoot())
                    }
                    .testTag("bubble-message-text"),
                color = color,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontFamily = uzelMessageFontFamily,
                ),
                mentions = mentions,
                onMention = onMention,
                onTextLayout = { result ->
                    measured.result = result
                    onTextLayout(result)
                },
            )
            Box(modifier = Modifier.testTag("bubble-metadata")) {
                metadata()
            }
            if (reactions != null) Box(modifier = Modifier.testTag("bubble-footer-reactions")) { reactions.invoke() }
        },
    )
}

@Composable
internal fun MessageMetadata(
    message: Message,
    palette: ChatPalette,
    heldByHelper: Boolean = false,
    onRetry: (() -> Unit)? = null,
) {
    // Colour follows the sender side, so own and incoming bubbles use different meta tones.
    val metaColor = if (message.isOwn) palette.outgoingMeta else palette.incomingMeta
    val nearbyRoute = nearbyMessageRoute(message, heldByHelper)
    // FlowRow lets the edit label wrap onto its own row above the time when width is short.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Shown only for edited messages not deleted for everyone; the wording follows editStatus,
        // not the send status.
        if (message.editedAtMillis != null && !message.deletedForEveryone) {
            val editLabel = when (message.editStatus) {
                MessageStatus.PENDING -> uiText(R.string.copy_b73c6fd30713, "изменение ожидает")
                MessageStatus.FAILED -> uiText(R.string.copy_76e71febd2b1, "изменение не отправлено")
                else -> uiText(R.string.copy_4a01d12b1fab, "изменено")
            }
            Text(
                editLabel,
                color = metaColor,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            // Short time style in the JVM default locale, formatted on every recomposition.
            val time = DateFormat
                .getTimeInstance(DateFormat.SHORT)
                .format(Date(message.createdAtMillis))
            Text(
                time,
                color = metaColor,
                style = MaterialTheme.typography.labelSmall,
            )
            // Status is shown only for own messages not deleted for everyone.
            if (!message.isOwn || message.deletedForEveryone) {
                // no status
            } else if ((message.status == MessageStatus.FAILED || message.editStatus == MessageStatus.FAILED) && onRetry != null) {
                // Used when either the send or the edit failed and a callback exists; the icon is
                // forced to FAILED because message.status can be fine when only the edit failed,
                // and the 48dp button gives a touch target around the 20dp icon. Without onRetry
                // the next branch shows message.status instead.
                IconButton(
                    onClick = onRetry,
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("retry-failed-${message.clientId}")
                        .semantics(mergeDescendants = true) {
                            contentDescription = uiText(R.string.feedback552_retry_message, "Отправить повторно")
                        },
                ) {
                    MessageStatusIcon(
                        status = MessageStatus.FAILED,
                        tint = metaColor,
                        modifier = Modifier.size(20.dp),
                    )
                }
            } else if (nearbyRoute != NearbyMessageRoute.HELPER) {
                // Suppressed when the route is HELPER.
                MessageStatusIcon(message.status, tint = metaColor)
            }
            // Added whenever a route exists, even for incoming messages, independent of the status
            // branches above.
            nearbyRoute?.let { NearbyMessageBadge(message.clientId, it, metaColor) }
        }
    }
}
