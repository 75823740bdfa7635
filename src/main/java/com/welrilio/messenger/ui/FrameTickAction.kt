/*
 * Frame-time callback whose body does nothing.
 */
package com.welrilio.messenger.ui

internal object FrameTickAction : (Long) -> Unit {
    /**
     * frameNanos is received but never read.
     */
    override fun invoke(frameNanos: Long) {
    }
}
