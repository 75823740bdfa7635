/*
 * Wraps the encounter's cancel check in a callback for local work.
 */
package com.welrilio.messenger.nearby.relay

import kotlinx.coroutines.Job

internal fun resultCallback(
    encounter: SealedEncounter,
    job: Job,
    started: Long
): () -> Unit = { encounter.current(job, started) }
