/*
 * Tracks the time of the last discovery progress against a clock that never goes down. `take`
 * grants a single extra refresh when progress has stalled. `beginPhase` and `freshCandidate` both
 * reset the progress time.
 */
package com.welrilio.messenger.nearby.reticulum

/** Grants at most one extra refresh after a long silence without progress. */
class DiscoverySilenceRecovery {
    private var last = 0L
    private var lastProgress = 0L
    private var used = false

    fun beginPhase(nowMs: Long) {
        advance(nowMs)
        lastProgress = nowMs
    }

    fun freshCandidate(nowMs: Long) {
        advance(nowMs)
        lastProgress = nowMs
    }

    fun take(nowMs: Long, deadlineMs: Long, priorRefreshes: Int): Boolean {
        advance(nowMs)
        require(priorRefreshes >= 0)
        // Grants only if a refresh already happened, at least 5,000 ms remain before the deadline,
        // and 15,000 ms have passed without progress. For example, with progress at 0, a deadline
        // of 30,000 and `nowMs` of 16,000, it returns true, and every later call returns false.
        if (used || priorRefreshes == 0 || nowMs >= deadlineMs || deadlineMs - nowMs < PROOF_BUDGET_MS ||
            nowMs - lastProgress < SILENCE_MS) return false
        used = true
        return true
    }

    private fun advance(nowMs: Long) {
        require(nowMs >= 0 && nowMs >= last)
        last = nowMs
    }

    private companion object {
        const val SILENCE_MS = 15_000L
        const val PROOF_BUDGET_MS = 5_000L
    }
}
