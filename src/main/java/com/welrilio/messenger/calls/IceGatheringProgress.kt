package com.welrilio.messenger.calls

/**
 * Remembers whether ICE gathering reported completion with no candidate arriving after it.
 */
internal class IceGatheringProgress {
    @Volatile
    private var completedAfterCandidate = false

    fun gathering(complete: Boolean) {
        completedAfterCandidate = complete
    }

    fun candidate() {
        completedAfterCandidate = false
    }

    /**
     * Both must hold: the native flag, and a gathering(true) call with no later candidate().
     */
    fun complete(nativeComplete: Boolean): Boolean =
        nativeComplete && completedAfterCandidate
}
