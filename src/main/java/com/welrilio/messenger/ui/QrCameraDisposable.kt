/*
 * Ends a QR camera effect: the lifecycle observer is removed first so it receives no further
 * events during teardown, then decoding stops and the preview pauses.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.journeyapps.barcodescanner.BarcodeView

private class QrCameraDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: BarcodeView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        view.stopDecoding()
        view.pause()
    }
}
