package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.stickers.Sticker
import com.welrilio.messenger.stickers.StickerCatalog
import com.welrilio.messenger.stickers.displayTitle

@Composable
fun ExpressionPanel(
    catalog: ExpressionCatalog,
    insert: (Expression) -> Unit,
    sendSticker: ((Sticker) -> Unit)?
) {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("expression_picker", Context.MODE_PRIVATE) }
    val stickersRequested = sendSticker != null
    // Keyed on whether sending is allowed. The value stays null while loading and whenever
    // sendSticker is null, which keeps all sticker UI hidden.
    val stickerCatalogState = produceState<StickerCatalog?>(null, stickersRequested) {
        if (sendSticker != null) {
            value = StickerCatalog.get(context.applicationContext)
        }
    }
    // The initializer only runs when there is no saved state. The stored key is either an
    // expression pack id or "sticker:<id>". With an empty catalog and nothing stored it becomes
    // "", which matches no pack.
    var selectedPackKey by rememberSaveable {
        val key = preferences.getString(SELECTED_PACK_KEY, null)
        mutableStateOf(key ?: catalog.packs.firstOrNull()?.id.orEmpty())
    }
    var recentItems by remember {
        // Prefers "recent_v2" and falls back to the older "recent" key when it is absent. An empty
        // string splits to one blank entry that is filtered out, giving an empty list. Duplicates
        // are dropped and the list is capped at 48 tokens, the same cap every update uses.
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
    fun chooseSticker(sticker: Sticker) {
        sendSticker?.invoke(sticker)
        stickerPreview = null
        val token = "sticker:${sticker.id}"
        // Example: with [a, sticker:x, b], choosing x gives [sticker:x, a, b]. A new token pushes
        // the 49th entry out.
        val updated = (listOf(token) + recentItems.filter { it != token }).take(48)
        // apply() writes asynchronously. The in-memory list is updated on the next line, so the UI
        // does not wait for disk.
        preferences.edit().putString("recent_v2", updated.joinToString("|")).apply()
        recentItems = updated
    }

    // Закрывает предпросмотр стикера, когда окно теряет фокус.
    val windowInfo = LocalWindowInfo.current
    LaunchedEffect(windowInfo.isWindowFocused) {
        if (!windowInfo.isWindowFocused) stickerPreview = null
    }
    val activePackKey = selectedPackKey
    // A sticker key or a stale id matches no expression pack, so this falls back to the first
    // pack. That is why the tab highlight also requires selectedStickerPack to be null.
    val selectedPack = catalog.packs.firstOrNull { it.id == activePackKey } ?: catalog.packs.firstOrNull()
    val stickerCatalog = stickerCatalogState.value
    // Sticker pack keys carry the "sticker:" prefix so they share one preference key with
    // expression pack ids without colliding.
    val selectedStickerPack = stickerCatalog?.packs?.firstOrNull { "sticker:${it.id}" == activePackKey }
    // Unresolvable tokens are only hidden, not removed from recentItems. They stay stored until
    // pushed past the 48 cap. Sticker tokens resolve only once the catalog has loaded and only
    // while sending stickers is allowed.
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
        // The label and row are skipped entirely when no recent token resolves.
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
                // Keys must be unique in a lazy list. The list is deduplicated at load, and every
                // update removes the token before prepending it.
                items(visibleRecentItems, key = { it }) { token ->
                    val expression = catalog.item(token)
                    if (expression != null) {
                        ExpressionImage(
                            expression,
                            modifier = Modifier
                                .size(48.dp)
                                .clickable {
                                    insert(expression)
                                    val updated = (listOf(token) + recentItems.filter { it != token }).take(48)
                                    preferences.edit().putString("recent_v2", updated.joinToString("|")).apply()
                                    recentItems = updated
                                }
                                .padding(6.dp)
                        )
                    } else {
                        // A token the expression catalog cannot resolve is looked up as a sticker
                        // id. If that also fails, nothing is drawn for it.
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
            // Two 48dp tiles plus one 6dp gap make 102dp, so two packs show and the rest scroll.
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
                        // Every expression pack must hold at least one item, because first()
                        // throws on an empty list.
                        ExpressionImage(pack.items.first(), modifier = Modifier.fillMaxSize())
                    }
                }
            }
            // The separator appears only once the sticker catalog has loaded.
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
                        // A sticker pack with no items shows an empty, still selectable tile.
                        pack.items.firstOrNull()?.let { StickerImage(it, Modifier.fillMaxSize(), false) }
                    }
                }
            }
        }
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
                items(selectedStickerPack.items, key = { it.id }) { sticker ->
                    StickerImage(
                        sticker,
                        Modifier
                            .aspectRatio(1f)
                            .clickable { chooseSticker(sticker) }
                            .padding(4.dp),
                        false
                    )
                }
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(if (selectedPack != null && selectedPack.sticker) 80.dp else 48.dp),
                modifier = Modifier.fillMaxWidth().weight(1f)
            ) {
                // Item tokens must be unique within a pack because they key the grid.
                items(selectedPack?.items ?: emptyList(), key = { it.token }) { item ->
                    ExpressionImage(
                        item,
                        modifier = Modifier
                            .aspectRatio(1f)
                            .clickable {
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
    stickerPreview?.let { preview ->
        if (preview.accessible) {
            // The accessible variant is a dialog with explicit send and close buttons instead of
            // the hold-style popup.
            ShumAlertDialog(
                onDismissRequest = { stickerPreview = null },
                actions = {
                    ShumSettingsButton(
                        onClick = {
                            chooseSticker(preview.sticker)
                        }
                    ) { PlusGlyph(Modifier.size(18.dp), numberInk) }
                },
                dismissButton = {
                    ShumSettingsButton(onClick = { stickerPreview = null }, secondary = true) { CloseGlyph(Modifier.size(18.dp), numberInk) }
                },
                text = { StickerImage(preview.sticker, Modifier.size(240.dp), true) }
            )
        } else {
            // This popup neither takes focus nor closes on an outside tap. It closes only when a
            // sticker is chosen or the window loses focus.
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
