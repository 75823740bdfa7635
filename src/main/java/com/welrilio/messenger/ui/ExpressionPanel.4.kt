package com.welrilio.messenger.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrilio.messenger.data.MentionQuery
import com.welrilio.messenger.data.MentionText
import com.welrilio.messenger.data.insertMention
import com.welrilio.messenger.network.Participant
import com.welrilio.messenger.ui.theme.uzelMessageFontFamily

private fun readFocused(state: MutableState<Boolean>): Boolean = state.value
private fun writeFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readPickerOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writePickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFieldValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value
private fun readMentionText(state: MutableState<MentionText>): MentionText = state.value
private fun readString(state: MutableState<String>): String = state.value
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
        body = text,
        mentions = mentions,
        style = SpanStyle(color = appearance.palette.accent, fontWeight = FontWeight.Bold),
        onOpenProfile = null,
    )
    // The emoji offset mapping is reused unchanged, so caret and selection map the same way with
    // or without mention styling.
    return TransformedText(annotated, emojiText.offsetMapping)
}

private fun readLayoutResult(state: MutableState<TextLayoutResult?>): TextLayoutResult? =
    state.value
private fun readIntState(state: MutableIntState): Int = state.intValue

/**
 * Runs every field change through normalizeExpressionEdit, then keeps the mention ranges, the
 * field and the draft in step.
 */
private fun applyEdit(
    onDraft: (String) -> Unit,
    field: MutableState<TextFieldValue>,
    mentionText: MutableState<MentionText>,
    value: TextFieldValue,
) {
    val edit = normalizeExpressionEdit(readFieldValue(field), value)
    val normalized = edit.value
    // A change that leaves the text alone (caret move, new selection) updates only the field, so
    // mention ranges stay put and onDraft is not called.
    if (normalized.text == readFieldValue(field).text) {
        writeFieldValue(field, normalized)
        return
    }
    // Mentions are re-based at the edit's start: the normalizer's originalStart if it gives one,
    // else the smaller of the old and new selection starts. For example, deleting back from 7 to 5
    // re-bases at 5.
    val edited = readMentionText(mentionText).edited(
        normalized.text,
        edit.originalStart ?: minOf(
            readFieldValue(field).selection.min,
            normalized.selection.min,
        ),
    )
    writeMentionText(mentionText, edited)
    writeFieldValue(field, normalized)
    // The draft gets the body of the mention text, not the raw field text.
    onDraft(edited.body())
}

private fun readPair(state: MutableState<Pair<String, Int>?>): Pair<String, Int>? = state.value
private fun selectionPairAction(
    action: String,
    field: MutableState<TextFieldValue>,
    pending: MutableState<Pair<String, Int>?>,
) {
    // Stores the action with the caret's current end offset, to be handled later.
    writePair(pending, action to readFieldValue(field).selection.end)
}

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
    // The selection is replaced by the token and the caret lands right after it. For example, "hi
    // there" with 3..8 selected and a two-character token gives "hi " plus the token, with the
    // caret at 5.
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

private fun mentionSelected(
    query: MentionQuery,
    onDraft: (String) -> Unit,
    focusRequester: FocusRequester,
    mentionText: MutableState<MentionText>,
    field: MutableState<TextFieldValue>,
    member: Participant,
) {
    val body = insertMention(
        readMentionText(mentionText),
        query,
        member.deviceId,
        member.displayName,
    )
    // first() throws if insertMention made no mention starting at query.start. The caret goes one
    // character past the inserted mention's end.
    val end = body.mentions
        .first { mention -> mention.start == query.start }
        .end + 1
    writeFieldValue(field, TextFieldValue(body.text, TextRange(end)))
    writeMentionText(mentionText, body)
    onDraft(body.body())
    focusRequester.requestFocus()
}

private fun toggleKeyboard(
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    focusRequester: FocusRequester,
    pickerOpen: MutableState<Boolean>,
) {
    // Flips the flag first, so the branch below acts on the new state.
    writePickerOpen(pickerOpen, !readPickerOpen(pickerOpen))
    if (readPickerOpen(pickerOpen)) {
        keyboard?.hide()
        focusManager.clearFocus()
    } else {
        // Focus is requested before the keyboard is shown. Gaining focus also runs the
        // onFocusChanged handler, which keeps the picker closed.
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
    if (readPickerOpen(pickerOpen)) {
        Text("⌨", color = palette.accent, fontSize = 26.sp)
    } else {
        ComposerEmojiIcon(
            enabled = enabled && lineups != null && selectedKind == null,
            modifier = Modifier.size(44.dp),
        )
    }
}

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
    candidates: List<Participant>,
    transformedText: TransformedText,
    query: MutableIntState,
) {
    val inputModifier = Modifier
        .fillMaxWidth()
        .alpha(if (selectedKind == null) 1f else 0f)
        .focusRequester(focusRequester)
        .onFocusChanged { state ->
            writeFocused(focused, state.isFocused)
            // Gaining focus always closes the picker, so the keyboard and the picker are never
            // shown together.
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
            expressionEditorBody(
                draft = draft,
                selectedKind = selectedKind,
                enabled = enabled,
                placeholder = placeholder,
                verticalScroll = verticalScroll,
                candidates = candidates,
                transformedText = transformedText,
                query = query,
                textLayout = textLayout,
                inner = inner,
            )
        },
    )
}
