package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.IntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.withFrameNanos

/**
 * Content padding targets before and after the conversation, used to center a target item.
 * [userDragStarted] drops the trailing padding, and [retireWhenIdle] later removes the leading
 * one once the list is idle, re-anchoring the first item in unpadded coordinates.
 */
class ChatTargetPadding(
    before: Int = 0,
    after: Int = 0,
) {
    private val beforeState = mutableIntStateOf(before)

    var before: Int
        get() = beforeState.intValue
        private set(value) {
            beforeState.intValue = value
        }
    private val afterState = mutableIntStateOf(after)

    var after: Int
        get() = afterState.intValue
        private set(value) {
            afterState.intValue = value
        }

    /** Only the leading padding remains; the trailing one was dropped. */
    val retiring: Boolean get() = before > 0 && after == 0

    /**
     * Negative padding becomes 0, and both sides match so the target can sit centered: center(-8)
     * gives 0 and 0.
     */
    fun center(padding: Int) {
        before = padding.coerceAtLeast(0)
        after = before
    }

    /** Drops both padding targets. */
    fun clear() {
        before = 0
        after = 0
    }

    /**
     * If leading padding is left, this makes retiring true.
     */
    fun userDragStarted() {
        after = 0
    }

    /** Whether the list's laid-out content padding equals the targets. */
    fun isApplied(state: LazyListState): Boolean =
        state.layoutInfo.beforeContentPadding == before &&
            state.layoutInfo.afterContentPadding == after

    /**
     * Once only the leading padding is left, applied and the list is idle, removes it and
     * re-anchors the first item so the content doesn't jump. Returns whether it was removed.
     */
    suspend fun retireWhenIdle(
        state: LazyListState,
        dragging: () -> Boolean,
    ): Boolean {
        if (!canRetire(dragging, state)) return false
        // Checks again after one frame.
        withFrameNanos {}
        // A drag or scroll that starts during that frame, or padding not yet laid out, aborts
        // here.
        if (!canRetire(dragging, state)) return false
        // These are read before clear(), which changes the padding the next layout uses.
        val index = state.firstVisibleItemIndex
        val scrollOffset =
            unpaddedChatOffset(
                state.firstVisibleItemScrollOffset,
                state.layoutInfo.beforeContentPadding,
            )
        clear()
        // Together with clear(), the next layout drops the padding and places the first item at
        // its unpadded offset.
        state.requestScrollToItem(index, scrollOffset)
        return true
    }

    private fun canRetire(
        dragging: () -> Boolean,
        state: LazyListState,
    ): Boolean = retiring && !dragging() && !state.isScrollInProgress && isApplied(state)

    companion object {
        // Saved as [before, after]. Restore also takes a single Int or IntState and uses it for
        // both sides. Missing or non-Int entries become 0 and negatives clamp to 0.
        val Saver =
            Saver<ChatTargetPadding, Any>(
                save = { listOf(it.before, it.after) },
                restore = { saved ->
                    val single =
                        when (saved) {
                            is Int -> saved
                            is IntState -> saved.intValue
                            else -> null
                        }
                    if (single != null) {
                        ChatTargetPadding(single.coerceAtLeast(0), single.coerceAtLeast(0))
                    } else {
                        val list = saved as? List<*>
                        ChatTargetPadding(
                            (list?.getOrNull(0) as? Int ?: 0).coerceAtLeast(0),
                            (list?.getOrNull(1) as? Int ?: 0).coerceAtLeast(0),
                        )
                    }
                },
            )
    }
}
