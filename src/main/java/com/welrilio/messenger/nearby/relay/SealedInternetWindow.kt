/*
 * Repeatedly runs the sync worker, telling it whether the default network has internet and whether
 * the route changed since the last pass. Connectivity callbacks compare a snapshot of the default
 * network and its internet flag, and post to a conflated channel that the loop checks after each
 * sleep.
 */
package com.welrilio.messenger.nearby.relay

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the sealed sync worker in a loop while the calling coroutine is active.
 * A default-network callback wakes the loop early when the route changes
 * instead of waiting for the full delay reported by the worker.
 */
class SealedInternetWindow(
    context: Context,
    private val worker: SealedSyncWorker,
    private val flush: () -> Unit,
    private val supported: () -> Boolean = { true }
) {
    // The `!!` throws at construction if the system returns no connectivity service.
    private val manager =
        context.getSystemService(ConnectivityManager::class.java)!!

    suspend fun run(current: () -> Unit) {
        // CONFLATED collapses a burst of callbacks into one pending signal, so the loop wakes once
        // per burst.
        val changes = Channel<Unit>(Channel.CONFLATED)
        // The snapshot is taken before the callback is registered, so later callbacks compare
        // against the route as it was at the start.
        val route = AtomicReference(route())
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                publishIfChanged(route, changes)
            }

            override fun onLost(network: Network) {
                publishIfChanged(route, changes)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities
            ) {
                publishIfChanged(route, changes)
            }
        }
        // This flag keeps unregister from being called when registration itself threw.
        var registered = false
        try {
            manager.registerDefaultNetworkCallback(callback)
            registered = true
            // The first pass always reports CHANGED, so the worker treats the start as a new
            // route.
            var signal = SealedSyncWorker.Signal.CHANGED
            while (currentCoroutineContext().isActive) {
                current()
                // When `supported()` is false the worker is told it is offline, and no
                // capabilities are queried.
                val gate = if (!supported()) false else {
                    val capabilities = manager.getNetworkCapabilities(
                        manager.activeNetwork
                    )
                    capabilities?.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET
                    ) == true
                }
                val result = worker.runOnce(
                    online = gate,
                    helpAllowed = true,
                    signal = signal
                )
                // Throwing leaves the loop, and the finally block still stops the worker and
                // unregisters the callback.
                if (result.state == SealedSyncWorker.State.STOPPED) {
                    throw IllegalStateException("Sealed account stopped")
                }
                if (result.state == SealedSyncWorker.State.COMPLETE ||
                    result.state == SealedSyncWorker.State.RETRY
                ) {
                    flush()
                }
                // The minimum of 1 ms keeps a zero or negative delay from spinning. With 40_000
                // the loop sleeps 15_000 and then waits up to 25_000 for a change. With 5_000 it
                // sleeps 5_000, and only a change already pending counts.
                val delay = result.nextAfterMillis.coerceAtLeast(1L)
                val cap = 15_000L
                delay(minOf(delay, cap))
                // Wait out the rest of the worker's delay, but wake early on a route change.
                val changed = when {
                    changes.tryReceive().isSuccess -> true
                    delay > cap ->
                        withTimeoutOrNull(delay - cap) {
                            changes.receive()
                            true
                        } == true
                    else -> false
                }
                signal = if (changed) {
                    SealedSyncWorker.Signal.CHANGED
                } else {
                    SealedSyncWorker.Signal.IDLE
                }
            }
        } finally {
            worker.stop()
            if (registered) {
                // runCatching swallows an unregister failure so the channel still gets closed.
                runCatching { manager.unregisterNetworkCallback(callback) }
            }
            changes.close()
        }
    }

    private fun route(): Pair<Network?, Boolean> {
        val active = manager.activeNetwork
        val capabilities = manager.getNetworkCapabilities(active)
        return active to (
            capabilities?.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            ) == true
        )
    }

    private fun publishIfChanged(
        route: AtomicReference<Pair<Network?, Boolean>>,
        changes: Channel<Unit>
    ) {
        val current = route()
        // Pair equality compares both the network and the flag, so a capability update that keeps
        // both the same sends nothing.
        if (route.getAndSet(current) != current) changes.trySend(Unit)
    }
}
