/*
 * Builds the accessibility semantics of an entry's drag handle: a content description plus move up
 * and move down custom actions. The entry's position is read from the latest keys each time the
 * semantics are built, and both actions are left out while saving reads true.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import com.welrilio.messenger.media.ShumotekaEntry
import kotlinx.coroutines.CoroutineScope

internal class TrackSemantics(
    private val handleLabel: String,
    private val entry: ShumotekaEntry,
    private val up: String,
    private val down: String,
    private val latestKeys: State<List<String>>,
    private val saving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val error: MutableState<Boolean>,
    private val currentMove: State<suspend (String, String?) -> Unit>,
    private val order: MutableState<List<String>?>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = handleLabel
        val actions = mutableListOf<CustomAccessibilityAction>()
        // From is -1 when the key is absent, which rules out both actions.
        val from = readLatestKeys(latestKeys).indexOf(entry.key)
        // Up needs a key above it: with [a, b, c], a gets only down, b gets both, and c gets only
        // up.
        if (!readSaving(saving) && from > 0) {
            actions += CustomAccessibilityAction(
                up,
                MoveUpHandler(
                    entry = entry,
                    index = from,
                    latestKeys = latestKeys,
                    scope = scope,
                    saving = saving,
                    error = error,
                    currentMove = currentMove,
                    order = order,
                ),
            )
        }
        // Down needs a key below it, so the last index is excluded.
        if (!readSaving(saving) && from >= 0 && from < readLatestKeys(latestKeys).lastIndex) {
            actions += CustomAccessibilityAction(
                down,
                MoveDownHandler(
                    entry = entry,
                    index = from,
                    latestKeys = latestKeys,
                    scope = scope,
                    saving = saving,
                    error = error,
                    currentMove = currentMove,
                    order = order,
                ),
            )
        }
        // The list is assigned even when it is empty, so no action is offered for a position where
        // it cannot apply.
        semantics.customActions = actions
    }
}
