/*
 * A callback object whose invocation calls mute() on the given AudioCalls.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.calls.AudioCalls

private class MuteCallsAction(private val calls: AudioCalls) : () -> Unit {
  override fun invoke() = calls.mute()
}
