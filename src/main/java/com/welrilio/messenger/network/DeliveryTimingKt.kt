package com.welrilio.messenger.network

/** Times [action] under [phase] without changing its result or failure behavior. */
inline fun <T> deliveryTimed(phase: String, action: () -> T): T {
    val started = DeliveryTiming.begin()
    // The local trace uses its own clock, so history is recorded even when logging is off.
    val local = if (DeliveryTiming.capturesLocally(phase)) System.nanoTime() else null
    return try {
        action()
    } finally {
        // This runs on failure too, so thrown actions are still timed.
        DeliveryTiming.end(phase, started)
        if (local != null) {
            // Integer division truncates, so 1_999_999 ns is recorded as 1 ms.
            DeliveryTiming.history(phase, (System.nanoTime() - local) / 1_000_000L)
        }
    }
}
