package com.welrilio.messenger.ui


/**
 * It is stateless, so one shared instance serves every caller, and the frame time is ignored.
 */
internal object NoOpFrameCallback : Function1<Long, Unit> {
    override fun invoke(frameTimeNanos: Long) {
        // Only used to wait for the next frame.
    }
}
