/*
 * Passes a WebView JavaScript result into a waiting coroutine by resuming its continuation with
 * the value.
 */
package com.welrilio.messenger.ui

import android.webkit.ValueCallback

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class JsResultCallback(
    private val continuation: CancellableContinuation<String>,
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // Skips continuations that are cancelled or already resumed.
        if (continuation.isActive) {
            // A null value becomes the text "null", so the continuation always receives a string.
            continuation.resume(value ?: "null")
        }
    }
}
