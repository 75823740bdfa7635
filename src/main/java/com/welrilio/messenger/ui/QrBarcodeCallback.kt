/*
 * Accepts only the first barcode: the shared accepted flag is set before the view pauses, so later
 * results are ignored until accepted is reset to false elsewhere.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.State
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import kotlin.jvm.internal.Ref

private class QrBarcodeCallback(
    private val accepted: Ref.BooleanRef,
    private val view: BarcodeView,
    private val callback: State<(String) -> Unit>
) : BarcodeCallback {
    override fun barcodeResult(result: BarcodeResult) {
        if (!accepted.element) {
            accepted.element = true
            view.pause()
            // The lambda is read from State at call time, so the latest one runs; text longer than
            // 513 characters is cut, shorter text passes unchanged.
            callback.value(result.text.take(513))
        }
    }

    override fun possibleResultPoints(points: MutableList<ResultPoint>) = Unit
}
