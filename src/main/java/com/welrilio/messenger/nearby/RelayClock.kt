package com.welrilio.messenger.nearby

data class RelayClock(
    val wall: Long,
    val elapsed: Long,
    val boot: Long,
) {
    init {
        require(wall > 0L && elapsed >= 0L && boot >= 0L)
    }

    // Keeps wall time from going backwards within one boot; resume is set when the
    // previous reading can be continued from.
    fun after(previous: RelayClock?): Advance {
        if (previous == null) return Advance(this, resume = false)
        // A smaller elapsed under the same boot value is treated as a different boot, so wall time
        // cannot be extended from it.
        val sameBoot = boot == previous.boot && elapsed >= previous.elapsed
        val monotonic =
            if (sameBoot) Math.addExact(previous.wall, elapsed - previous.elapsed) else previous.wall
        return Advance(
            copy(wall = maxOf(wall, monotonic)),
            sameBoot || (boot > previous.boot && wall >= previous.wall),
        )
    }

    data class Advance(
        val now: RelayClock,
        val resume: Boolean,
    )
}
