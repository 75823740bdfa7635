/*
 * Removes a library entry by its key and turns any failure other than cancellation into a true
 * error flag.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry

import java.util.concurrent.CancellationException

internal suspend fun removeShumotekaEntry(
    library: Shumoteka,
    entry: ShumotekaEntry,
    actionError: MutableState<Boolean>,
) {
    try {
        library.remove(entry.key)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates and is not reported as an action
        // error.
        throw e
    } catch (_: Exception) {
        setActionError(actionError, true)
    }
}

internal fun setActionError(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
