package com.welrilio.messenger.ui

import android.content.SharedPreferences
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.AppLanguageKt
import com.welrilio.messenger.stickers.Sticker

// Helpers that read and write panel state, remember recent choices in preferences,
// and build the sticker tile.
private fun initialPackState(preferences: SharedPreferences, catalog: ExpressionCatalog): MutableState<String> =
    mutableStateOf(preferences.getString("pack", catalog.packs.firstOrNull()?.id ?: "recent") ?: "recent")
/**
 * Moves the token to the front, drops its older copy and keeps at most 48; for example [a, b, c]
 * with b chosen becomes [b, a, c]. "recent_v2" stores every token, while "recent" leaves out the
 * "sticker:" entries.
 */
private fun rememberChoice(preferences: SharedPreferences, recentState: MutableState<List<String>>, token: String) { recentState.value = (listOf(token) + recentState.value.filterNot { it == token }).take(48); preferences.edit().putString("recent_v2", recentState.value.joinToString("|")).putString("recent", recentState.value.filterNot { it.startsWith("sticker:") }.joinToString("|")).apply() }
private fun choose(onChoose: (Expression) -> Unit, preferences: SharedPreferences, recentState: MutableState<List<String>>, expression: Expression) { rememberChoice(preferences, recentState, expression.token); onChoose(expression) }
/**
 * Clears the open preview before recording the choice, so sending a sticker never leaves its
 * preview on screen.
 */
private fun chooseSticker(onChooseSticker: ((Sticker) -> Unit)?, stickerPreviewState: MutableState<StickerPreview?>, preferences: SharedPreferences, recentState: MutableState<List<String>>, sticker: Sticker) { stickerPreviewState.value = null; rememberChoice(preferences, recentState, "sticker:" + sticker.id); onChooseSticker?.invoke(sticker) }
private fun selectPack(pack: ExpressionPack, preferences: SharedPreferences, selectedPackIdState: MutableState<String>) { selectedPackIdState.value = pack.id; preferences.edit().putString("pack", selectedPackIdState.value).apply() }
@Composable
private fun StickerTile(sticker: Sticker, modifier: Modifier, send: () -> Unit, preview: (Boolean) -> Unit, dismiss: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val context = LocalContext.current
    val accessibilityManager = context.getSystemService(AccessibilityManager::class.java)
    // A long press passes true only when touch exploration is on. It passes false otherwise,
    // including when the service lookup returns null.
    fun touchExplorationPreview() = preview(accessibilityManager?.isTouchExplorationEnabled == true)
    // The collector below runs for the tile's lifetime, so it reads the latest dismiss through
    // this state instead of restarting when the lambda changes.
    val dismissWhenPressEnds = rememberUpdatedState(dismiss)
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { interaction ->
            if (interaction is PressInteraction.Release ||
                interaction is PressInteraction.Cancel
            ) {
                // Release and Cancel both end the press, so a preview opened by a long press
                // closes when the finger lifts or the gesture is taken over.
                dismissWhenPressEnds.value()
            }
        }
    }
    DisposableEffect(Unit) {
        // Close any open preview when the tile leaves the composition.
        onDispose { dismissWhenPressEnds.value() }
    }
    val tileSendLabel = AppLanguageKt.uiText(R.string.copy_73b43504649c, "Отправить стикер")
    val tilePreviewLabel = AppLanguageKt.uiText(R.string.copy_3f3b98a6f7c6, "Посмотреть стикер")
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
                // This action always passes true, whether or not touch exploration is enabled, and
                // returns true to report the action as handled.
                customActions = listOf(CustomAccessibilityAction(AppLanguageKt.uiText(R.string.copy_3f3b98a6f7c6, "Посмотреть стикер")) {
                    preview(true)
                    true
                })
            }
            .padding(4.dp), contentAlignment = Alignment.TopStart) { StickerImage(sticker, Modifier.fillMaxSize()) }
}
