package com.welrilio.messenger.nearby.chat

import com.welrilio.messenger.nearby.relay.SealedEncounterService
import kotlinx.coroutines.flow.first

/**
 * Suspends until lastRequest emits a value accepted by matchesRequest().
 */
internal suspend fun NearbySealedUi.Start.firstLastRequest(): String = SealedEncounterService.lastRequest.first(matchesRequest())
