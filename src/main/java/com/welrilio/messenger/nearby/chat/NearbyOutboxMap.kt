package com.welrilio.messenger.nearby.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Turns every outbox change into a plain refresh signal.
internal fun Flow<Long>.nearbyOutboxRefresh(): Flow<Unit> = flow {
    // Collects upstream in the builder's own coroutine, so downstream backpressure suspends
    // upstream.
    collect(NearbyOutboxCollector(this))
}
