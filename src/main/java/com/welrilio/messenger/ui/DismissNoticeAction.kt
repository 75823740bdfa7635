/*
 * A callback object whose invocation calls dismissNotice() on the given sessions.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.touch.TouchSessions

private class DismissNoticeAction(private val sessions: TouchSessions) : () -> Unit {
  override fun invoke() = sessions.dismissNotice()
}
