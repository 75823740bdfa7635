/*
 * Gives the carrier a callback that stops the encounter.
 */
package com.welrilio.messenger.nearby.relay

internal fun transportStop(encounter: SealedEncounter): () -> Unit = { encounter.stop() }
