/*
 * Builds a click action that matches a selection by key against the library's current entries. A
 * match is stored in the shared removal state, and no match launches an add through the shared
 * error-reporting operation.
 */
package com.welrilio.messenger.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry

import kotlinx.coroutines.CoroutineScope

// Offers removal when the selection is already in the library, otherwise adds it.
private class SelectionLookupAction(
    private val library: Shumoteka,
    private val selection: MusicSelection,
    private val removeCandidate: MutableState<ShumotekaEntry?>,
    private val scope: CoroutineScope,
    private val operationError: MutableState<String?>,
    private val context: Context,
    private val owner: String,
) : () -> Unit {
    override fun invoke() {
        // The entries value is read once, and if several entries share the key, the first one
        // wins.
        val existing = library.entries.value.find { it.key == selection.key }
        if (existing != null) {
            // Nothing is removed here; the match is only stored as the candidate.
            removeCandidate.value = existing
        } else {
            operation(scope, operationError, context, owner) { addMissingSelection(library, selection) }
        }
    }
}
