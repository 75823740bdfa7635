/*
 * A click action that toggles a track's library membership. An existing entry is staged for
 * confirmed removal; otherwise the track is added in a coroutine.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ToggleShumoteka(
    private val library: Shumoteka,
    private val scope: CoroutineScope,
    private val track: MusicSelection,
    private val removeCandidate: MutableState<ShumotekaEntry?>,
    private val actionError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Matches by key against the current entries snapshot, and the first match wins.
        val existing = library.entries.value.firstOrNull { entry -> entry.key == track.key }
        if (existing != null) {
            // Nothing is removed here; the entry is only placed in removeCandidate.
            setRemoveCandidate(removeCandidate, existing)
        } else {
            // Clears any earlier error before the new add starts.
            setActionError(actionError, false)
            scope.launch {
                try {
                    library.add(track)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    setActionError(actionError, true)
                }
            }
        }
    }
}
