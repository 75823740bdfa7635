/*
 * Sends the place draft through the caller's onSend and calls onDismiss on success. On failure it
 * sets a retry message and leaves the draft state as it was. busy is cleared on every exit,
 * including cancellation.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.util.concurrent.CancellationException

internal suspend fun sendPlaceDraft(
    onSend: suspend (Double, Double, Int, String) -> Boolean,
    onDismiss: () -> Unit,
    lat: MutableState<Double?>,
    lon: MutableState<Double?>,
    radius: MutableIntState,
    text: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // A null latitude or longitude, or onSend returning false, throws and lands in the error
        // branch; the text is trimmed before it is sent.
        check(onSend(requireNotNull(readLat(lat)), requireNotNull(readLon(lon)), readRadius(radius), readText(text).trim()))
        onDismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        setError(error, uiText(R.string.copy_a8f91741af00, "Не удалось отправить. Текст и место сохранены — попробуй ещё раз."))
    } finally {
        setBusy(busy, false)
    }
}

private fun readLat(state: MutableState<Double?>): Double? = state.value
private fun readLon(state: MutableState<Double?>): Double? = state.value
private fun readRadius(state: MutableIntState): Int = state.intValue
private fun readText(state: MutableState<String>): String = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
