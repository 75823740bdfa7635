package com.welrilio.messenger.ui

/** True once the drag has gone left past [threshold] and is mostly horizontal. */
fun recordingCancelArmed(dx: Float, dy: Float, threshold: Float): Boolean =
    dx <= -threshold && kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.4f
