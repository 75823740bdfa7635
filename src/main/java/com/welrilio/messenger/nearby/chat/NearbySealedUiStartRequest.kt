package com.welrilio.messenger.nearby.chat

import com.welrilio.messenger.nearby.relay.SealedEncounterService
import kotlinx.coroutines.flow.first

/**
 * Suspends until lastRequest emits a value accepted by matcher().
 */
internal suspend fun NearbySealedUi.Start.firstLastRequest(): String? = SealedEncounterService.lastRequest.first(matcher())

/**
 * Exact, case-sensitive equality with this Start's id; never actually suspends.
 */
private fun NearbySealedUi.Start.matcher(): suspend (String?) -> Boolean = { chat -> chat == id }
