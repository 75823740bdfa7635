package com.welrilio.messenger.calls

/** Call overlay control that ends the call. */
internal class CallOverlayEndRef(private val receiver: AudioCalls) : () -> Unit {
    /**
     * Each press calls end on the AudioCalls instance passed in.
     */
    override fun invoke() = receiver.end()
}
