package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableLongState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.welrilio.messenger.calls.CallUi

/**
 * Suspends until the lifecycle is destroyed; each resume recounts from connectedAt.
 */
private suspend fun observeCallSeconds(
  currentCall: CallUi,
  lifecycle: Lifecycle,
  seconds: MutableLongState,
) {
  // An unconnected call returns at once, leaving seconds unchanged.
  val connectedAt = currentCall.connectedAt ?: return
  // Count the elapsed call time only while the screen is resumed.
  lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { tickSeconds(connectedAt, seconds) }
}
