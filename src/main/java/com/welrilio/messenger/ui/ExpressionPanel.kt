/*
 * Shows chat text with catalog expressions drawn as inline images, and builds the message composer
 * with an emoji/sticker panel. rememberExpressionCatalog supplies the catalog, which is null until
 * it loads. ExpressionText uses it to split a message into plain segments and inline placeholders,
 * and drawExpression paints each one. ExpressionEditor keeps a local TextFieldValue and
 * MentionText in step with the external draft. Field edits pass through ExpressionImeCodec.decode
 * and applyEdit, which update mention offsets and report the new body through onDraftChange.
 * ExpressionPanel stores the selected pack and up to 48 recent tokens in SharedPreferences,
 * inserts expressions through insertExpression and sends stickers through its callback.
 */
package com.welrilio.messenger.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.SharedPreferences
import android.icu.text.BreakIterator
import android.view.accessibility.AccessibilityManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.welrilio.messenger.R
import com.welrilio.messenger.data.Mention
import com.welrilio.messenger.data.MentionQuery
import com.welrilio.messenger.data.MentionText
import com.welrilio.messenger.data.insertMention
import com.welrilio.messenger.data.mentionQuery
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant
import com.welrilio.messenger.stickers.Sticker
import com.welrilio.messenger.stickers.StickerCatalog
import com.welrilio.messenger.stickers.displayTitle
import com.welrilio.messenger.ui.theme.uzelMessageFontFamily
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts from whatever ExpressionCatalog.loaded() returns and loads on the IO dispatcher only when
 * that is null. Callers see null until loading finishes: ExpressionText then renders no ranges,
 * and the editor disables its toggle and panel. The producer is keyed on the application context,
 * so it restarts only if that context changes.
 */
@Composable
fun rememberExpressionCatalog(): ExpressionCatalog? {
    val context = LocalContext.current.applicationContext
    val catalog by produceState(ExpressionCatalog.loaded(), context) {
        if (value == null) value = withContext(Dispatchers.IO) { context.loadExpressionCatalog() }
    }
    return catalog
}

/**
 * Makes each grapheme cluster that holds a code point in the listed ranges 1.3em larger, and
 * leaves other clusters at the normal size. Example: in "ok 👍" the clusters "o", "k" and " " are
 * appended plain, and the thumbs cluster gets the larger span.
 */
private fun emojiText(text: String): AnnotatedString {
    val isEmoji: (Int) -> Boolean = { cp ->
        cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp == 0x20E3
    }
    // Fast path: text without emoji codepoints skips the grapheme iteration.
    if (text.codePoints().noneMatch(isEmoji)) return AnnotatedString(text)
    return buildAnnotatedString {
        // Uses character (grapheme) boundaries with root-locale rules, so a multi-code-point
        // sequence is styled as one unit and never split between two spans.
        val itr = BreakIterator.getCharacterInstance(Locale.ROOT)
        itr.setText(text)
        var start = itr.first()
        var end = itr.next()
        // Walks each boundary pair [start, end) until DONE, so every character of text is appended
        // exactly once and in order.
        while (end != BreakIterator.DONE) {
            val part = text.substring(start, end)
            if (part.codePoints().anyMatch(isEmoji)) {
                withStyle(SpanStyle(fontSize = 1.3.em)) { append(part) }
            } else {
                append(part)
            }
            start = end
            end = itr.next()
        }
    }
}

/**
 * The Canvas takes its size from the modifier. The fallback text is exposed as the content
 * description, so screen readers announce the expression instead of an unlabeled image.
 */
@Composable
fun ExpressionImage(item: Expression, modifier: Modifier = Modifier) {
    Canvas(modifier.semantics { contentDescription = item.fallback }) {
        drawExpression(item, 0f, 0f, size.width, size.height)
    }
}

// Draws the item's region of its image scaled to fit the box and centered in it.
private fun DrawScope.drawExpression(item: Expression, x: Float, y: Float, width: Float, height: Float) {
    // Scales by the smaller ratio so the whole source region fits. Example: a 64x32 item in a
    // 48x48 box gives scale min(0.75, 1.5) = 0.75, so the destination is 48x24, drawn 12px down to
    // center it. coerceAtLeast(1) keeps very small boxes from producing a zero-size destination.
    val scale = minOf(width / item.width, height / item.height)
    val dstWidth = (item.width * scale).toInt().coerceAtLeast(1)
    val dstHeight = (item.height * scale).toInt().coerceAtLeast(1)
    drawImage(
        image = item.image,
        srcOffset = IntOffset(item.x, item.y),
        srcSize = IntSize(item.width, item.height),
        dstOffset = IntOffset(
            (x + (width - dstWidth) / 2f).toInt(),
            (y + (height - dstHeight) / 2f).toInt()
        ),
        dstSize = IntSize(dstWidth, dstHeight),
        filterQuality = FilterQuality.Medium
    )
}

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
    // A null catalog yields no ranges, so the text renders as plain styled text until the catalog
    // arrives.
    val catalog = rememberExpressionCatalog()
    val ranges = remember(catalog, text) { catalog?.ranges(text) ?: emptyList() }
    // Removes every matched token and checks whether only whitespace is left. Blank text with no
    // ranges also counts as emoji-only, but it then has no inline content that could use the size.
    val emojiOnly = remember(ranges, text) {
        var stripped = text
        ranges.forEach { stripped = stripped.replace(it.item.token, "") }
        stripped.isBlank()
    }
    // Example: a message that is just two tokens renders them at 3.2em. Four tokens, any other
    // visible text, or compact mode gives 1.4em.
    val stickerSize = if (!compact && emojiOnly && ranges.size <= 3) 3.2.em else 1.4.em
    val primary = MaterialTheme.colorScheme.primary
    val urlHandler = LocalUriHandler.current
    val context = LocalContext.current
    // ranges is not a key itself, but it is derived only from text and catalog, which are keys, so
    // the cached string stays consistent with it.
    val rendered = remember(text, catalog, links, primary, urlHandler, mentions, onMention) {
        // Interleaves plain segments and inline placeholders. This relies on ranges being
        // ascending and non-overlapping, because substring(last, range.start) throws when start is
        // past end.
        val annotated = buildAnnotatedString {
            var last = 0
            ranges.forEach { range ->
                append(emojiText(text.substring(last, range.start)))
                // The fallback becomes the placeholder's alternate text in the string. Text swaps
                // it for the InlineTextContent registered under the same token id in
                // inlineContent.
                appendInlineContent(range.item.token, range.item.fallback)
                last = range.end
            }
            append(emojiText(text.substring(last)))
        }
        // Mentions that cut into an expression are dropped; the rest are shifted to the rendered text.
        val adjustedMentions = mentions.mapNotNull { mention ->
            if (ranges.any {
                    mention.start in (it.start + 1) until it.end ||
                        mention.end in (it.start + 1) until it.end
                }
            ) {
                null
            } else {
                // Both ends are moved into rendered-text coordinates, because every earlier token
                // was replaced by its fallback, which has a different length.
                mention.copy(
                    start = expressionTextOffset(ranges, mention.start),
                    end = expressionTextOffset(ranges, mention.end)
                )
            }
        }
        // Mentions get bold primary-colored styling, and onMention is passed along so taps can be
        // handled when a handler is given.
        val withMentions = messageMentions(
            annotated,
            adjustedMentions,
            SpanStyle(primary, fontWeight = FontWeight.Bold),
            onMention
        )
        // Links are annotated only when links is true. If opening fails, a missing handler app and
        // a rejected URI each show their own short toast; any other exception is not caught here.
        if (links) messageLinks(
            withMentions,
            TextLinkStyles(SpanStyle(primary, textDecoration = TextDecoration.Underline))
        ) { link ->
            try {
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
    // Keyed by token, so repeated uses of the same expression share one entry. Sticker items get a
    // 7em square unless compact, and all others use stickerSize. The map is rebuilt on every
    // recomposition.
    val inlineContent = ranges.associate { range ->
        val dimensions = if (range.item.sticker && !compact) 7.em else stickerSize
        range.item.token to InlineTextContent(
            Placeholder(dimensions, dimensions, PlaceholderVerticalAlign.Center)
        ) { ExpressionImage(range.item, Modifier.fillMaxSize()) }
    }
    // The modifier and color are passed by position, matching Text's parameter order for an
    // AnnotatedString.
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

/**
 * The chat input row with an emoji/keyboard toggle left of the field, and the
 * expression panel below it while the toggle is on.
 */
@Composable
fun ExpressionEditor(
    draft: String,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    canSend: Boolean,
    enabled: Boolean,
    disabledHint: String,
    appearance: ChatAppearance,
    focusRequester: FocusRequester,
    onFocused: () -> Unit,
    modifier: Modifier = Modifier,
    onAttach: (() -> Unit)? = null,
    trailing: @Composable () -> Unit = {},
    onSticker: ((Sticker) -> Unit)? = null,
    recordButton: (@Composable () -> Unit)? = null,
    recordingContent: (@Composable () -> Unit)? = null,
    mentionMembers: List<Participant> = emptyList(),
) {
    // The draft string is parsed into visible text plus mention ranges. It is re-parsed only when
    // the draft string changes.
    val content = remember(draft) { MentionText.fromBody(draft) }
    val body = content.text
    val catalog = rememberExpressionCatalog()
    val controller = LocalSoftwareKeyboardController.current
    val manager = LocalFocusManager.current
    val focused = remember { mutableStateOf(false) }
    // Saved across recreation, so the emoji panel survives rotation and backgrounding.
    val showKeyboard = rememberSaveable { mutableStateOf(false) }
    // Created once with the cursor at the end of the initial body. Later changes to the draft are
    // copied in by the block below, not by recreating this state.
    val field = remember { mutableStateOf(TextFieldValue(body, TextRange(body.length))) }
    val localContent = remember { mutableStateOf(content) }
    // Holds the last body seen from draft, so a change coming from the parent can be told apart
    // from an ordinary recomposition.
    val lastDraft = remember { mutableStateOf(body) }
    // Adopt changes to the draft made outside the field.
    if (lastDraft.value != body) {
        lastDraft.value = body
        localContent.value = content
        // When the parent only echoes back the field's own edit, the text already matches, so
        // selection and IME composition are kept. A real outside change keeps the cursor but
        // clamps it. Example: cursor 10 and a new body of length 4 give cursor 4, and composition
        // is cleared.
        if (field.value.text != body) {
            field.value = field.value.copy(
                text = body,
                selection = TextRange(field.value.selection.end.coerceAtMost(body.length)),
                composition = null,
            )
        }
    }
    val mentions = localContent.value.mentions
    // The transformation reads localContent when filter runs. Using mentions as a key makes a new
    // instance when mentions change, which makes the field run the filter again.
    val transformation = remember(mentions, appearance) {
        VisualTransformation { mentionTransformation(appearance, localContent, it) }
    }
    val codec = remember { ExpressionImeCodec() }
    // The field is shown the encoded value. Its edits are decoded again in textFieldContent before
    // applyEdit sees them, so field holds the decoded text.
    val value = codec.encode(field.value)
    val imeTransformation = remember(codec, transformation) { codec.transformation(transformation) }
    val clipboard = LocalClipboard.current
    // Clipboard operations inside the field go through the codec. catalog.plain is used for
    // conversion when the catalog is loaded; otherwise the text passes through unchanged.
    val imeClipboard = remember(clipboard, codec, catalog) {
        ExpressionImeClipboard(clipboard, codec) { catalog?.plain(it) ?: it }
    }
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val scrollState = rememberScrollState()
    val viewportHeight = remember { mutableIntStateOf(0) }
    val source = remember { MutableInteractionSource() }
    val palette = appearance.palette
    val focusColor = if (focused.value) palette.accent else MaterialTheme.colorScheme.outline
    val borderWidth = if (focused.value) 2.dp else 1.dp
    val fieldText = field.value.text
    val ranges = remember(fieldText, catalog) { catalog?.ranges(field.value.text) ?: emptyList() }
    val filterText = field.value.text
    // Recomputes the same transformation the field applies, so the scroll effect and the image
    // drawing can map raw offsets to positions in the laid-out text.
    val transformed = remember(filterText, transformation) {
        transformation.filter(AnnotatedString(field.value.text))
    }
    // Keep the cursor visible inside the scrolled text.
    LaunchedEffect(
        field.value.selection,
        layout.value,
        viewportHeight.intValue,
        scrollState.maxValue,
    ) {
        // Before the first layout or before the viewport is measured there is nothing to scroll
        // against, so the effect exits early.
        val latestLayout = layout.value ?: return@LaunchedEffect
        if (viewportHeight.intValue <= 0) return@LaunchedEffect
        // The raw cursor offset is mapped into transformed text and clamped to the layout's text
        // length, because getCursorRect expects an offset within that text.
        val cursor = transformed.offsetMapping
            .originalToTransformed(field.value.selection.end)
            .coerceIn(0, latestLayout.layoutInput.text.length)
        val cursorRect = latestLayout.getCursorRect(cursor)
        // Scrolls just enough to show the cursor line. Example: viewport 100, scroll 0 and cursor
        // bottom 130.4 give ceil(30.4) = 31. A cursor above the viewport scrolls to its top. The
        // result is clamped to the scroll range.
        val target = when {
            cursorRect.bottom > scrollState.value + viewportHeight.intValue ->
                ceil(cursorRect.bottom - viewportHeight.intValue).toInt()
            cursorRect.top < scrollState.value -> cursorRect.top.toInt()
            else -> scrollState.value
        }.coerceIn(0, scrollState.maxValue)
        scrollState.scrollTo(target)
    }
    // Holds the (body, cursor) pair at which the picker was dismissed. Until either one changes,
    // query stays null and the picker stays hidden.
    val lastQuery = remember { mutableStateOf<Pair<String, Int>?>(null) }
    // The picker opens only while the field is enabled, focused and not recording, members exist,
    // the selection is a caret, fewer than 16 mentions are present, and the current position was
    // not dismissed.
    val query = if (enabled && focused.value && recordingContent == null &&
        mentionMembers.isNotEmpty() && field.value.selection.collapsed &&
        localContent.value.mentions.size < 16 &&
        lastQuery.value != (body to field.value.selection.end)
    ) {
        localContent.value.mentionQuery(field.value.selection.end)
    } else null
    val queryText = query?.query
    // Recomputed only when the member list or the typed query text changes.
    val visibleMembers = remember(mentionMembers, queryText) {
        groupMentionCandidates(mentionMembers, query?.query.orEmpty())
    }
    // Closing the picker records the current body and cursor end into lastQuery, which the query
    // condition above checks.
    val dismiss = remember(body) { { selectionPairAction(body, field, lastQuery) } }
    // Back closes the mention picker only while a query is showing.
    BackHandler(enabled = query != null, onBack = dismiss)
    // Back closes the expression panel while it is open. It only clears the flag and does not
    // bring back the keyboard.
    val keyboardBack = remember(showKeyboard) { { showKeyboard.value = false } }
    BackHandler(enabled = showKeyboard.value, onBack = keyboardBack)
    Column(modifier = modifier) {
        // The mention picker sits directly above the input.
        if (query != null) {
            // Rebuilt when the query changes, so the pick always inserts at the current query's
            // position.
            val onPick = remember(query, onDraftChange, focusRequester) {
                { participant: Participant ->
                    mentionSelected(query, onDraftChange, focusRequester, localContent, field, participant)
                }
            }
            MentionPicker(
                members = visibleMembers,
                appearance = appearance,
                select = onPick,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Border color and width follow focus state: the accent color and 2dp while focused,
            // the outline color and 1dp otherwise.
            val fieldModifier = Modifier
                .weight(1f)
                .heightIn(min = 56.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(palette.composerField)
                .border(borderWidth, focusColor, RoundedCornerShape(24.dp))
                .padding(horizontal = 0.dp)
            Row(modifier = fieldModifier, verticalAlignment = Alignment.CenterVertically) {
                // The emoji/keyboard toggle lives inside the field, left of the text.
                val toggleEnabled = enabled && catalog != null && recordingContent == null
                // The click lambda is remembered against the state and controllers it uses, so it
                // stays the same object across recompositions.
                val toggle = remember(
                    showKeyboard, controller, manager, focusRequester,
                ) { { toggleKeyboard(controller, manager, focusRequester, showKeyboard) } }
                IconButton(
                    onClick = toggle,
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("emoji-toggle")
                        .semantics {
                            // The description names the mode the button switches to: keyboard
                            // while the panel is open, emoji otherwise.
                            contentDescription = if (showKeyboard.value) {
                                uiText(R.string.copy_f64f742be7cb, "Клавиатура")
                            } else {
                                uiText(R.string.copy_4cf89150979a, "Эмодзи")
                            }
                        },
                    enabled = toggleEnabled,
                ) {
                    trailingIcon(palette, enabled, catalog, recordingContent, showKeyboard)
                }
                Box(
                    modifier = Modifier.weight(1f).padding(vertical = 12.dp),
                ) {
                    // Only the text field sees the wrapped clipboard, so copy and paste inside it
                    // go through the codec.
                    CompositionLocalProvider(
                        LocalClipboard provides imeClipboard
                    ) {
                        textFieldContent(
                        recordingContent,
                        focusRequester,
                        showKeyboard,
                        onFocused,
                        palette,
                        value,
                        onDraftChange,
                        codec,
                        enabled,
                        imeTransformation,
                        source,
                        focused,
                        field,
                        localContent,
                        layout,
                        body,
                        disabledHint,
                        scrollState,
                        ranges,
                        transformed,
                        viewportHeight,
                    )
                    }
                    // Recording content is drawn in the same Box as the field. The field itself is
                    // made transparent and ignores edits while recording.
                    recordingContent?.invoke()
                }
                // The record button shows only for an empty or blank draft, or while recording, so
                // it disappears once text is typed.
                if (body.isBlank() || recordingContent != null) {
                    CompositionLocalProvider(LocalContentColor provides palette.accent) {
                        recordButton?.invoke()
                    }
                }
                if (onAttach != null) {
                    val attachModifier = Modifier
                        .testTag("attach-photo")
                        .semantics {
                            contentDescription = uiText(R.string.copy_627245b74f31, "Прикрепить фото")
                        }
                    // Attaching is disabled while recording, and the icon's enabled look follows
                    // the same condition.
                    IconButton(
                        onClick = onAttach,
                        modifier = attachModifier,
                        enabled = enabled && recordingContent == null,
                    ) {
                        val attachEnabled = (enabled && recordingContent == null)
                        ComposerAttachIcon(
                            enabled = attachEnabled,
                            dark = appearance.tokens.dark,
                            modifier = Modifier.size(44.dp),
                        )
                    }
                }
            }
            // Trailing content sits outside the rounded field, at the end of the outer row.
            trailing()
        }
        // The panel needs both the toggle and a loaded catalog, so it can never open with a null
        // catalog.
        if (showKeyboard.value && catalog != null) {
            // Inserting through the panel goes through insertExpression, which updates the field,
            // the mentions and the draft together.
            val insert = remember(onDraftChange) {
                { expression: Expression -> insertExpression(field, onDraftChange, localContent, expression) }
            }
            ExpressionPanel(
                catalog = catalog,
                insert = insert,
                sendSticker = onSticker,
            )
        }
    }
}

/**
 * These accessors only get or set the state's value, which lets non-composable helpers work with
 * state passed in as MutableState.
 */
private fun readFocused(state: MutableState<Boolean>): Boolean = state.value
private fun writeFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readPickerOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writePickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFieldValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value
private fun writeFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}
private fun readMentionText(state: MutableState<MentionText>): MentionText = state.value
private fun writeMentionText(state: MutableState<MentionText>, value: MentionText) {
    state.value = value
}
private fun readString(state: MutableState<String>): String = state.value
/**
 * First replaces expression tokens, producing display text and an offset mapping. Mentions ending
 * past the input length are skipped, and the rest are moved through that mapping and styled bold
 * in the accent color with no click handler. The returned mapping is the expression one, so cursor
 * placement accounts for token replacement.
 */
private fun mentionTransformation(
    appearance: ChatAppearance,
    mentionText: MutableState<MentionText>,
    input: AnnotatedString,
): TransformedText {
    val emojiText = transformExpressionTokens(input, expressionTokenRanges(input.text))
    val text = emojiText.text
    // Mention ranges refer to the raw text; shift them into the transformed text.
    val mentions = readMentionText(mentionText).mentions
        .filter { mention -> mention.end <= input.length }
        .map { mention ->
            mention.copy(
                start = emojiText.offsetMapping.originalToTransformed(mention.start),
                end = emojiText.offsetMapping.originalToTransformed(mention.end),
            )
        }
    val annotated = messageMentions(
        text,
        mentions,
        SpanStyle(color = appearance.palette.accent, fontWeight = FontWeight.Bold),
        null,
    )
    return TransformedText(annotated, emojiText.offsetMapping)
}

private fun readLayoutResult(state: MutableState<TextLayoutResult?>): TextLayoutResult? =
    state.value
private fun writeLayoutResult(state: MutableState<TextLayoutResult?>, value: TextLayoutResult?) {
    state.value = value
}
private fun readIntState(state: MutableIntState): Int = state.intValue

/**
 * Normalizes the proposed value against the current one. If the text is unchanged, only selection
 * and composition are stored, with no mention update or draft callback. Otherwise mentions are
 * adjusted from the change start, both states are written, and then the body is reported.
 */
private fun applyEdit(
    onDraft: (String) -> Unit,
    field: MutableState<TextFieldValue>,
    mentionText: MutableState<MentionText>,
    value: TextFieldValue,
) {
    val edit = normalizeExpressionEdit(readFieldValue(field), value)
    val normalized = edit.value
    if (normalized.text == readFieldValue(field).text) {
        writeFieldValue(field, normalized)
        return
    }
    // The change start is the normalizer's originalStart when it gives one, otherwise the smaller
    // of the old and new selection starts. Example: typing one character with the cursor at 5
    // moves the selection to 6, so the start is 5.
    val edited = readMentionText(mentionText).edited(
        normalized.text,
        edit.originalStart ?: minOf(
            readFieldValue(field).selection.min,
            normalized.selection.min,
        ),
    )
    writeMentionText(mentionText, edited)
    writeFieldValue(field, normalized)
    // Field and mention state are written before reporting. When the parent passes this body back
    // as draft and the field text matches it, the selection and composition are kept.
    onDraft(edited.body())
}

private fun readPair(state: MutableState<Pair<String, Int>?>): Pair<String, Int>? = state.value
private fun writePair(state: MutableState<Pair<String, Int>?>, value: Pair<String, Int>?) {
    state.value = value
}
/**
 * Stores the given string paired with the current cursor end. The editor calls it with the body to
 * record a dismissed mention query.
 */
private fun selectionPairAction(
    action: String,
    field: MutableState<TextFieldValue>,
    pending: MutableState<Pair<String, Int>?>,
) {
    writePair(pending, action to readFieldValue(field).selection.end)
}

/**
 * Replaces the current selection, or inserts at the caret, with the token and puts the cursor
 * after it. Example: selection 3..5 and a 6-character token give cursor 3 + 6 = 9. Routing through
 * applyEdit keeps mentions and the draft in step.
 */
private fun insertExpression(
    field: MutableState<TextFieldValue>,
    onDraft: (String) -> Unit,
    mentionText: MutableState<MentionText>,
    expression: Expression,
) {
    val selection = readFieldValue(field).selection
    val start = selection.min
    val end = selection.max
    val imeToken = expression.token
    val updated = TextFieldValue(
        readFieldValue(field).text.replaceRange(start, end, imeToken).toString(),
        TextRange(start + imeToken.length),
    )
    applyEdit(
        onDraft,
        field,
        mentionText,
        updated,
    )
}

/**
 * Inserts the chosen participant at the query position. The cursor goes one past the end of the
 * mention that starts at query.start; first throws if insertMention created no such mention.
 * TextFieldValue clamps that cursor to the text length. Focus is requested again so typing can
 * continue.
 */
private fun mentionSelected(
    query: MentionQuery,
    onDraft: (String) -> Unit,
    focusRequester: FocusRequester,
    mentionText: MutableState<MentionText>,
    field: MutableState<TextFieldValue>,
    member: Participant,
) {
    val body = readMentionText(mentionText).insertMention(
        query,
        member.deviceId,
        member.displayName,
    )
    val end = body.mentions
        .first { mention -> mention.start == query.start }
        .end + 1
    writeFieldValue(field, TextFieldValue(body.text, TextRange(end)))
    writeMentionText(mentionText, body)
    onDraft(body.body())
    focusRequester.requestFocus()
}

/**
 * Flips the panel flag. Opening hides the keyboard and clears focus. Closing requests focus, which
 * fires onFocusChanged; that handler keeps the flag false and calls onFocused before the keyboard
 * is shown.
 */
private fun toggleKeyboard(
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    focusRequester: FocusRequester,
    pickerOpen: MutableState<Boolean>,
) {
    writePickerOpen(pickerOpen, !readPickerOpen(pickerOpen))
    if (readPickerOpen(pickerOpen)) {
        keyboard?.hide()
        focusManager.clearFocus()
    } else {
        focusRequester.requestFocus()
        keyboard?.show()
    }
}

@Composable
private fun trailingIcon(
    palette: ChatPalette,
    enabled: Boolean,
    lineups: ExpressionCatalog?,
    selectedKind: (@Composable () -> Unit)?,
    pickerOpen: MutableState<Boolean>,
) {
    // While the panel is open the button shows a keyboard glyph. Otherwise it shows the emoji
    // icon, dimmed when the catalog is missing or recording is active.
    if (readPickerOpen(pickerOpen)) {
        Text("⌨", color = palette.accent, fontSize = 26.sp)
    } else {
        ComposerEmojiIcon(
            enabled = enabled && lineups != null && selectedKind == null,
            modifier = Modifier.size(44.dp),
        )
    }
}

/**
 * field is the encoded value the IME sees, and fieldState holds the decoded value that applyEdit
 * updates. Edits are dropped while selectedKind is non-null, which is how recording blocks typing.
 */
@Composable
private fun textFieldContent(
    selectedKind: (@Composable () -> Unit)?,
    focusRequester: FocusRequester,
    pickerOpen: MutableState<Boolean>,
    onFocus: () -> Unit,
    palette: ChatPalette,
    field: TextFieldValue,
    onDraft: (String) -> Unit,
    codec: ExpressionImeCodec,
    enabled: Boolean,
    visualTransformation: VisualTransformation,
    interactionSource: MutableInteractionSource,
    focused: MutableState<Boolean>,
    fieldState: MutableState<TextFieldValue>,
    mentionText: MutableState<MentionText>,
    textLayout: MutableState<TextLayoutResult?>,
    draft: String,
    placeholder: String,
    verticalScroll: ScrollState,
    candidates: List<ExpressionRange>,
    transformedText: TransformedText,
    query: MutableIntState,
) {
    // Alpha 0 hides the text while recording but keeps its size, so the row does not jump.
    val inputModifier = Modifier
        .fillMaxWidth()
        .alpha(if (selectedKind == null) 1f else 0f)
        .focusRequester(focusRequester)
        .onFocusChanged { state ->
            writeFocused(focused, state.isFocused)
            // Gaining focus closes the expression panel, so tapping into the field switches back
            // from the panel to the keyboard.
            if (state.isFocused) {
                writePickerOpen(pickerOpen, false)
                onFocus()
            }
        }
        .testTag("composer")
    BasicTextField(
        value = field,
        onValueChange = { incoming ->
            if (selectedKind == null) {
                // IME values are decoded back to the field's own text before the edit is applied.
                applyEdit(onDraft, fieldState, mentionText, codec.decode(incoming))
            }
        },
        modifier = inputModifier,
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodyLarge.copy(
            color = MaterialTheme.colorScheme.onSurface,
            fontFamily = uzelMessageFontFamily,
        ),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            imeAction = ImeAction.Default,
        ),
        maxLines = Int.MAX_VALUE,
        visualTransformation = visualTransformation,
        onTextLayout = { layout -> writeLayoutResult(textLayout, layout) },
        interactionSource = interactionSource,
        cursorBrush = SolidColor(palette.accent),
        decorationBox = { inner ->
            ExpressionEditorTextViewport(
                draft,
                selectedKind,
                enabled,
                placeholder,
                verticalScroll,
                candidates,
                transformedText,
                query,
                textLayout,
                inner,
            )
        },
    )
}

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
        // The placeholder shows only for an empty value with no recording content. The caller
        // passes its enabled flag as localized, so an enabled field shows the built-in string and
        // a disabled one shows the supplied hint.
        if (value.isEmpty() && function == null) {
            Text(
                text = if (localized) uiText(R.string.copy_3e0ccd92fa15, "Сообщение") else emptyText,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The text grows up to 132dp and then scrolls. Clipping keeps the drawn images inside the
        // viewport.
        Box(
            Modifier
                .heightIn(max = 132.dp)
                .clipToBounds()
                // The low 32 bits of the packed size hold the viewport height.
                .onSizeChanged { sizeState.intValue = it.height }
                .testTag("composer-text-viewport")
                .verticalScroll(scrollState)
                .drawWithContent {
                    // drawWithContent sits after verticalScroll, so it draws in the scrolled
                    // content's coordinates and the layout's boxes line up with the text as it
                    // moves.
                    drawContent()
                    val result = layoutState.value
                    if (result != null) {
                        for (range in ranges) {
                            // Each image is drawn over the bounding box of the character at the
                            // range's mapped start. Offsets at or past the laid-out text length
                            // are skipped, because the layout can lag behind the latest ranges.
                            val offset = transformed.offsetMapping.originalToTransformed(range.start)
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
            // The inner field is placed inside the scrolled box, so the text and the image overlay
            // scroll together.
            inner()
        }
    }
}

/** Preference key of the pack last opened in the panel. */
internal const val SELECTED_PACK_KEY = "pack"

@Composable
fun ExpressionPanel(
    catalog: ExpressionCatalog,
    insert: (Expression) -> Unit,
    sendSticker: ((Sticker) -> Unit)?
) {
    val context = LocalContext.current
    // A private preferences file holds the selected pack and the recent tokens for this panel.
    val preferences = remember { context.getSharedPreferences("expression_picker", Context.MODE_PRIVATE) }
    val stickersRequested = sendSticker != null
    // The sticker catalog is fetched only when sendSticker is given. Otherwise it stays null and
    // every sticker section is hidden.
    val stickerCatalogState = produceState<StickerCatalog?>(null, stickersRequested) {
        if (sendSticker != null) {
            value = StickerCatalog.get(context.applicationContext)
        }
    }
    // Saved across recreation. It starts from the stored key, or the first pack's id, or an empty
    // string when there are no packs. Sticker packs share this key with a "sticker:" prefix.
    var selectedPackKey by rememberSaveable {
        val key = preferences.getString(SELECTED_PACK_KEY, null)
        mutableStateOf(key ?: catalog.packs.firstOrNull()?.id.orEmpty())
    }
    // Reads recent_v2 and falls back to the older "recent" value when recent_v2 is missing.
    // Example: "a||b|a" becomes [a, b]. At most 48 tokens are kept.
    var recentItems by remember {
        val stored = preferences.getString("recent_v2", preferences.getString("recent", "")).orEmpty()
        mutableStateOf(
            stored.split('|')
                .filter(String::isNotBlank)
                .distinct()
                .take(48)
        )
    }
    var stickerPreview by remember { mutableStateOf<StickerPreview?>(null) }

    // Sends the sticker, closes any preview, and moves its token to the front of the recent list.
    // Example: [x, sticker:7, y] becomes [sticker:7, x, y]. apply() writes the preference
    // asynchronously.
    fun chooseSticker(sticker: Sticker) {
        sendSticker?.invoke(sticker)
        stickerPreview = null
        val token = "sticker:${sticker.id}"
        val updated = (listOf(token) + recentItems.filter { it != token }).take(48)
        preferences.edit().putString("recent_v2", updated.joinToString("|")).apply()
        recentItems = updated
    }

    // Закрывает предпросмотр стикера, когда окно теряет фокус.
    val windowInfo = LocalWindowInfo.current
    LaunchedEffect(windowInfo.isWindowFocused) {
        if (!windowInfo.isWindowFocused) stickerPreview = null
    }
    val activePackKey = selectedPackKey
    // Falls back to the first expression pack when the key matches none, including when a sticker
    // pack key is stored. That is why the expression-pack highlight also checks that no sticker
    // pack is selected.
    val selectedPack = catalog.packs.firstOrNull { it.id == activePackKey } ?: catalog.packs.firstOrNull()
    val stickerCatalog = stickerCatalogState.value
    val selectedStickerPack = stickerCatalog?.packs?.firstOrNull { "sticker:${it.id}" == activePackKey }
    // Only tokens that resolve now are shown. Sticker tokens need sending enabled and a loaded
    // sticker catalog. Tokens that do not resolve stay in the stored list.
    val visibleRecentItems = recentItems
        .filter { token ->
            catalog.item(token) != null || (sendSticker != null && stickerCatalogState.value?.item(token.removePrefix("sticker:")) != null)
        }
    val tokens = AppAppearance.tokens.chat
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp)
            .background(tokens.chrome)
            .testTag("emoji-panel")
    ) {
        if (visibleRecentItems.isNotEmpty()) {
            Text(
                text = uiText(R.string.copy_f4edeae56b65, "Недавние"),
                color = tokens.incomingMeta,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("recent-emoji-row")
            ) {
                // Tokens work as keys because the list was deduplicated when read, and every later
                // update removes the token before putting it at the front.
                items(visibleRecentItems, key = { it }) { token ->
                    val expression = catalog.item(token)
                    // The token is looked up as an expression first; if that fails, it is tried as
                    // a sticker id without its prefix.
                    if (expression != null) {
                        ExpressionImage(
                            expression,
                            modifier = Modifier
                                .size(48.dp)
                                .clickable {
                                    insert(expression)
                                    // Inserts the expression, then moves it to the front of the
                                    // recent list and saves the list.
                                    val updated = (listOf(token) + recentItems.filter { it != token }).take(48)
                                    preferences.edit().putString("recent_v2", updated.joinToString("|")).apply()
                                    recentItems = updated
                                }
                                .padding(6.dp)
                        )
                    } else {
                        stickerCatalogState.value?.item(token.removePrefix("sticker:"))?.let { sticker ->
                            StickerImage(sticker, Modifier.size(48.dp).clickable { chooseSticker(sticker) }.padding(4.dp), false)
                        }
                    }
                }
            }
        }
        HorizontalDivider(color = tokens.incomingMeta.copy(alpha = 0.2f))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Expression pack icons sit in a fixed 102dp strip that scrolls horizontally on its
            // own.
            Row(
                modifier = Modifier
                    .width(102.dp)
                    .horizontalScroll(rememberScrollState())
                    .testTag("fixed-emoji-packs"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                catalog.packs.forEach { pack ->
                    val active = selectedStickerPack == null && selectedPack?.id == pack.id
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .background(
                                color = if (active) tokens.accent.copy(alpha = 0.12f) else Color.Transparent,
                                shape = RoundedCornerShape(12.dp)
                            )
                            .clickable { selectedPackKey = pack.id; preferences.edit().putString(SELECTED_PACK_KEY, pack.id).apply() }
                            .semantics { contentDescription = pack.displayTitle; selected = active }
                            .testTag("expression-pack-${pack.id}")
                            .padding(5.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Assumes every expression pack has at least one item; first() throws on
                        // an empty pack.
                        ExpressionImage(pack.items.first(), modifier = Modifier.fillMaxSize())
                    }
                }
            }
            // The divider between expression and sticker packs appears only once the sticker
            // catalog has loaded.
            if (stickerCatalog != null) {
                Box(
                    modifier = Modifier.width(18.dp).height(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Box(Modifier.width(1.dp).fillMaxHeight().background(tokens.incomingMeta.copy(alpha = 0.4f)))
                }
            }
            LazyRow(
                modifier = Modifier
                    .weight(1f)
                    .testTag("expression-pack-previews"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val stickerPacks = stickerCatalogState.value?.packs.orEmpty()
                // The keys carry the same "sticker:" prefix that is stored as the selected pack
                // key.
                items(stickerPacks, key = { "sticker:${it.id}" }) { pack ->
                    val active = selectedStickerPack?.id == pack.id
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .background(
                                color = if (active) tokens.accent.copy(alpha = 0.12f) else Color.Transparent,
                                shape = RoundedCornerShape(12.dp)
                            )
                            .clickable {
                                selectedPackKey = "sticker:${pack.id}"
                                preferences.edit().putString(SELECTED_PACK_KEY, "sticker:${pack.id}").apply()
                            }
                            .padding(5.dp)
                    ) {
                        pack.items.firstOrNull()?.let { StickerImage(it, Modifier.fillMaxSize(), false) }
                    }
                }
            }
        }
        // Shows the sticker pack's title when one is selected, otherwise the expression pack's
        // title, or nothing.
        Text(
            text = selectedStickerPack?.displayTitle ?: selectedPack?.displayTitle.orEmpty(),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = tokens.incomingText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelMedium
        )
        if (selectedStickerPack != null) {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(80.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .testTag("sticker-grid")
            ) {
                // A tap sends the sticker. A long press or the accessibility action opens a
                // preview, and the end of a press closes it.
                items(selectedStickerPack.items, key = { it.id }) { sticker ->
                    StickerTile(
                        sticker,
                        Modifier
                            .aspectRatio(1f)
                            .padding(4.dp),
                        send = { chooseSticker(sticker) },
                        preview = { accessible -> stickerPreview = StickerPreview(sticker, accessible) },
                        dismiss = { stickerPreview = null }
                    )
                }
            }
        } else {
            // Packs flagged as sticker packs use 80dp cells, and other packs use 48dp cells.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(if (selectedPack != null && selectedPack.sticker) 80.dp else 48.dp),
                modifier = Modifier.fillMaxWidth().weight(1f)
            ) {
                items(selectedPack?.items ?: emptyList(), key = { it.token }) { item ->
                    ExpressionImage(
                        item,
                        modifier = Modifier
                            .aspectRatio(1f)
                            .clickable {
                                // Same flow as a recent item: insert, then move the token to the
                                // front of the list and save it.
                                insert(item)
                                val updated = (listOf(item.token) + recentItems.filter { it != item.token }).take(48)
                                preferences.edit().putString("recent_v2", updated.joinToString("|")).apply()
                                recentItems = updated
                            }
                            .padding(6.dp)
                    )
                }
            }
        }
    }
    // An accessible preview is a dialog with explicit send and close buttons. Otherwise a
    // non-focusable popup is shown that ignores outside clicks; StickerTile closes it when the
    // press ends.
    stickerPreview?.let { preview ->
        if (preview.accessible) {
            ShumAlertDialog(
                onDismissRequest = { stickerPreview = null },
                confirmButton = {
                    ShumSettingsButton(
                        onClick = {
                            chooseSticker(preview.sticker)
                        }
                    ) { Icon(ShumotekaIcons.plus, null, Modifier.size(18.dp), tint = numberInk) }
                },
                dismissButton = {
                    ShumSettingsButton(onClick = { stickerPreview = null }, secondary = true) { Icon(ShumIcons.Close, null, Modifier.size(18.dp), tint = numberInk) }
                },
                text = { StickerImage(preview.sticker, Modifier.size(240.dp), true) }
            )
        } else {
            Popup(alignment = Alignment.Center, properties = PopupProperties(focusable = false, dismissOnClickOutside = false)) {
                Box(
                    modifier = Modifier
                        .background(numberPaper, RoundedCornerShape(24.dp, 18.dp, 23.dp, 19.dp))
                        .border(1.5.dp, numberInk, RoundedCornerShape(24.dp, 18.dp, 23.dp, 19.dp))
                        .padding(20.dp)
                        .testTag("sticker-hold-preview"),
                    contentAlignment = Alignment.TopStart
                ) { StickerImage(preview.sticker, Modifier.size(240.dp), true) }
            }
        }
    }
}

// Helpers that read and write panel state, remember recent choices in preferences,
// and build the sticker tile.
private fun initialPackState(preferences: SharedPreferences, catalog: ExpressionCatalog): MutableState<String> =
    mutableStateOf(preferences.getString("pack", catalog.packs.firstOrNull()?.id ?: "recent") ?: "recent")
/**
 * Moves the token to the front, keeps 48, and writes two lists: recent_v2 with every token, and
 * "recent" with the sticker tokens left out.
 */
private fun rememberChoice(preferences: SharedPreferences, recentState: MutableState<List<String>>, token: String) { recentState.value = (listOf(token) + recentState.value.filterNot { it == token }).take(48); preferences.edit().putString("recent_v2", recentState.value.joinToString("|")).putString("recent", recentState.value.filterNot { it.startsWith("sticker:") }.joinToString("|")).apply() }
/**
 * Records the choice before calling the callback.
 */
internal fun choose(onChoose: (Expression) -> Unit, preferences: SharedPreferences, recentState: MutableState<List<String>>, expression: Expression) { rememberChoice(preferences, recentState, expression.token); onChoose(expression) }
/**
 * Clears the preview and records the prefixed token; the callback runs only if one is given.
 */
internal fun chooseSticker(onChooseSticker: ((Sticker) -> Unit)?, stickerPreviewState: MutableState<StickerPreview?>, preferences: SharedPreferences, recentState: MutableState<List<String>>, sticker: Sticker) { stickerPreviewState.value = null; rememberChoice(preferences, recentState, "sticker:" + sticker.id); onChooseSticker?.invoke(sticker) }
/**
 * Stores the pack id both in state and under the "pack" preference key.
 */
private fun selectPack(pack: ExpressionPack, preferences: SharedPreferences, selectedPackIdState: MutableState<String>) { selectedPackIdState.value = pack.id; preferences.edit().putString("pack", selectedPackIdState.value).apply() }
/**
 * A sticker tile that sends on tap and previews on long press, with a preview action for assistive
 * technologies. A hold preview closes when the press ends or the tile leaves composition.
 */
@Composable
internal fun StickerTile(sticker: Sticker, modifier: Modifier, send: () -> Unit, preview: (Boolean) -> Unit, dismiss: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val context = LocalContext.current
    // The service can be null, and each check treats null the same as touch exploration being off.
    val accessibilityManager = context.getSystemService(AccessibilityManager::class.java)
    // With touch exploration on, the long press opens the dialog-style preview instead of the hold
    // popup.
    fun touchExplorationPreview() = preview(accessibilityManager?.isTouchExplorationEnabled == true)
    // The collector and the dispose callback live longer than one composition, so they read the
    // latest dismiss through this state.
    val dismissWhenPressEnds = rememberUpdatedState(dismiss)
    // Collects press interactions for as long as the tile stays composed.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { interaction ->
            if ((interaction is PressInteraction.Release ||
                interaction is PressInteraction.Cancel) &&
                accessibilityManager?.isTouchExplorationEnabled != true
            ) {
                // Release and Cancel both end the press, so a hold-style preview opened by a long
                // press closes when the finger lifts or the gesture is taken over.
                dismissWhenPressEnds.value()
            }
        }
    }
    DisposableEffect(Unit) {
        // Close any open preview when the tile leaves the composition.
        onDispose { dismissWhenPressEnds.value() }
    }
    val tileSendLabel = uiText(R.string.copy_73b43504649c, "Отправить стикер")
    val tilePreviewLabel = uiText(R.string.copy_3f3b98a6f7c6, "Посмотреть стикер")
    // This interaction source is shared with combinedClickable, so the collector above sees this
    // tile's own presses.
    Box(
        modifier
            .combinedClickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClickLabel = tileSendLabel,
                onLongClickLabel = tilePreviewLabel,
                onLongClick = { touchExplorationPreview() },
                onClick = send,
            )
            // Offer the same optional preview to assistive technologies. The
            // normal tap remains the primary action; TalkBack users who want to
            // inspect a sticker can use the exposed custom action instead.
            .semantics(mergeDescendants = false) {
                // The custom action always opens the accessible preview and returns true to report
                // that it was handled.
                customActions = listOf(CustomAccessibilityAction(uiText(R.string.copy_3f3b98a6f7c6, "Посмотреть стикер")) {
                    preview(true)
                    true
                })
            }
            .padding(4.dp), contentAlignment = Alignment.TopStart) { StickerImage(sticker, Modifier.fillMaxSize()) }
}
