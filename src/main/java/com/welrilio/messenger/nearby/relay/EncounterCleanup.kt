/*
 * Tears down one encounter in a fixed order, using Ref holders that the caller fills as resources
 * appear. Only when the transport closes without throwing, recovery is known and discovery reports
 * no failure does it clear recovery and mark the encounter safe to retry.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.NearbyRecovery
import com.welrilio.messenger.nearby.chat.RemoteCarrier
import com.welrilio.messenger.nearby.reticulum.WifiDirectSession
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal class EncounterCleanup(
    private val watcher: Ref.ObjectRef<Job?>,
    private val chain: Ref.ObjectRef<StrangerChainRadio?>,
    private val endpoint: Ref.ObjectRef<StrangerEndpointRadio?>,
    private val encounter: StrangerEncounter,
    private val transport: Ref.ObjectRef<RemoteCarrier?>,
    private val radio: Ref.ObjectRef<WifiDirectSession?>,
    private val cleaned: Ref.BooleanRef,
    private val recoveryKnown: Ref.BooleanRef,
    private val discovery: Ref.ObjectRef<StrangerDiscovery?>,
    private val recovery: NearbyRecovery,
) {
    suspend fun run() {
        // Cancel and wait for the watcher first so it cannot act on resources while they are
        // closed.
        watcher.element?.cancelAndJoin()
        chain.element?.close()
        endpoint.element?.close()
        encounter.carrier.set(null)
        // Stays false if closing the transport throws, which keeps cleaned false while the finally
        // block still closes the radio.
        var closed = false
        try {
            transport.element?.close()
            closed = true
        } finally {
            closeRadio(closed)
        }
    }

    private fun closeRadio(success: Boolean) {
        try {
            radio.element?.close()
            cleaned.element = success &&
                recoveryKnown.element &&
                discovery.element?.cleanupSucceeded != false
        } finally {
            if (cleaned.element) {
                recovery.clear()
                encounter.safeToRetry = true
            }
        }
    }
}
