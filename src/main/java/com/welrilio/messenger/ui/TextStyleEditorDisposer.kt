/*
 * Cleanup that runs when the editor leaves composition: it closes the watch, bumps the generation
 * so that pending results are ignored, and cancels the running request.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

private class TextStyleEditorDisposer(
    private val watch: AutoCloseable,
    private val generation: MutableLongState,
    private val request: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        watch.close()
        generation.longValue += 1
        request.value?.cancel()
    }
}
