package com.welrilio.messenger.calls

/** Call overlay control that switches to the next audio route. */
internal class CallOverlayCycleAudioRouteRef(private val receiver: AudioCalls) : () -> Unit {
    /**
     * Each press calls cycleAudioRoute on the AudioCalls instance passed in.
     */
    override fun invoke() = receiver.cycleAudioRoute()
}
