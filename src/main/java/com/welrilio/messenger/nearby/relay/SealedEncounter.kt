/*
 * Runs one sealed relay meeting over Wi-Fi Direct, from discovery to teardown. run removes any
 * group left by an interrupted meeting, prepares the carrier, and finds a peer the route accepts.
 * It records the invitation network for recovery, opens the group link, and then loops, sending
 * controls, source items and helper items until cancelled or disconnected. The callbacks given to
 * discovery, the radio and local work call current, which cancels the running job once stop was
 * called or allowed returns false. An instance runs once, and its cleanup runs even after
 * cancellation.
 */
package com.welrilio.messenger.nearby.relay

import android.content.Context
import android.os.SystemClock
import com.welrilio.messenger.nearby.NearbyRecovery
import com.welrilio.messenger.nearby.NearbyRelayBudget
import com.welrilio.messenger.nearby.chat.RemoteCarrier
import com.welrilio.messenger.nearby.reticulum.WifiDirectSession
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class SealedEncounter(
    internal val context: Context,
    internal val route: SealedPeerRoute,
    internal val trust: SealedRelayTrust,
    internal val source: SealedRadio.Source,
    internal val helper: SealedHelperQueue,
    internal val budget: NearbyRelayBudget,
    internal val recoveryRoot: File,
    internal val allowed: () -> Boolean,
    internal val sources: () -> List<SealedSourceQueue.Prepared>,
    internal val changed: () -> Unit,
    internal val observe: (String, Long, Int) -> Unit = { _, _, _ -> },
    internal val localWork: ((() -> Unit) -> SealedRecipientWorker.Result)? = null
) {
    // Set only by runCleanup, once recovery is cleared; volatile so other threads see the change.
    @Volatile
    var safeToRetry: Boolean = false
        internal set

    // Set by stop from any thread and read by every cancel check.
    private val stopped = AtomicBoolean(false)
    // Guards run so that it can start only once.
    private val used = AtomicBoolean(false)

    fun stop() { stopped.set(true) }

    /**
     * One meeting: Wi-Fi Direct discovery with the sealed handshake, the temporary group, the
     * sealed carrier over it, then the sealed radio exchange while both sides stay allowed.
     * Outbox changes wake the exchange through a conflated channel.
     */
    suspend fun run() {
        // A second call throws IllegalStateException.
        check(used.compareAndSet(false, true)) { "Sealed encounter already used" }
        withContext(Dispatchers.IO) {
            // The job is captured so that callbacks can cancel this whole block.
            val runningJob = coroutineContext.job
            val started = SystemClock.elapsedRealtime()
            // Conflated, so at most one wake is pending however many outbox changes arrive between
            // rounds.
            val pending = Channel<Unit>(Channel.CONFLATED)
            val recovery = NearbyRecovery(recoveryRoot)
            // Evaluated anew on each call, so it tracks stop and allowed as they change.
            val cancelled = { stopped.get() || !allowed() }
            // These hold null until each part is built, so cleanup closes only what exists.
            var watcher: Job? = null
            var radio: SealedRadio? = null
            var node: RemoteCarrier? = null
            var group: WifiDirectSession? = null
            var finder: SealedDiscovery? = null
            var known = false
            try {
                val session = WifiDirectSession(context, wifiStop(this@SealedEncounter)).also { group = it }
                // A group left behind by an interrupted meeting is removed before a new one forms.
                recovery.read()?.let(session::cleanInterruptedInvitation)
                // Stays false if reading or cleaning the interrupted group throws, which keeps
                // recovery from being cleared.
                known = true
                val carrier = RemoteCarrier(context, transportStop(this@SealedEncounter), sealed = true).also { node = it }
                val destination = carrier.prepare()
                // Checked once before discovery starts, so a stopped meeting forms no group.
                current(runningJob, started)
                val discovery = SealedDiscovery(context, trust, route.credential, discoveryCallback(this@SealedEncounter, runningJob, started), observe)
                    .also { finder = it }
                val found = discovery.connectAutomatic(destination, cancelled, route::accepts)
                val connection = found.connection
                // Written before the group opens, so a crash after this point lets the next run
                // find and remove the group.
                recovery.write(connection.invitation.network)
                val link = session.open(connection.invitation.network, connection.invitation.passphrase, found.host, cancelled = cancelled)
                val exchange = SealedRadio(connection, route.identity, helper, source, budget, endpointCallback(this@SealedEncounter, runningJob, started))
                    .also { radio = it }
                // The host passes no owner address, and a client passes the group owner's.
                // Received bytes go straight into the exchange.
                carrier.open(link.localIp, if (found.host) null else link.ownerIp) { bytes -> exchange.receive(bytes) }
                carrier.announce()
                // Launched as a child of this scope; cleanup cancels it.
                watcher = launch { pumpOutbox(pending) }
                val network = { bytes: ByteArray -> carrier.send(connection.peerDestination, bytes, 20) }
                // Each round first rechecks both the cancel predicate and the link.
                while (!cancelled() && session.isConnected(link)) {
                    current(runningJob, started)
                    localWork?.invoke(resultCallback(this@SealedEncounter, runningJob, started))
                    var moved = false
                    // Writing the send before the `||` means every item is sent; `moved || send`
                    // would skip the rest after the first success.
                    helper.pendingControls(4).forEach { moved = exchange.sendControl(it, network) || moved }
                    sources().forEach { moved = exchange.sendSource(it, network) || moved }
                    helper.pending(8).forEach { moved = exchange.sendHelper(it, network) || moved }
                    // When something moved, listeners are told and the next round starts at once.
                    // Otherwise the loop waits up to 5,000 ms for an outbox wake, and a timeout
                    // just starts another round.
                    if (moved) changed() else withTimeoutOrNull(5_000) { awaitPending(pending) }
                }
            } finally {
                // NonCancellable lets the suspending cleanup finish even after current has
                // cancelled the job.
                withContext(NonCancellable) { runCleanup(watcher, radio, node, group, known, finder, recovery, this@SealedEncounter) }
            }
        }
    }

    // Cancels the running encounter once it has been stopped or is no longer allowed.
    internal fun current(runningJob: Job, started: Long) {
        // Cancelling makes the run block throw at its next suspension point, which sends it into
        // the finally cleanup.
        if (stopped.get() || !allowed()) runningJob.cancel()
    }
}
