/*
 * Wraps sessions.accept() as a no-argument callback object.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.touch.TouchSessions

private class AcceptCallAction(private val sessions: TouchSessions) : () -> Unit {
  override fun invoke() = sessions.accept()
}
