/*
 * Renders a lazy track list whose rows, while editing, can be dragged by a handle into a new
 * order. ReorderableMusicTracks holds the per-list state: the dragged key, the pointer start, the
 * drag delta, the row height, a working order, and the saving and error flags. It hands that state
 * to ReorderableTrackItem, which draws each row and its handle. hover rewrites the working order
 * as the dragged row's centre crosses other rows. persistReorder runs the save through
 * currentMove, which rebuilds the full order from the saved ids and calls onReorder. The working
 * order overrides ids only until that save finishes.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.ShumotekaEntry

import kotlinx.coroutines.CoroutineScope

/**
 * Draws one row; invoke gets an index into items, which is the displayed order (working order or
 * saved ids), not into tracks.
 */
private class ReorderableTrackItem(
    private val items: List<ShumotekaEntry>,
    private val listState: LazyListState,
    private val enabled: Boolean,
    private val row: @Composable (ShumotekaEntry, Modifier, (@Composable () -> Unit)?) -> Unit,
    private val dragged: MutableState<String?>,
    private val start: MutableFloatState,
    private val delta: MutableFloatState,
    private val latestKeys: State<List<String>>,
    private val scope: CoroutineScope,
    private val currentMove: State<suspend (String, String?) -> Unit>,
    private val order: MutableState<List<String>?>,
    private val listId: String,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<Boolean>,
    private val dragHeight: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Only the row whose key equals the dragged key is shifted and raised.
        val active = dragged.value == entry.key
        // The dragged row follows the pointer, measured from its current laid-out position.
        val offset = if (active) {
            // If the dragged row has scrolled out of the visible items, top falls back to start,
            // so the shift becomes just delta. Example: start 100, delta 30, row now laid out at
            // 60 gives a translation of 70, drawing its top at 130.
            val top = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == entry.key }?.offset ?: start.floatValue.toInt()
            start.floatValue + delta.floatValue - top
        } else {
            0f
        }
        // Outside editing no handle is built, and row receives null for its trailing slot.
        val trailing: @Composable (() -> Unit)? = if (enabled) {
            {
                val dragDescription = uiText(R.string.playlist_drag, "Перетащить кассету")
                val upDescription = uiText(R.string.playlist_move_up, "Выше")
                val downDescription = uiText(R.string.playlist_move_down, "Ниже")
                // Rebuilt only when one of the listed keys changes; saving and error are passed as
                // holders and are not keys.
                val semantics = remember(
                    dragDescription,
                    latestKeys,
                    entry,
                    upDescription,
                    scope,
                    currentMove,
                    order,
                    downDescription,
                ) {
                    TrackSemantics(
                        dragDescription,
                        entry,
                        upDescription,
                        downDescription,
                        latestKeys,
                        saving,
                        scope,
                        error,
                        currentMove,
                        order,
                    )
                }
                val gesture = remember(listState, entry, dragged, order, latestKeys, scope, currentMove) {
                    TrackPointerInputHandler(
                        saving,
                        listState,
                        entry,
                        dragged,
                        start,
                        dragHeight,
                        delta,
                        latestKeys,
                        order,
                        scope,
                        error,
                        currentMove,
                    )
                }
                // pointerInput restarts its block whenever listId, the entry key or saving.value
                // changes, so starting or ending a save cancels any gesture in progress on the
                // handle.
                Icon(
                    imageVector = ShumotekaIcons.drag,
                    contentDescription = dragDescription,
                    modifier = Modifier
                        .size(width = 40.dp, height = 48.dp)
                        .padding(8.dp)
                        .semantics(mergeDescendants = false, properties = semantics)
                        .pointerInput(listId, entry.key, saving.value, block = gesture),
                    tint = AppAppearance.tokens.secondary,
                )
            }
        } else {
            null
        }
        // zIndex 1 keeps the dragged row drawn above the rows it passes over; remember(offset)
        // makes a new layer block only when the offset changes.
        row(
            entry,
            Modifier
                .zIndex(if (active) 1f else 0f)
                .graphicsLayer(remember(offset) { dragOffsetLayer(offset) })
                .background(AppAppearance.tokens.background),
            trailing,
        )
    }
}

/**
 * A track list whose rows can be dragged by their handle (and moved by accessibility actions) when
 * editing. ids is the saved order; onReorder gets the moved key and the whole new order.
 */
@Composable
internal fun ReorderableMusicTracks(
    listId: String,
    ids: List<String>,
    tracks: List<ShumotekaEntry>,
    editing: Boolean,
    onReorder: suspend (String, List<String>) -> Unit,
    modifier: Modifier = Modifier,
    contentTag: String,
    emptyText: String,
    row: @Composable (ShumotekaEntry, Modifier, (@Composable () -> Unit)?) -> Unit,
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Keyed on listId, so switching to another list drops the drag, the working order and the
    // saving and error flags; listState and scope are not keyed and carry over.
    val dragged = remember(listId) { mutableStateOf<String?>(null) }
    val start = remember(listId) { mutableFloatStateOf(0f) }
    val delta = remember(listId) { mutableFloatStateOf(0f) }
    val dragHeight = remember(listId) { mutableIntStateOf(0) }
    val order = remember(listId) { mutableStateOf<List<String>?>(null) }
    val saving = remember(listId) { mutableStateOf(false) }
    val error = remember(listId) { mutableStateOf(false) }
    // Lambdas remembered earlier read latestKeys, so they always see the ids from the latest
    // composition.
    val latestKeys = rememberUpdatedState(ids)
    // Removes key, then reinserts it before `before`; a null or missing `before` (indexOf gives
    // -1) puts it last. Example: ids [a,b,c,d], move(d, b) gives [a,b,c] then inserts at 1, giving
    // [a,d,b,c]; move(a, a) appends, giving [b,c,d,a].
    val currentMove = rememberUpdatedState<suspend (String, String?) -> Unit> { key, before ->
        val next = latestKeys.value.filter { it != key }.toMutableList()
        next.add(before?.let(next::indexOf)?.takeIf { it >= 0 } ?: next.size, key)
        onReorder(key, next)
    }
    // With duplicate keys the last track wins; ids with no matching track are dropped by
    // mapNotNull, and tracks missing from the order are never shown.
    val byKey = tracks.associateBy { it.key }
    val items = (readOrder(order) ?: ids).mapNotNull(byKey::get)
    // An empty result shows emptyText under the same test tag instead of the list.
    if (items.isEmpty()) {
        Box(modifier.testTag(contentTag)) { Text(emptyText, Modifier.padding(20.dp), color = AppAppearance.tokens.secondary) }
        return
    }
    val trackItem = ReorderableTrackItem(items, listState, editing, row, dragged, start, delta, latestKeys, scope, currentMove, order, listId, saving, error, dragHeight)
    LazyColumn(modifier.testTag(contentTag), state = listState) {
        // Keys keep item identity across reorders and make visibleItemsInfo keys equal entry.key,
        // which the offset lookup and hover compare against.
        items(items.size, key = { items[it].key }) { index -> trackItem(this, index) }
    }
}

/**
 * Plain read and write wrappers over the state holders, with no logic of their own.
 */
internal fun readDragged(state: MutableState<String?>): String? = state.value
internal fun writeDragged(state: MutableState<String?>, value: String?) { state.value = value }
internal fun readOrder(state: MutableState<List<String>?>): List<String>? = state.value
internal fun writeOrder(state: MutableState<List<String>?>, value: List<String>?) { state.value = value }
internal fun readLatestKeys(state: State<List<String>>): List<String> = state.value
internal fun readSaving(state: MutableState<Boolean>): Boolean = state.value
internal fun writeStart(state: MutableFloatState, value: Float) { state.floatValue = value }
internal fun writeDragHeight(state: MutableIntState, value: Int) { state.intValue = value }
internal fun readDelta(state: MutableFloatState): Float = state.floatValue
internal fun writeDelta(state: MutableFloatState, value: Float) { state.floatValue = value }
/**
 * The returned layer block only shifts the row vertically, by offset pixels.
 */
internal fun dragOffsetLayer(offset: Float): GraphicsLayerScope.() -> Unit = { translationY = offset }

/**
 * Moves the dragged key in the working order to the visible row under the dragged row's centre.
 */
internal fun hover(
    listState: LazyListState,
    dragged: MutableState<String?>,
    start: MutableFloatState,
    delta: MutableFloatState,
    dragHeight: MutableIntState,
    order: MutableState<List<String>?>,
    latestKeys: State<List<String>>,
) {
    // With no row being dragged there is nothing to move.
    val key = readDragged(dragged) ?: return
    val current = readOrder(order) ?: readLatestKeys(latestKeys)
    // start plus delta is the dragged row's top; adding half its height gives the centre. Example:
    // start 100, delta 30, height 48 gives 154.
    val centre = start.floatValue + readDelta(delta) + dragHeight.intValue / 2f
    // Ranges are half-open, so a centre exactly on a boundary belongs to the lower row; a centre
    // over no visible row changes nothing.
    val target = listState.layoutInfo.visibleItemsInfo.firstOrNull { centre >= it.offset && centre < it.offset + it.size } ?: return
    val to = current.indexOf(target.key as? String ?: return)
    // Non-string keys return above; a target not in the order, or the dragged row itself, leaves
    // the order unchanged.
    if (to < 0 || target.key == key) return
    // Reinserts at the target's old index. Example: [a,b,c,d] with a over c gives [b,c,d] and then
    // [b,c,a,d]; d over b gives [a,b,c] and then [a,d,b,c].
    writeOrder(order, current.filter { it != key }.toMutableList().apply { add(to, key) })
}

/**
 * Saves one move: key goes before afterKey (null puts it last). While saving, no other move
 * starts; a failure sets error. The working order is dropped once the save ends.
 */
internal fun persistReorder(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    error: MutableState<Boolean>,
    currentMove: State<suspend (String, String?) -> Unit>,
    order: MutableState<List<String>?>,
    key: String,
    afterKey: String?,
) {
    // Set before launching, so the flag is already true when this call returns rather than only
    // once the coroutine runs.
    saving.value = true
    // Each new save clears the error left by the previous one.
    error.value = false
    scope.launch {
        try {
            currentMove.value(key, afterKey)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = true
        } finally {
            saving.value = false
            // Dropping the working order makes the list fall back to ids, so rows return to the
            // saved order unless onReorder has updated ids.
            writeOrder(order, null)
        }
    }
}
