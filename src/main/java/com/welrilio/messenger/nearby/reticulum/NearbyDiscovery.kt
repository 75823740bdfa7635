/*
 * Publishes an encrypted invitation as a Wi-Fi Direct DNS-SD service and finds other devices'
 * invitations, then waits for the chosen peer to show up as a group owner. The constructor starts
 * a private HandlerThread whose looper receives every WifiP2pManager callback, while public
 * methods run on a caller thread that must not be the main thread, because each Wi-Fi Direct call
 * is turned into a blocking wait through action. The expected order is advertise, then discover
 * (possibly repeated), then awaitGroupOwner, then close. Mutable fields are read and written only
 * from the calling thread, and progress events go to the observe callback through mark.
 */
package com.welrilio.messenger.nearby.reticulum

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Advertises and discovers nearby contacts through Android Wi-Fi Direct DNS-SD.
 *
 * The service record carries only an opaque encrypted invite.
 */
internal class NearbyDiscovery @JvmOverloads constructor(
    context: Context,
    private val observe: (String, Long, Int) -> Unit = { _, _, _ -> },
) : AutoCloseable {
    private val thread = HandlerThread("shumim-nearby-discovery")
    private val appContext = context.applicationContext
    private val manager = requireNotNull(context.getSystemService(WifiP2pManager::class.java))
    // Budget of DNS-SD request installs shared by all discover calls on this instance, including
    // refreshes; once spent, refreshes stop and a new discover phase fails its check.
    private var queriesLeft = 9
    private val silenceRecovery = DiscoverySilenceRecovery()
    // Runs during construction, before requests and init, so the request lambdas can capture a
    // ready channel. The thread must be started first because initialize needs its looper, and it
    // is quit again if initialization fails so no thread leaks.
    private val channel = run {
        worker()
        check(context.packageName in setOf(
            "com.welrilio.messenger.validation.auditfixes",
            "com.welrilio.messenger.acceptance",
            "com.welrilio.messenger",
        ))
        thread.start()
        try {
            requireNotNull(manager.initialize(context.applicationContext, thread.looper, null))
        } catch (error: Exception) {
            thread.quitSafely()
            throw error
        }
    }
    private var service: WifiP2pDnsSdServiceInfo? = null
    private var scanning = false
    // Lease over one live service request: the factory creates a fresh request, and the other two
    // lambdas add and remove it on the channel through blocking action calls.
    private val requests = DiscoveryRequestLease<WifiP2pDnsSdServiceRequest>(
        { WifiP2pDnsSdServiceRequest.newInstance() },
        { query ->
            action { manager.addServiceRequest(channel, query, it) }
        },
        { query ->
            action { manager.removeServiceRequest(channel, query, it) }
        },
    )

    init {
        mark("channel-ready")
    }

    private var acceptedPeer: String? = null
    private var closed = false

    /** Publishes one opaque invitation under an ephemeral service name. */
    fun advertise(encryptedInvitation: ByteArray) {
        worker(); check(!closed && service == null)
        val encoded = Base64.getEncoder().encodeToString(encryptedInvitation)
        // Base64 of 600 bytes is exactly 800 characters, so the length bound matches the byte
        // bound. A 217-byte invite encodes to 292 characters, which split at 180 into p0 (180) and
        // p1 (112), giving three TXT entries with v.
        require(encryptedInvitation.size in 217..600 && encoded.length <= 800)
        val records = linkedMapOf("v" to "1")
        for ((index, chunk) in encoded.chunked(180).withIndex()) {
            records["p$index"] = chunk
        }
        // The first 8 characters of a random UUID give each advertisement a fresh instance name
        // that stays unlinked to earlier ones.
        val name = "n-" + UUID.randomUUID().toString().take(8)
        val info = WifiP2pDnsSdServiceInfo.newInstance(name, TYPE, records)
        service = info
        action { manager.addLocalService(channel, info, it) }
        mark("advertisement-ready", encryptedInvitation.size)
    }

    /** Replaces this device's advertisement with a new invitation. */
    fun replaceAdvertisement(bytes: ByteArray) {
        worker(); check(!closed)
        // If removal fails, the exception escapes before service is cleared, so the old record is
        // still tracked for close.
        service?.let { info -> action { manager.removeLocalService(channel, info, it) } }
        service = null
        advertise(bytes)
    }

    /** Discovers up to 64 unverified invites until [accept] accepts one. */
    fun discover(
        timeoutMillis: Long = 45_000,
        cancelled: () -> Boolean = { false },
        accept: (ByteArray) -> Boolean,
    ): ByteArray {
        worker(); check(!closed); require(timeoutMillis in 1_000..60_000)

        /** Installs one DNS-SD query from the bounded allowance. */
        fun installRequest() {
            check(queriesLeft > 0) { "Nearby discovery query allowance exhausted" }
            queriesLeft -= 1
            requests.replace()
            mark("request-installed", queriesLeft)
        }

        data class Candidate(val text: String, val peer: String)

        // An installed request left by an earlier call means scanning is already running, so this
        // phase reuses it instead of starting a new scan.
        val continuing = !requests.isEmpty
        mark(if (continuing) "continued-phase" else "initial-phase", timeoutMillis.toInt())
        // Capacity 8: offer drops records that arrive while the queue is full, so the listener
        // thread never blocks.
        val found = ArrayBlockingQueue<Candidate>(8)
        val serviceResponses = AtomicInteger()
        val txtResponses = AtomicInteger()
        val shumimResponses = AtomicInteger()
        val validRecords = AtomicInteger()
        // These listeners run on the handler thread, which is why the counters are atomic and
        // results are handed over through the queue.
        manager.setDnsSdResponseListeners(channel, { _, _, _ ->
            val count = serviceResponses.incrementAndGet()
            if (count <= 4) mark("service-response", count)
        }, { fullDomain, txt, device ->
            val count = txtResponses.incrementAndGet()
            if (count <= 4) mark("txt-response", count)
            // Matches names such as n-1a2b3c4d._shumim._tcp.local. with the trailing dot removed
            // first.
            val shumim = fullDomain.trimEnd('.').endsWith("._shumim._tcp.local", ignoreCase = true)
            if (shumim) shumimResponses.incrementAndGet()
            // Mirrors advertise: v=1 plus exactly p0 through p(n-2), each 1 to 180 characters and
            // 800 in total. For example, five TXT entries must have keys v, p0, p1, p2, p3.
            if (shumim && txt["v"] == "1" && txt.size in 3..6 &&
                txt.keys == setOf("v") + (0 until txt.size - 1).map { "p$it" } &&
                (0 until txt.size - 1).all { txt["p$it"]?.length in 1..180 } &&
                (0 until txt.size - 1).sumOf { txt["p$it"]?.length ?: 0 } <= 800) {
                val count = validRecords.incrementAndGet()
                if (count <= 16) mark("valid-record", count)
                // The non-null assertion holds because the key-set check above already guaranteed
                // every pN exists.
                val encoded = (0 until txt.size - 1).joinToString("") { txt["p$it"]!! }
                found.offer(Candidate(encoded, device.deviceAddress))
            }
        })
        if (!continuing) {
            installRequest(); scanning = true
            action { manager.discoverServices(channel, it) }
            mark("scan-started")
        } else {
            check(scanning && queriesLeft > 0)
        }
        val started = SystemClock.elapsedRealtime()
        val deadline = started + timeoutMillis
        silenceRecovery.beginPhase(started)
        val refreshes = DiscoveryRefreshPlan(timeoutMillis, continuing)
        var refreshCount = 0
        val seen = HashSet<String>()
        while (SystemClock.elapsedRealtime() < deadline) {
            if (cancelled()) throw IllegalStateException("Nearby discovery stopped")
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            val elapsed = SystemClock.elapsedRealtime() - started
            // A refresh installs a new request only when the plan says one is due at this elapsed
            // time and allowance remains. refreshCount counts only refreshes that actually ran.
            if (refreshes.take(elapsed) && queriesLeft > 0) {
                installRequest()
                if (cancelled()) throw IllegalStateException("Nearby discovery stopped")
                if (silenceRecovery.take(
                        SystemClock.elapsedRealtime(),
                        deadline,
                        refreshCount,
                    )
                ) {
                    mark("silence-restart", refreshCount)
                    action { manager.discoverServices(channel, it) }
                }
                refreshCount += 1
            }
            // The 200 ms poll limits how long cancellation, interruption and the deadline can go
            // unchecked.
            val candidate = found.poll(200, TimeUnit.MILLISECONDS) ?: continue
            // Duplicates are keyed by encoded text, so the same invite from another device address
            // is also skipped.
            if (!seen.add(candidate.text)) { mark("duplicate-candidate"); continue }
            // Every distinct text counts, including ones that later fail decoding, so the 65th
            // distinct record ends discovery with an exception.
            check(seen.size <= 64) { "Too many nearby invitations" }
            val invitation = runCatching {
                Base64.getDecoder().decode(candidate.text)
            }.getOrNull() ?: continue
            if (invitation.size !in 217..600) continue
            silenceRecovery.freshCandidate(SystemClock.elapsedRealtime())
            // The peer address is kept for awaitGroupOwner, which only looks for this device.
            if (accept(invitation)) { acceptedPeer = candidate.peer; mark("accepted", refreshCount); return invitation }
            mark("rejected-candidate")
        }
        // The counters show how far responses got before the deadline, from raw service replies to
        // valid candidates.
        throw NoContactException(
            "Nearby contact not found " + "(services=" + serviceResponses.get() +
                ", txt=" + txtResponses.get() + ", domains=" + shumimResponses.get() +
                ", valid=" + validRecords.get() + ", candidates=" + seen.size +
                ", refreshes=" + refreshCount + ")")
    }

    /** Waits for the Android group-owner designation for this exact peer. */
    fun awaitGroupOwner(timeoutMillis: Long, cancelled: () -> Boolean) {
        worker(); check(!closed && scanning && service != null)
        val peer = requireNotNull(acceptedPeer); require(timeoutMillis in 1_000..30_000)
        val deadline = SystemClock.elapsedRealtime() + timeoutMillis
        // Capacity 1 folds a burst of peer-change broadcasts into one pending signal.
        val changed = ArrayBlockingQueue<Unit>(1)
        val schedule = PeerReadSchedule()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                changed.offer(Unit)
            }
        }
        val intent = IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(
                receiver,
                intent,
                null,
                Handler(thread.looper),
                Context.RECEIVER_EXPORTED,
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            appContext.registerReceiver(receiver, intent, null, Handler(thread.looper))
        }
        var reads = 0; var matched = 0; var maxOwners = 0; var peerScans = 0
        var nextPeerScan = 0L; mark("peer-watch-started")
        try {
            while (SystemClock.elapsedRealtime() < deadline) {
            if (cancelled()) throw IllegalStateException("Nearby discovery stopped")
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            // Re-arm the Wi-Fi Direct peer search every five seconds.
            if (SystemClock.elapsedRealtime() >= nextPeerScan) {
                action { manager.discoverPeers(channel, it) }
                peerScans += 1; mark("peer-scan", peerScans)
                nextPeerScan = SystemClock.elapsedRealtime() + 5_000
            }
            val now = SystemClock.elapsedRealtime()
            if (now >= deadline) break
            // A pending broadcast is drained here and passed to the schedule, which returns how
            // long to wait before the next peer read.
            val delay = schedule.delayMillis(now, changed.poll() != null)
            if (delay > 0L) {
                // The wait is the smallest of the schedule delay, 250 ms, the time left and the
                // time to the next peer scan (at least 1 ms). For example, a delay of 900, 3000 ms
                // left and a scan due in 120 ms gives a 120 ms wait.
                if (changed.poll(
                        delay.coerceAtMost(250L).coerceAtMost(deadline - now)
                            .coerceAtMost((nextPeerScan - now).coerceAtLeast(1L)),
                        TimeUnit.MILLISECONDS,
                    ) != null
                ) {
                    schedule.delayMillis(SystemClock.elapsedRealtime(), true)
                }
                continue
            }
            schedule.requested(now)
            val result = CompletableFuture<Triple<Boolean, Boolean, Int>>()
            // The callback runs on the handler thread, and the future carries the result back. If
            // no callback comes within the budget, get throws TimeoutException.
            manager.requestPeers(channel) { peers ->
                val match = peers.deviceList.firstOrNull { it.deviceAddress == peer }
                result.complete(Triple(
                    match != null && match.isGroupOwner,
                    match != null,
                    peers.deviceList.count { it.isGroupOwner },
                ))
            }
            val budget = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L)
            val (isOwner, peerSeen, owners) = result.get(minOf(5_000L, budget), TimeUnit.MILLISECONDS)
            reads += 1
            if (peerSeen) matched = 1
            // Keep the highest observed owner count for diagnostics.
            maxOwners = maxOf(maxOwners, owners)
            // Success requires the exact accepted address to be listed as a group owner; being
            // merely visible only sets matched.
            if (isOwner) { mark("owner-found", reads); return }
            }
            throw IllegalStateException("Nearby group not found " +
                "(reads=$reads, matched=$matched, owners=$maxOwners, scans=$peerScans)")
        } finally {
            // Runs on every exit path, so the receiver registered above never outlives the call.
            appContext.unregisterReceiver(receiver)
            mark("peer-watch-closed", reads)
        }
    }

    // Turns a callback-style WifiP2pManager call into a blocking one. A failure reason surfaces
    // from get as an ExecutionException, and no answer within 8 seconds gives a TimeoutException.
    private fun action(start: (WifiP2pManager.ActionListener) -> Unit) {
        val done = CompletableFuture<Unit>()
        start(object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                done.complete(Unit)
            }

            override fun onFailure(reason: Int) {
                done.completeExceptionally(IllegalStateException("Wi-Fi Direct action failed: $reason"))
            }
        })
        done.get(8, TimeUnit.SECONDS)
    }

    override fun close() {
        // A second close returns at once. Each cleanup step below still runs after an earlier one
        // fails, and only the first error is rethrown at the end.
        worker(); if (closed) return; closed = true
        var failure: Exception? = null
        fun clean(step: () -> Unit) { try { step() } catch (error: Exception) { if (failure == null) failure = error } }
        service?.let { info -> clean { action { manager.removeLocalService(channel, info, it) } } }
        clean { requests.close() }
        if (scanning) clean { action { manager.stopPeerDiscovery(channel, it) } }
        // Channel implements AutoCloseable only from API 27, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) channel.close()
        thread.quitSafely()
        thread.join(2_000)
        mark("closed", if (failure == null) 0 else 1)
        failure?.let { throw it }
    }

    // Exceptions from the observer are swallowed so that diagnostics cannot break discovery.
    private fun mark(event: String, value: Int = 0) =
        runCatching { observe(event, SystemClock.elapsedRealtime(), value) }.getOrDefault(Unit)
    // Public methods block on futures and queues, so calling them on the main thread fails fast
    // here.
    private fun worker() = check(Looper.myLooper() != Looper.getMainLooper())

    class NoContactException(message: String) : IllegalStateException(message)

    companion object {
        // Service type used when advertising; the listener checks the matching domain suffix.
        const val TYPE = "_shumim._tcp"
    }
}
