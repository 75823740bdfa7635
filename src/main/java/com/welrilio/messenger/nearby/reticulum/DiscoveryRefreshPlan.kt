/*
 * Works out up front the elapsed times at which a discovery refresh is due. `take` then reports
 * each due time at most once, as the caller passes in elapsed times that never go down.
 */
package com.welrilio.messenger.nearby.reticulum

/** Decides when discovery refreshes are due within a discovery window of 1 to 60 seconds. */
internal class DiscoveryRefreshPlan(
    private val duration: Long,
    continuing: Boolean = false,
) {
    init {
        require(duration in 1_000..60_000)
    }

    private val times = buildList {
        // A continuing window gets an early refresh at half the duration, capped at 4,000 ms. For
        // example, a duration of 5,000 gives 2,500.
        if (continuing) add(minOf(4_000L, duration / 2))
        listOf(10_000L, 20_000L, 30_000L, 40_000L, 50_000L)
            .filterTo(this) { it < duration }
    }
    private var next = 0
    private var last = -1L

    fun take(elapsedMs: Long): Boolean {
        require(elapsedMs >= 0 && elapsedMs >= last)
        last = elapsedMs
        if (elapsedMs >= duration || next == times.size || elapsedMs < times[next]) return false
        // Skips every slot already passed, so several missed slots yield a single true. With a
        // duration of 25,000 and continuing set, the times are 4,000, 10,000 and 20,000, so
        // `take(21_000)` returns true once and later calls return false.
        do { next++ } while (next < times.size && times[next] <= elapsedMs)
        return true
    }
}
