package com.welrilio.messenger.calls

import android.widget.Toast
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Start or stop recording on the given session. */
suspend fun runToggleRecording(stopping: Boolean, session: WebRtcAudio, calls: AudioCalls) {
    try {
        if (stopping) session.stopRecording() else session.startRecording { ui ->
            calls.recordingState.value = ui
            // Toast the notice only once recording has fully stopped and finished saving.
            if (!ui.active && !ui.saving && ui.notice != null) calls.scope.launch { Toast.makeText(calls.context, ui.notice, Toast.LENGTH_LONG).show() }
        }
    } catch (e: CancellationException) {
        // Rethrow cancellation so it isn't shown as a failed recording start.
        throw e
    } catch (_: Exception) {
        // On a failed start, show a notice and leave the call running.
        if (!stopping) calls.recordingState.value = RecordingUi(
            notice = uiText(R.string.copy_eb9e557bf178, "Не удалось начать запись. Разговор продолжается"),
        )
    }
}
