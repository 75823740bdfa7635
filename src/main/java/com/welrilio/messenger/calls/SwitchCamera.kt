package com.welrilio.messenger.calls

/** Flip the local camera and write the new camera back to the current call state. */
suspend fun runSwitchCamera(session: WebRtcAudio, calls: AudioCalls, current: CallUi) {
    try {
        val cameraId = session.video.switchCamera()
        // Write only while the state still belongs to this call and session, so a late switch
        // can't overwrite a newer call.
        if (calls._state.value?.id == current.id && calls.media === session) calls._state.value = calls._state.value?.copy(
            videoNotice = cameraId,
        )
    } finally {
        // Clears the switching flag even when the switch throws.
        if (calls._state.value?.id == current.id && calls.media === session) calls._state.value = calls._state.value?.copy(
            switchingCamera = false,
        )
    }
}
