package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult

import com.welrilio.messenger.calls.AudioCalls
import com.welrilio.messenger.calls.CallUi

/** Expand a call that is still live when the composition leaves. */
class ExpandCallDisposer(private val calls: AudioCalls) : DisposableEffectResult {
  override fun dispose() {
    // Reads the state at disposal time; a null or non-live call is not expanded.
    val call: CallUi? = calls.state.value
    if (call != null && call.live) calls.expand()
  }
}
