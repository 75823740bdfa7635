/*
 * Cleanup for a visible video call: it detaches the lifecycle observer, lets the screen turn off
 * again, and tells AudioCalls that the video registered under token is no longer visible.
 */
package com.welrilio.messenger.calls

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class VisibleVideoCallDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: View,
    private val calls: AudioCalls,
    private val token: Any,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        view.keepScreenOn = false
        calls.videoVisible(token, false)
    }
}
