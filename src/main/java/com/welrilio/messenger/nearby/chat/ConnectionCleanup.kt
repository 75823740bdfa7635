/*
 * Releases a nearby chat connection's resources in a fixed order and records each exception's
 * class name instead of aborting, so one failing close never skips the steps after it. The outcome
 * is then written as the UI state, and the buffered discovery events are appended to a capped
 * trace file. Whether a retry is offered is decided last.
 */
package com.welrilio.messenger.nearby.chat

import android.content.BroadcastReceiver
import com.welrilio.messenger.nearby.NearbyRecovery
import com.welrilio.messenger.nearby.NearbySession
import com.welrilio.messenger.nearby.reticulum.NearbyDiscovery
import com.welrilio.messenger.nearby.reticulum.WifiDirectSession
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel

internal suspend fun connectionCleanup(
    discoveryCleanupFailed: Ref.BooleanRef,
    radioChanges: Channel<Unit>,
    radioWatch: Ref.ObjectRef<Job?>,
    authRef: AtomicReference<NearbySession?>,
    connection: NearbyChatConnection,
    node: Ref.ObjectRef<RemoteCarrier?>,
    recoveryKnown: Ref.BooleanRef,
    recovery: NearbyRecovery,
    receiver: Ref.ObjectRef<BroadcastReceiver?>,
    discovery: Ref.ObjectRef<NearbyDiscovery?>,
    auth: Ref.ObjectRef<NearbySession?>,
    radio: Ref.ObjectRef<WifiDirectSession?>,
) {
    val failures = mutableListOf<String>()
    if (discoveryCleanupFailed.element) failures += "DiscoveryCleanup"
    // Runs one release step; any Exception it throws is recorded by its simple class name, and
    // cleanup continues.
    fun cleanup(block: () -> Unit) {
        try {
            block()
        } catch (error: Exception) {
            failures += error.javaClass.simpleName
        }
    }

    cleanup { receiver.element?.let { connection.context.unregisterReceiver(it) } }
    radioChanges.close()
    // The channel is closed before the watch job is cancelled and joined, so the watcher's loop
    // over it ends and no later radio signal can reach stop().
    radioWatch.element?.cancelAndJoin()
    cleanup { discovery.element?.close() }
    authRef.set(null)
    cleanup { auth.element?.close() }
    connection.nodeRef.set(null)
    try {
        node.element?.close()
    } catch (error: Exception) {
        failures += error.javaClass.simpleName
    }
    cleanup { radio.element?.close() }
    // Recovery data is cleared only when every step succeeded and its state is known; a single
    // recorded failure keeps it.
    if (failures.isEmpty() && recoveryKnown.element) recovery.clear()
    connection.writeStatus(if (failures.isEmpty()) "closed" else "cleanup-failed", failures.joinToString(","))
    runCatching {
        val events = synchronized(connection.discoveryEvents) {
            connection.discoveryEvents.joinToString("\n", postfix = "\n")
        }
        val trace = File(connection.root, "discovery-trace.jsonl")
        // The trace starts afresh when its length plus the new text would pass 32,768; any failure
        // in this block is swallowed by runCatching.
        if (trace.length() + events.length > 32_768) trace.writeText("")
        trace.appendText(events)
    }
    // A retry is offered only after a clean shutdown with known recovery state that neither the user nor the system ended.
    connection.canRetry = failures.isEmpty() && recoveryKnown.element && connection.ending.get() !in setOf(
        NearbyChatConnection.End.USER, NearbyChatConnection.End.EXPIRED,
        NearbyChatConnection.End.ACCOUNT_CHANGED, NearbyChatConnection.End.POWER
    )
}
