/*
 * Saves a trimmed profile name through the given callback and writes the outcome into the shared
 * Compose states.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

import java.util.concurrent.CancellationException

internal suspend fun saveProfileName(
    onSaveName: suspend (String) -> Unit,
    trimmed: String,
    savedState: MutableState<Boolean>,
    editingNameState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>
) {
    try {
        // On success the saved flag is set and the editor closes; on failure it stays open with an
        // error.
        onSaveName(trimmed)
        savedState.value = true
        editingNameState.value = false
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        throw error
    } catch (error: Exception) {
        // Uses a localized default when the exception has no message.
        errorState.value = error.message
            ?: uiText(
                R.string.copy_b800dc0741a6,
                "Не удалось сохранить имя. Попробуй ещё раз."
            )
    } finally {
        // Saving is cleared on success, failure and cancellation.
        savingState.value = false
    }
}
