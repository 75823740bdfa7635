/*
 * Accessibility action that moves an entry one place up by persisting it before the key just above
 * it, then reports the action as handled.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welrilio.messenger.media.ShumotekaEntry
import kotlinx.coroutines.CoroutineScope

internal class MoveUpHandler(
    private val entry: ShumotekaEntry,
    private val index: Int,
    private val latestKeys: State<List<String>>,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<Boolean>,
    private val currentMove: State<suspend (String, String?) -> Unit>,
    private val order: MutableState<List<String>?>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val orderedKeys = readLatestKeys(latestKeys)
        // Index must be at least 1, which TrackSemantics checks; with keys [a, b, c] and c at
        // index 2, afterKey is b.
        persistReorder(
            scope = scope,
            saving = saving,
            error = error,
            currentMove = currentMove,
            order = order,
            key = entry.key,
            afterKey = orderedKeys[index - 1],
        )
        return true
    }
}
