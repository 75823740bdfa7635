package com.welrilio.messenger.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

// Decoration of the expression editor's text field: shows the placeholder while the field is empty
// and wraps the text in a clipped, scrollable viewport that draws the expression ranges over the text.
@Composable
private fun ExpressionEditorTextViewport(
    value: String,
    function: (@Composable () -> Unit)?,
    localized: Boolean,
    emptyText: String,
    scrollState: ScrollState,
    ranges: List<ExpressionRange>,
    transformed: TransformedText,
    sizeState: MutableIntState,
    layoutState: MutableState<TextLayoutResult?>,
    inner: @Composable () -> Unit,
) {
    Box {
        // The placeholder is only shown when there is neither text nor a function.
        if (value.isEmpty() && function == null) {
            Text(
                text = if (localized) uiText(R.string.copy_3e0ccd92fa15, "Сообщение") else emptyText,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The size is read before verticalScroll, so it reports the viewport capped at 132.dp
        // rather than the full text height.
        Box(
            Modifier
                .heightIn(max = 132.dp)
                .clipToBounds()
                // The low 32 bits of the packed size hold the viewport height.
                .onSizeChanged { sizeState.intValue = it.height }
                .testTag("composer-text-viewport")
                .verticalScroll(scrollState)
                .drawWithContent {
                    // The content is drawn first so that expressions paint over the text.
                    drawContent()
                    // The result stays null until the text has been laid out once, and nothing is
                    // overlaid before then.
                    val result = layoutState.value
                    if (result != null) {
                        for (range in ranges) {
                            // Range starts refer to the original value, but the layout holds the
                            // transformed text.
                            val offset = transformed.offsetMapping.originalToTransformed(range.start)
                            // getBoundingBox needs an offset below the text length, so a range
                            // starting at the end of the text, or past it, is skipped. With a
                            // 5-character text, a range at offset 5 draws nothing.
                            if (offset < result.layoutInput.text.length) {
                                val box = result.getBoundingBox(offset)
                                drawExpression(
                                    range.item,
                                    box.left,
                                    box.top,
                                    box.right - box.left,
                                    box.bottom - box.top
                                )
                            }
                        }
                    }
                }
        ) {
            inner()
        }
    }
}
