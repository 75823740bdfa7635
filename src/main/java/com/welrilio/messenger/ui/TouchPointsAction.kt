/*
 * A two-argument callback object that passes the contact points and the inside flag unchanged to
 * sessions.points.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.touch.ContactPoint
import com.welrilio.messenger.touch.TouchSessions

private class TouchPointsAction(private val sessions: TouchSessions) :
  (List<ContactPoint>, Boolean) -> Unit {
  override fun invoke(points: List<ContactPoint>, inside: Boolean) = sessions.points(points, inside)
}
