/*
 * Gives the Wi-Fi Direct session a callback that stops the encounter.
 */
package com.welrilio.messenger.nearby.relay

internal fun wifiStop(encounter: SealedEncounter): () -> Unit = { encounter.stop() }
