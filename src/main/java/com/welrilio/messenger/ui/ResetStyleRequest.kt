/*
 * Abandons the pending style request and dismisses the editor, mirroring the editor disposer but
 * also calling the dismiss action.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.Job

internal fun resetStyleRequest(
    generation: MutableLongState,
    request: MutableState<Job?>,
    dismiss: State<() -> Unit>
) {
    // Bumping the generation first makes any result still in flight fail its ticket check.
    generation.longValue += 1
    request.value?.cancel()
    dismiss.value()
}
