package com.welrilio.messenger.notifications

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PushRegistrationCoordinator(
    private val scope: CoroutineScope,
) {
    private class Flight(
        val key: PushRegistrationKey,
        val result: Deferred<Boolean>,
    )

    private val guard = Mutex()
    private var active: Flight? = null

    suspend fun register(
        key: PushRegistrationKey,
        block: suspend () -> Boolean,
    ): Boolean {
        val flight = guard.withLock {
            val previous = active?.takeIf { !it.result.isCompleted }
            if (previous != null && previous.key == key) {
                previous
            } else {
                Flight(
                    key = key,
                    result = scope.async(start = CoroutineStart.LAZY) {
                        // A registration for another key waits for the running one to finish first.
                        previous?.result?.join()
                        block()
                    },
                ).also { active = it }
            }
        }
        flight.result.start()
        val registered = try {
            flight.result.await()
        } catch (error: Throwable) {
            if (!flight.result.isCompleted) throw error
            guard.withLock {
                if (active === flight) active = null
            }
            throw error
        }
        if (flight.result.isCompleted) {
            guard.withLock {
                if (active === flight) active = null
            }
        }
        return registered
    }
}
