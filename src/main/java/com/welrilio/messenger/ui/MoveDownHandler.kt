/*
 * Accessibility action that moves an entry one place down by persisting it before the key two
 * places below it, then reports the action as handled.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welrilio.messenger.media.ShumotekaEntry
import kotlinx.coroutines.CoroutineScope

internal class MoveDownHandler(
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
        // Example: with keys [a, b, c, d], b at index 1 gives afterKey d, and c at index 2 gives
        // null because no key would follow it.
        persistReorder(
            scope = scope,
            saving = saving,
            error = error,
            currentMove = currentMove,
            order = order,
            key = entry.key,
            // After moving down one step, the entry sits before the key two places below it.
            afterKey = orderedKeys.getOrNull(index + 2),
        )
        // True tells the accessibility framework that the action was handled.
        return true
    }
}
