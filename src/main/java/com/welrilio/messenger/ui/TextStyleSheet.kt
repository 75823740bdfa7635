/*
 * Renders a modal bottom sheet where the user picks a rewrite style for a draft message, asks for
 * a rewritten preview, applies it or undoes it. The sheet keeps no draft or generation state of
 * its own: every flag and text comes in as a parameter, and every action goes back out through a
 * callback, so the caller owns the whole generate, apply and undo flow. Style tiles come from the
 * built-in id list filtered by what the caller offers, plus custom style ids. TextStyleChoice
 * draws each tile, TextStyleDraftCard draws the original and preview texts with parsed mentions,
 * and TextStyleAction draws the footer buttons.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MentionText
import com.welrilio.messenger.i18n.uiText

/**
 * Built-in style ids in their display order. The filter in TextStyleSheet keeps this order
 * whatever order availableStyles uses. The same ids are matched by textStyleLabel, become test-tag
 * suffixes and are passed to TextStyleArtwork as artwork names.
 */
private val textStyleChoices = listOf(
    "concise",
    "friendly",
    "formal",
    "humorous",
    "poetic",
    "epic",
    "rock",
    "biblical",
    "nervous",
    "scientific",
)

/**
 * Fixed cream backdrop behind the header quill and behind each tile's artwork, so it does not
 * change with the theme palette.
 */
private val TextStyleCream = Color(0xFFF6E8CD)

/**
 * Stateless sheet driven entirely by its parameters. checking and available gate the style tiles,
 * busy disables every footer button, and previewBody and applied decide which cards and buttons
 * appear. canUndo defaults to applied, but a caller can pass it separately so Undo stays reachable
 * on its own. onCreateStyle and onEditStyle are optional; leaving them null hides the create tile
 * and the edit buttons.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun TextStyleSheet(
    originalBody: String,
    previewBody: String?,
    selectedStyle: String,
    availableStyles: List<String>,
    checking: Boolean,
    available: Boolean,
    busy: Boolean,
    applied: Boolean,
    error: String?,
    onStyleSelected: (String) -> Unit,
    onGenerate: () -> Unit,
    onApply: () -> Unit,
    onUndo: () -> Unit,
    onDismiss: () -> Unit,
    canUndo: Boolean = applied,
    customStyles: List<CustomTextStyle> = emptyList(),
    onCreateStyle: (() -> Unit)? = null,
    onEditStyle: ((CustomTextStyle) -> Unit)? = null,
) {
    val palette = MaterialTheme.colorScheme
    // Recomputed only when either list changes. Example: availableStyles ["formal", "custom",
    // "concise", "xyz"] with one custom style "c1" gives ["concise", "formal", "c1"]. "xyz" is
    // dropped because it is not a built-in id, and "custom" itself is only a flag and never
    // becomes a tile.
    val styles = remember(availableStyles, customStyles) {
        val builtIn = textStyleChoices.filter(availableStyles::contains)
        if (availableStyles.contains("custom")) builtIn + customStyles.map { it.id } else builtIn
    }
    // Skipping the partial state makes the sheet open fully expanded, so the footer buttons are
    // visible straight away.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 18.dp),
        containerColor = palette.surface,
        contentColor = palette.onSurface,
        dragHandle = { BottomSheetDefaults.DragHandle(color = palette.primary.copy(alpha = 0.60f)) },
    ) {
        // The 720dp cap bounds the sheet on tall screens, and imePadding lifts the content above
        // the keyboard when it is open.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 720.dp)
                .imePadding()
                .padding(start = 20.dp, end = 20.dp, bottom = 12.dp)
                .testTag("text-style-sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Surface(
                    shape = RoundedCornerShape(12.dp, 8.dp, 14.dp, 9.dp),
                    color = TextStyleCream,
                ) {
                    TextStyleArtwork("sheet-quill", Modifier.padding(9.dp).size(20.dp))
                }
                Text(
                    text = uiText(R.string.text_style_title, "Переиначить"),
                    modifier = Modifier.weight(1f).semantics { heading() },
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                OutlinedIconButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("text-style-close").semantics {
                        contentDescription = uiText(R.string.text_style_close, "Закрыть редактор")
                    },
                    shape = CutCornerShape(6.dp),
                    border = BorderStroke(1.dp, palette.outline),
                ) {
                    TextStyleArtwork("sheet-close", Modifier.padding(12.dp).size(14.dp))
                }
            }
            HorizontalDivider(color = palette.primary.copy(alpha = 0.35f))

            // weight(1f, fill = false) lets this scrolling middle section shrink when space is
            // short, so the header and the footer buttons stay on screen. Because fill is false,
            // it does not stretch when its content is short.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Checking takes precedence: while checking is true, only the spinner shows, even
                // if available is still false, so the unavailable notice never flashes during the
                // check.
                if (checking) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Text(
                            uiText(R.string.text_style_checking, "Проверяем доступность редактора…"),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else if (!available) {
                    Text(
                        text = uiText(
                            R.string.text_style_unavailable,
                            "Редактор пока недоступен. Черновик сохранён — его можно отправить как обычно.",
                        ),
                        modifier = Modifier.testTag("text-style-unavailable"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // Tiles appear only after the check has finished and the editor is available. In
                // every other state, the original text card below is still shown.
                if (available && !checking) {
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("text-style-choices"),
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Each style id is the item key, so ids must be distinct across built-in
                        // and custom styles, as LazyRow requires unique keys.
                        items(styles, key = { it }) { style ->
                            val custom = customStyles.firstOrNull { it.id == style }
                            TextStyleChoice(
                                style = style,
                                chosen = selectedStyle == style,
                                label = custom?.name ?: textStyleLabel(style),
                                onEdit = custom?.let { c -> onEditStyle?.let { edit -> { edit(c) } } },
                                onClick = { onStyleSelected(style) },
                            )
                        }
                        // The create tile is added after all styles, only when custom styles are
                        // offered and a create callback exists. It is never shown as chosen, and
                        // "create" serves as both its test-tag suffix and its artwork name.
                        if (availableStyles.contains("custom") && onCreateStyle != null) {
                            item(key = "create-style") {
                                TextStyleChoice(
                                    style = "create",
                                    chosen = false,
                                    label = uiText(R.string.text_style_custom_add, "＋ Свой стиль"),
                                    onClick = onCreateStyle,
                                )
                            }
                        }
                    }
                }

                // The original draft is shown in every state, including while checking and when
                // the editor is unavailable.
                TextStyleDraftCard(
                    uiText(R.string.text_style_original, "Исходный текст"),
                    originalBody,
                    Modifier.testTag("text-style-original"),
                )
                // The preview card appears once a result exists. Its label switches to the applied
                // wording after the caller reports applied = true, and the body text stays the
                // same.
                if (previewBody != null) {
                    TextStyleDraftCard(
                        label = if (applied) {
                            uiText(R.string.text_style_applied, "Применено к черновику")
                        } else {
                            uiText(R.string.text_style_result, "Новый вариант")
                        },
                        body = previewBody,
                        modifier = Modifier.testTag("text-style-preview"),
                        highlighted = true,
                    )
                }
                // The polite live region lets accessibility services announce the progress text
                // without interrupting current speech.
                if (busy) {
                    Row(
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Text(
                            uiText(R.string.text_style_working, "Ищем другие слова…"),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // A null or blank error shows no card, so the caller can clear the error by
                // passing an empty string.
                if (!error.isNullOrBlank()) {
                    Surface(
                        shape = RoundedCornerShape(15.dp, 10.dp, 14.dp, 9.dp),
                        color = palette.errorContainer,
                        contentColor = palette.onErrorContainer,
                        border = BorderStroke(1.dp, palette.error.copy(alpha = 0.40f)),
                    ) {
                        Text(
                            text = error,
                            modifier = Modifier
                                .padding(14.dp)
                                .testTag("text-style-error")
                                .semantics { liveRegion = LiveRegionMode.Polite },
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This blocks generation when the selected id is not among the shown tiles. For
                // example, a deleted custom style id, or any custom id once "custom" is no longer
                // offered.
                val styleSelected = styles.contains(selectedStyle)
                // Once a preview exists, this button is relabelled "again" and becomes secondary,
                // so the Apply button carries the primary fill.
                TextStyleAction(
                    onClick = onGenerate,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("text-style-generate"),
                    enabled = available && !checking && !busy && styleSelected,
                    secondary = previewBody != null,
                ) {
                    Text(
                        if (previewBody == null) {
                            uiText(R.string.text_style_generate, "Переиначить")
                        } else {
                            uiText(R.string.text_style_again, "Ещё вариант")
                        },
                    )
                }
                // Apply is offered only for a preview that has not been applied yet. After the
                // caller sets applied, only Generate and possibly Undo remain.
                if (previewBody != null && !applied) {
                    TextStyleAction(
                        onClick = onApply,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("text-style-apply"),
                        enabled = !busy,
                        secondary = false,
                    ) {
                        Text(uiText(R.string.text_style_apply, "Применить"))
                    }
                }
                // Undo depends only on canUndo, not on previewBody, so it can appear even without
                // a preview card.
                if (canUndo) {
                    TextStyleAction(
                        onClick = onUndo,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("text-style-undo"),
                        enabled = !busy,
                        secondary = true,
                    ) {
                        Text(uiText(R.string.common_undo, "Отменить"))
                    }
                }
            }
        }
    }
}

/**
 * A fixed 112dp-wide tile whose look depends only on chosen: container colours, a 2dp primary
 * border instead of a faint 1dp outline, a bold label, and an indicator bar 24dp instead of 10dp
 * wide. The style id also picks the artwork and the test tag "text-style-choice-<style>".
 */
@Composable
internal fun TextStyleChoice(
    style: String,
    chosen: Boolean,
    label: String? = null,
    onEdit: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val palette = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = Modifier
            .width(112.dp)
            .testTag("text-style-choice-$style")
            .semantics(mergeDescendants = false) {
                // Exposes the chosen state to accessibility services so screen readers report
                // which tile is selected.
                selected = chosen
            },
        shape = RoundedCornerShape(17.dp, 10.dp, 16.dp, 11.dp),
        color = if (chosen) palette.primaryContainer else palette.surfaceContainerHigh,
        contentColor = if (chosen) palette.onPrimaryContainer else palette.onSurface,
        border = BorderStroke(
            width = if (chosen) 2.dp else 1.dp,
            color = if (chosen) palette.primary else palette.outline.copy(alpha = 0.45f),
        ),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(
                shape = RoundedCornerShape(13.dp, 17.dp, 12.dp, 15.dp),
                color = TextStyleCream,
            ) {
                TextStyleArtwork(style, Modifier.padding(5.dp).size(44.dp))
            }
            // Callers usually pass a label; without one, the built-in label for the id is used, or
            // the id itself for unknown ids.
            Text(
                label ?: textStyleLabel(style),
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = if (chosen) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
            // The edit button is a separate click target inside the tile, tagged "edit-<style>".
            // It is shown only for custom styles that have an edit callback.
            if (onEdit != null) {
                TextButton(onClick = onEdit, modifier = Modifier.testTag("edit-$style")) {
                    TextStyleArtwork("sticker-edit", Modifier.size(18.dp))
                }
            }
            // A small bar under the label that widens and takes the primary colour on the chosen
            // tile, marking the selection without relying on colour alone.
            Box(
                modifier = Modifier
                    .width(if (chosen) 24.dp else 10.dp)
                    .height(3.dp)
                    .background(
                        color = if (chosen) palette.primary else palette.outline.copy(alpha = 0.25f),
                        shape = RoundedCornerShape(2.dp),
                    ),
            )
        }
    }
}

/**
 * Footer button: filled with primary colours unless secondary, in which case it uses the surface
 * colours. The border drops to 35% alpha when disabled, and the 48dp minimum height gives a usable
 * touch target.
 */
@Composable
private fun TextStyleAction(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    secondary: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    val palette = MaterialTheme.colorScheme
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp, 12.dp, 18.dp, 12.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (secondary) palette.surface else palette.primary,
            contentColor = if (secondary) palette.onSurface else palette.onPrimary,
        ),
        border = BorderStroke(1.dp, palette.primary.copy(alpha = if (enabled) 1f else 0.35f)),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
        content = content,
    )
}

/**
 * Card showing a labelled draft text. highlighted switches it from the neutral surface colours to
 * the secondary container colours, which marks the generated preview apart from the original.
 */
@Composable
private fun TextStyleDraftCard(
    label: String,
    body: String,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
) {
    // The body is parsed into display text and mention data once per distinct body, not on every
    // recomposition.
    val parsed = remember(body) { MentionText.fromBody(body) }
    val palette = MaterialTheme.colorScheme
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp, 10.dp, 15.dp, 11.dp),
        color = if (highlighted) palette.secondaryContainer else palette.surfaceContainerHigh,
        border = BorderStroke(1.dp, palette.outline.copy(alpha = 0.40f)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                label,
                color = if (highlighted) palette.onSecondaryContainer else palette.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // Wrapping the text in SelectionContainer lets the user select and copy parts of
            // either draft.
            SelectionContainer { ExpressionText(
                text = parsed.text,
                color = if (highlighted) palette.onSecondaryContainer else palette.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                mentions = parsed.mentions,
            ) }
        }
    }
}

/**
 * Maps each built-in id to its label by passing a string resource and a default text to uiText.
 * Any other id, such as a custom style id, comes back unchanged.
 */
private fun textStyleLabel(style: String): String = when (style) {
    "concise" -> uiText(R.string.text_style_concise, "По делу")
    "friendly" -> uiText(R.string.text_style_friendly, "Помягче")
    "formal" -> uiText(R.string.text_style_formal, "Официально")
    "humorous" -> uiText(R.string.text_style_humorous, "С юмором")
    "poetic" -> uiText(R.string.text_style_poetic, "Поэтично")
    "epic" -> uiText(R.string.text_style_epic, "Эпично")
    "rock" -> uiText(R.string.text_style_rock, "Рок-н-ролл")
    "biblical" -> uiText(R.string.text_style_biblical, "Церковный")
    "nervous" -> uiText(R.string.text_style_nervous, "Нервный")
    "scientific" -> uiText(R.string.text_style_scientific, "Научный")
    else -> style
}
