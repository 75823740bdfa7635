/*
 * Rations connection attempts within WINDOW of started: at most three, one at a time, each lasting
 * ATTEMPT. A pause must pass between attempts. begin opens an attempt, current reports whether it
 * is still live, finish closes it and returns the next pause if another attempt still fits, and
 * stop ends everything.
 */
package com.welrilio.messenger.nearby.relay

class StrangerEncounterPolicy(private val started: Long) {
    data class Attempt(val until: Long)

    private var count = 0
    private var active: Long? = null
    private var earliest = started
    private var recoveryRetryUsed = false
    private var stopped = false

    @Synchronized
    fun remaining(now: Long): Long =
        if (stopped || now < started) 0L else (WINDOW - (now - started)).coerceAtLeast(0)

    @Synchronized
    fun begin(now: Long, allowed: Boolean): Attempt? {
        // An attempt needs a full ATTEMPT left in the window, no open attempt, fewer than three
        // used, and the pause already over.
        if (!allowed || remaining(now) < ATTEMPT || active != null || count >= 3 || now < earliest) {
            return null
        }
        count += 1
        return Attempt(now + ATTEMPT).also { active = it.until }
    }

    @Synchronized
    fun current(now: Long): Boolean = remaining(now) > 0 && active?.let { now < it } == true

    @Synchronized
    fun finish(now: Long, recoveredWithoutMeeting: Boolean = false): Long? {
        active ?: return null
        active = null
        // The short recovery pause is granted only once; any later recovery falls back to PAUSE.
        val pause = if (recoveredWithoutMeeting && !recoveryRetryUsed) {
            recoveryRetryUsed = true
            RECOVERY_PAUSE
        } else {
            PAUSE
        }
        earliest = now + pause
        // With started 0 and now 400_000, remaining is 200_000. A normal pause needs 210_000 and
        // yields null, while a first recovery pause needs 155_000 and returns 5_000.
        return pause.takeIf { count < 3 && remaining(now) >= ATTEMPT + pause }
    }

    @Synchronized fun stop() { stopped = true; active = null }

    companion object {
        const val WINDOW = 600_000L
        const val ATTEMPT = 150_000L
        const val PAUSE = 60_000L
        const val RECOVERY_PAUSE = 5_000L
    }
}
