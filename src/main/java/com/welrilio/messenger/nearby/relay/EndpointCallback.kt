/*
 * Wraps the encounter's cancel check in a callback for the radio exchange.
 */
package com.welrilio.messenger.nearby.relay

import kotlinx.coroutines.Job

internal fun endpointCallback(
    encounter: SealedEncounter,
    job: Job,
    started: Long
): () -> Unit = { encounter.current(job, started) }
