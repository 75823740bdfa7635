/*
 * Plain value for one haptic step: a start point, duration and amplitude.
 */
package com.welrilio.messenger.gestures

data class GestureHaptic(val at: Int, val duration: Long, val amplitude: Int)
