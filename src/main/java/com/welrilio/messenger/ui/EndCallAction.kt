/*
 * A callback object whose invocation calls end() on the given AudioCalls.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.calls.AudioCalls

private class EndCallAction(private val calls: AudioCalls) : () -> Unit {
  override fun invoke() = calls.end()
}
