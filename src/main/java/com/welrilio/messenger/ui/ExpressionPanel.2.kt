package com.welrilio.messenger.ui

import android.content.ActivityNotFoundException
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import com.welrilio.messenger.R
import com.welrilio.messenger.data.Mention
import com.welrilio.messenger.i18n.uiText

// Draws a message with its expression tokens replaced by inline images, mentions and links.
@Composable
fun ExpressionText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    maxLines: Int = Int.MAX_VALUE,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    links: Boolean = false,
    mentions: List<Mention> = emptyList(),
    onMention: ((String) -> Unit)? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    compact: Boolean = false
) {
    val catalog = rememberExpressionCatalog()
    val ranges = remember(catalog, text) { catalog?.ranges(text) ?: emptyList() }
    val emojiOnly = remember(ranges, text) {
        var stripped = text
        // This removes every occurrence of each token, so an empty or blank message also counts as
        // emoji-only.
        ranges.forEach { stripped = stripped.replace(it.item.token, "") }
        stripped.isBlank()
    }
    // Only three or fewer expressions with no other text get the enlarged size.
    val stickerSize = if (!compact && emojiOnly && ranges.size <= 3) 3.2.em else 1.4.em
    val primary = MaterialTheme.colorScheme.primary
    val urlHandler = LocalUriHandler.current
    val context = LocalContext.current
    // The link and mention lambdas capture urlHandler and onMention, so these are keys to avoid
    // stale callbacks.
    val rendered = remember(text, catalog, links, primary, urlHandler, mentions, onMention) {
        val annotated = buildAnnotatedString {
            var last = 0
            ranges.forEach { range ->
                append(emojiText(text.substring(last, range.start)))
                // The fallback is the token's text in the rendered string, so its length drives
                // the mention offset shift.
                appendInlineContent(range.item.token, range.item.fallback)
                last = range.end
            }
            append(emojiText(text.substring(last)))
        }
        // Mentions that cut into an expression are dropped; the rest are shifted to the rendered text.
        val adjustedMentions = mentions.mapNotNull { mention ->
            if (ranges.any {
                    // Only a boundary strictly inside a token counts, so a mention may start at a
                    // token's start or end at its end. For a token at 5..8, a mention starting at
                    // 6 is dropped and one starting at 5 is kept.
                    mention.start in (it.start + 1) until it.end ||
                        mention.end in (it.start + 1) until it.end
                }
            ) {
                null
            } else {
                // With a 7-character token at 0..7 and a 2-character fallback, a mention at 10..14
                // becomes 5..9.
                mention.copy(
                    start = expressionTextOffset(ranges, mention.start),
                    end = expressionTextOffset(ranges, mention.end)
                )
            }
        }
        val withMentions = annotated.messageMentions(
            mentions = adjustedMentions,
            style = SpanStyle(primary, fontWeight = FontWeight.Bold),
            onClick = onMention
        )
        if (links) withMentions.messageLinks(
            TextLinkStyles(SpanStyle(primary, textDecoration = TextDecoration.Underline))
        ) { link ->
            try {
                // A missing handler app or a malformed URI shows a toast instead of crashing.
                urlHandler.openUri(link)
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(
                    context,
                    uiText(R.string.copy_25e664fc499e, "Не найдено приложение для открытия ссылки"),
                    Toast.LENGTH_SHORT
                ).show()
            } catch (_: IllegalArgumentException) {
                Toast.makeText(
                    context,
                    uiText(R.string.copy_106eb9493d09, "Не удалось открыть ссылку"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            withMentions
        }
    }
    val inlineContent = ranges.associate { range ->
        val dimensions = if (range.item.sticker && !compact) 7.em else stickerSize
        // Keyed by token, so repeats of one expression share a single inline entry.
        range.item.token to InlineTextContent(
            Placeholder(dimensions, dimensions, PlaceholderVerticalAlign.Center)
        ) { ExpressionImage(range.item, Modifier.fillMaxSize()) }
    }
    Text(
        rendered,
        modifier,
        color,
        style = style,
        maxLines = maxLines,
        inlineContent = inlineContent,
        onTextLayout = onTextLayout,
        overflow = overflow
    )
}

// Maps an offset in the source text to the rendered text, where each expression token is replaced by its fallback.
private fun expressionTextOffset(ranges: List<ExpressionRange>, offset: Int): Int =
    offset + ranges.filter { it.end <= offset }.sumOf { it.item.fallback.length - (it.end - it.start) }
