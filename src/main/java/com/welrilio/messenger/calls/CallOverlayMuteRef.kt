package com.welrilio.messenger.calls

/** Call overlay control that toggles the microphone. */
internal class CallOverlayMuteRef(private val receiver: AudioCalls) : () -> Unit {
    /**
     * Each press calls mute on the AudioCalls instance passed in.
     */
    override fun invoke() = receiver.mute()
}
