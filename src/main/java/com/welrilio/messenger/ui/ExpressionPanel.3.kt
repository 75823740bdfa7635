package com.welrilio.messenger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MentionText
import com.welrilio.messenger.data.mentionQuery
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant
import com.welrilio.messenger.stickers.Sticker
import kotlin.math.ceil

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
    val content = remember(draft) { MentionText.fromBody(draft) }
    val body = content.text
    val catalog = rememberExpressionCatalog()
    val controller = LocalSoftwareKeyboardController.current
    val manager = LocalFocusManager.current
    val focused = remember { mutableStateOf(false) }
    // Saved across recreation, so the emoji panel survives rotation and backgrounding.
    val showKeyboard = rememberSaveable { mutableStateOf(false) }
    // A fresh field starts with the cursor at the end of the draft.
    val field = remember { mutableStateOf(TextFieldValue(body, TextRange(body.length))) }
    val localContent = remember { mutableStateOf(content) }
    // Holds the last draft body the field adopted, so a change in `draft` can be told apart from a
    // recomposition.
    val lastDraft = remember { mutableStateOf(body) }
    // Adopt changes to the draft made outside the field.
    if (lastDraft.value != body) {
        lastDraft.value = body
        // An external change replaces the mention data too, not just the text.
        localContent.value = content
        // Only text that really differs is written back, so an echo of the field's own edit keeps
        // its selection and IME composition. The cursor is clamped to the new length and the
        // composition is dropped, because its span may no longer fit.
        if (field.value.text != body) {
            field.value = field.value.copy(
                text = body,
                selection = TextRange(field.value.selection.end.coerceAtMost(body.length)),
                composition = null,
            )
        }
    }
    val mentions = localContent.value.mentions
    val transformation = remember(mentions, appearance) {
        // The lambda reads `localContent` when it runs. The remember keys only decide when a new
        // transformation object is created.
        VisualTransformation { mentionVisualTransform(appearance, localContent, it) }
    }
    val codec = remember { ExpressionImeCodec() }
    val value = codec.encode(field.value)
    val imeTransformation = remember(codec, transformation) { codec.transformation(transformation) }
    val clipboard = LocalClipboard.current
    // Clipboard text passes through the catalog's plain form. Without a catalog it is used
    // unchanged.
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
    // Expression ranges are recomputed only when the text or catalog changes. They are empty when
    // there is no catalog.
    val ranges = remember(fieldText, catalog) { catalog?.ranges(field.value.text) ?: emptyList() }
    val filterText = field.value.text
    // Used by the scroll effect to map cursor offsets into the displayed text.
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
        // Nothing can be measured until a layout exists and the viewport has a positive height.
        val latestLayout = layout.value ?: return@LaunchedEffect
        if (viewportHeight.intValue <= 0) return@LaunchedEffect
        // Mentions can make the displayed text longer or shorter than the stored text, so the
        // cursor offset is mapped into displayed positions and clamped to the laid-out text before
        // the rect is looked up.
        val cursor = transformed.offsetMapping
            .originalToTransformed(field.value.selection.end)
            .coerceIn(0, latestLayout.layoutInput.text.length)
        val cursorRect = latestLayout.getCursorRect(cursor)
        // Scroll only as far as needed. With viewport 100, scroll 0 and cursor bottom 130.4, the
        // target is ceil(30.4) = 31. A cursor above the viewport scrolls to its top, and the
        // result is clamped to 0..maxValue.
        val target = when {
            cursorRect.bottom > scrollState.value + viewportHeight.intValue ->
                ceil(cursorRect.bottom - viewportHeight.intValue).toInt()
            cursorRect.top < scrollState.value -> cursorRect.top.toInt()
            else -> scrollState.value
        }.coerceIn(0, scrollState.maxValue)
        scrollState.scrollTo(target)
    }
    // Holds the body and cursor where the picker was dismissed. The picker stays hidden until
    // either of them changes.
    val lastQuery = remember { mutableStateOf<Pair<String, Int>?>(null) }
    // The picker appears only in an enabled, focused, non-recording field with members to pick, a
    // collapsed selection and fewer than 16 mentions.
    val query = if (enabled && focused.value && recordingContent == null &&
        mentionMembers.isNotEmpty() && field.value.selection.collapsed &&
        localContent.value.mentions.size < 16 &&
        lastQuery.value != (body to field.value.selection.end)
    ) {
        mentionQuery(localContent.value, field.value.selection.end)
    } else null
    val queryText = query?.query
    val visibleMembers = remember(mentionMembers, queryText) {
        // With no query the filter gets an empty string.
        groupMentionCandidates(mentionMembers, query?.query.orEmpty())
    }
    // Keyed on body, so the dismissal records the current text.
    val dismiss = remember(body) { { dismissMentionPicker(body, field, lastQuery) } }
    BackHandler(enabled = query != null, onBack = dismiss)
    val keyboardBack = remember(showKeyboard) { { showKeyboard.value = false } }
    // This handler is registered after the picker's. When both are enabled, back closes the emoji
    // panel first.
    BackHandler(enabled = showKeyboard.value, onBack = keyboardBack)
    Column(modifier = modifier) {
        // The mention picker sits directly above the input.
        if (query != null) {
            val onPick = remember(query, onDraftChange, focusRequester) {
                { participant: Participant ->
                    pickMention(query, onDraftChange, focusRequester, localContent, field, participant)
                }
            }
            MentionPicker(
                candidates = visibleMembers,
                appearance = appearance,
                onPick = onPick,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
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
                val toggle = remember(
                    showKeyboard, controller, manager, focusRequester,
                ) { { toggleInputMode(controller, manager, focusRequester, showKeyboard) } }
                IconButton(
                    onClick = toggle,
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("emoji-toggle")
                        .semantics {
                            contentDescription = if (showKeyboard.value) {
                                uiText(R.string.copy_f64f742be7cb, "Клавиатура")
                            } else {
                                uiText(R.string.copy_4cf89150979a, "Эмодзи")
                            }
                        },
                    enabled = toggleEnabled,
                ) {
                    emojiToggleContent(
                        palette = palette,
                        enabled = enabled,
                        catalog = catalog,
                        recordingContent = recordingContent,
                        showKeyboard = showKeyboard,
                    )
                }
                Box(
                    modifier = Modifier.weight(1f).padding(vertical = 12.dp),
                ) {
                    // Only the editable text sees the wrapped clipboard. The recording content
                    // below keeps the outer one.
                    CompositionLocalProvider(
                        LocalClipboard provides imeClipboard
                    ) {
                        composerContent(
                        recordingContent = recordingContent,
                        focusRequester = focusRequester,
                        showKeyboard = showKeyboard,
                        onFocused = onFocused,
                        palette = palette,
                        value = value,
                        onDraftChange = onDraftChange,
                        codec = codec,
                        enabled = enabled,
                        transformation = imeTransformation,
                        source = source,
                        focused = focused,
                        field = field,
                        localContent = localContent,
                        layout = layout,
                        draft = body,
                        disabledHint = disabledHint,
                        scrollState = scrollState,
                        ranges = ranges,
                        transformed = transformed,
                        viewportHeight = viewportHeight,
                    )
                    }
                    recordingContent?.invoke()
                }
                // The record button replaces nothing else in the row. It shows only while the
                // draft is blank or a recording is in progress.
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
                    IconButton(
                        onClick = onAttach,
                        modifier = attachModifier,
                        enabled = enabled && recordingContent == null,
                    ) {
                        // Matches the button's own enabled state so the icon renders as disabled
                        // together with it.
                        val attachEnabled = (enabled && recordingContent == null)
                        ComposerAttachIcon(
                            enabled = attachEnabled,
                            dark = appearance.tokens.dark,
                            modifier = Modifier.size(44.dp),
                        )
                    }
                }
            }
            trailing()
        }
        // The panel also needs a catalog, so a saved `showKeyboard` without one shows nothing.
        if (showKeyboard.value && catalog != null) {
            val insert = remember(onDraftChange) {
                { expression: Expression -> insertExpression(field, onDraftChange, localContent, expression) }
            }
            ExpressionPanel(
                catalog = catalog,
                onInsert = insert,
                onSticker = onSticker,
            )
        }
    }
}
