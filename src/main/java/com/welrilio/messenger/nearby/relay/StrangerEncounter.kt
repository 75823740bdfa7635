/*
 * Holds the dependencies and shared flags for one relay meeting with a stranger, and runs it on
 * the IO dispatcher. Helper checks call current(), which throws once stop() was called or
 * allowed() returns false, then hands ready to the credentials check. Cleanup clears carrier and
 * sets safeToRetry when teardown fully succeeds.
 */
package com.welrilio.messenger.nearby.relay

import android.content.Context
import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.nearby.NearbyRelayBudget
import com.welrilio.messenger.nearby.chat.RemoteCarrier
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StrangerEncounter(
    val context: Context,
    val owner: String,
    val spool: RelaySpool,
    val exchange: RelayExchange,
    val account: NearbyAccountGuard,
    private val credentials: StrangerCredentials,
    val ready: StrangerCredentials.Ready,
    val budget: NearbyRelayBudget,
    val root: File,
    private val allowed: () -> Boolean,
    val changed: () -> Unit,
    val observe: (String, Long, Int) -> Unit = { _, _, _ -> },
    val connected: (String, String) -> Unit = { _, _ -> },
    val prepareOutgoing: (String) -> Boolean = { false },
) {
    private val stopped = AtomicBoolean(false)
    internal val carrier = AtomicReference<RemoteCarrier>()
    // Written by cleanup from another coroutine, so volatile makes the new value visible to
    // readers without locking.
    @Volatile var safeToRetry = false
    var recoveredWithoutMeeting = false

    fun stop() = stopped.set(true)

    fun current() {
        check(!stopped.get() && allowed()) { "Encounter ended" }
        credentials.check(ready)
    }

    suspend fun run() {
        // Shifts the whole encounter onto the IO dispatcher, so its blocking work stays off the
        // caller's thread.
        withContext(Dispatchers.IO) { runEncounter(this@StrangerEncounter) }
    }
}
