/*
 * Relays preview state to whichever lambda previewCallback holds: true on start, false on stop or
 * camera close. A camera error only sets failed to true, sends no preview update, and is never
 * reset here.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.journeyapps.barcodescanner.CameraPreview

private class QrCameraStateListener(
    private val previewCallback: State<(Boolean) -> Unit>,
    private val failed: MutableState<Boolean>
) : CameraPreview.StateListener {
    override fun previewSized() = Unit
    override fun previewStarted() = previewCallback.value(true)
    override fun previewStopped() = previewCallback.value(false)
    override fun cameraClosed() = previewCallback.value(false)
    override fun cameraError(error: Exception) { failed.value = true }
}
