/*
 * Pairs a playback identifier with the gesture kind to play.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.gestures.GestureKind

data class GesturePlayback(val id: String, val kind: GestureKind)
