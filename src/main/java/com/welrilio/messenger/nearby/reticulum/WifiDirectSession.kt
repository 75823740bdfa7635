/*
 * Creates or joins one temporary Wi-Fi Direct group on Android 10+ and returns the interface and
 * IPv4 addresses of the formed link. The constructor checks support and permission, then opens a
 * P2P channel whose callbacks run on a private HandlerThread. Every public method blocks on
 * futures that those callbacks complete, so it must run off the main thread. A session allows one
 * open or cleanInterruptedInvitation, after which close removes the group or cancels the pending
 * connection and releases the channel. Channel loss is flagged from the callback thread and makes
 * later steps fail.
 */
package com.welrilio.messenger.nearby.reticulum

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * onChannelLost runs on the callback thread after the lost flag is set, so by then the session
 * already rejects further work.
 */
class WifiDirectSession(
    private val context: Context,
    private val onChannelLost: () -> Unit = {}
) : AutoCloseable {
    // For an owner, ownerIp equals localIp, since the owner reports its own address.
    data class Link(val interfaceName:String, val localIp:String, val ownerIp:String, val isOwner:Boolean)
    // requestedName, attempted and formed record what close must undo. formed tells a group that
    // came up apart from a connection still pending.
    private var requestedName: String? = null
    private var attempted = false
    private var closed = false
    // Becomes true only when close finishes without an exception, so a repeat close either returns
    // quietly or rethrows.
    private var cleanupSucceeded = false
    private var formed = false
    // Atomic because the callback thread writes it while the worker thread reads it.
    private val channelLost = AtomicBoolean(false)

    // This block runs before manager, callbacks and channel are initialized, so a failed check
    // throws before any thread starts or channel opens.
    init {
        worker()
        // Only the app's own build variants may drive Wi-Fi Direct.
        check(context.packageName in setOf("com.welrilio.messenger.validation.auditfixes","com.welrilio.messenger.acceptance","com.welrilio.messenger"))
        check(Build.VERSION.SDK_INT >= 29) { "Temporary Wi-Fi Direct invitations require Android 10+" }
        check(context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) { "Wi-Fi Direct unavailable" }
        check(context.checkSelfPermission(Build.VERSION.SDK_INT.let {
            if(it >= 33) Manifest.permission.NEARBY_WIFI_DEVICES else Manifest.permission.ACCESS_FINE_LOCATION
        }) == PackageManager.PERMISSION_GRANTED) { "Missing Wi-Fi Direct permission" }
    }

    private val manager = requireNotNull(context.getSystemService(WifiP2pManager::class.java))
    private val callbacks = HandlerThread("shumim-nearby-p2p").also(HandlerThread::start)
    // If initialize throws or returns null, the handler thread is stopped before rethrowing,
    // because no close can run on a half-built session.
    private val channel: WifiP2pManager.Channel = try {
        requireNotNull(manager.initialize(context.applicationContext, callbacks.looper) {
            channelLost.set(true)
            onChannelLost()
        })
    } catch(exception: Exception) {
        callbacks.quitSafely()
        throw exception
    }

    fun open(
        networkName:String,
        passphrase:String,
        owner:Boolean,
        timeoutMillis:Long = 45_000,
        cancelled:() -> Boolean = { false }
    ): Link {
        worker()
        // Only one attempt is allowed per session.
        check(!closed && !attempted && !channelLost.get())
        // The name must be "DIRECT-", two alphanumerics, a fixed tag, then eight lowercase hex
        // digits.
        require(networkName.matches(Regex("DIRECT-[A-Za-z0-9]{2}-shumIM-[a-f0-9]{8}")))
        require(passphrase.length in 8..63)
        // The passphrase must be printable ASCII only.
        require(passphrase.all { it.code in 32..126 })
        require(timeoutMillis in 1_000..60_000)
        // Refusing while any group exists means a later name match points to the group this
        // session asked for.
        check(group() == null) { "Wi-Fi Direct is already being used" }
        val request = WifiP2pConfig.Builder()
            .setNetworkName(networkName)
            .setPassphrase(passphrase)
            .enablePersistentMode(false)
            .setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_2GHZ)
            .build()
        // These are set before the action, so close still cleans up when createGroup or connect
        // fails.
        requestedName = networkName
        attempted = true
        if(owner) action { manager.createGroup(channel, request, it) }
        else action { manager.connect(channel, request, it) }
        // With the default 45_000 ms and 250 ms sleeps, the loop polls at most about 180 times.
        // Each query can block up to 5 s more.
        val deadline = SystemClock.elapsedRealtime() + timeoutMillis
        while(SystemClock.elapsedRealtime() < deadline) {
            check(!cancelled()) { "Wi-Fi Direct stopped" }
            check(!channelLost.get()) { "Wi-Fi Direct channel lost" }
            val current = group()
            val info = info()
            if(current != null && info.groupFormed) {
                check(current.networkName == networkName) { "Unexpected Wi-Fi Direct group" }
                check(current.isGroupOwner == owner && info.isGroupOwner == owner) { "Unexpected group role" }
                val interfaceName = current.`interface`
                // Exactly one usable private IPv4 address must be bound to the group interface.
                val local = NetworkInterface.getByName(interfaceName)?.inetAddresses
                    ?.toList().orEmpty().filterIsInstance<Inet4Address>()
                    .filter { it.isSiteLocalAddress && !it.isLoopbackAddress }
                    .singleOrNull()
                // An owner uses its own address, and a client reads groupOwnerAddress. A null or
                // non-IPv4 owner address keeps the loop polling.
                val ownerAddress = if(owner) local else info.groupOwnerAddress as? Inet4Address
                // Until the addresses are assigned, the loop keeps polling instead of failing.
                if(local != null && ownerAddress?.isSiteLocalAddress == true && !ownerAddress.isLoopbackAddress) {
                    formed = true
                    return Link(interfaceName!!, requireNotNull(local.hostAddress), requireNotNull(ownerAddress.hostAddress), owner)
                }
            }
            Thread.sleep(250)
        }
        throw IllegalStateException("Wi-Fi Direct connection timed out")
    }

    // requirePeer only affects owners, for whom a group without clients counts as disconnected.
    fun isConnected(link:Link, requirePeer:Boolean = false): Boolean {
        worker()
        if(closed || channelLost.get()) return false
        val current = group() ?: return false
        if(current.networkName != requestedName || current.`interface` != link.interfaceName || !info().groupFormed) return false
        if(requirePeer && link.isOwner && current.clientList.isEmpty()) return false
        return true
    }

    // Runs instead of open. If a group with that name is still up, state is marked so close
    // removes it; otherwise close only releases the channel.
    fun cleanInterruptedInvitation(networkName:String) {
        worker()
        check(!attempted && !closed)
        require(networkName.matches(Regex("DIRECT-[A-Za-z0-9]{2}-shumIM-[a-f0-9]{8}")))
        check(!channelLost.get()) { "Cannot inspect a disconnected Wi-Fi Direct channel" }
        val current = group()
        check(!channelLost.get()) { "Wi-Fi Direct channel lost during recovery" }
        if(current?.networkName == networkName) {
            requestedName = networkName
            attempted = true
            formed = true
        }
        close()
    }

    // Blocks up to 5 s and lets a TimeoutException propagate. A null result means no group exists.
    private fun group(): WifiP2pGroup? {
        val future = CompletableFuture<WifiP2pGroup?>()
        manager.requestGroupInfo(channel) { future.complete(it) }
        return future.get(5, TimeUnit.SECONDS)
    }
    private fun info(): WifiP2pInfo {
        val future = CompletableFuture<WifiP2pInfo>()
        manager.requestConnectionInfo(channel) { future.complete(it) }
        return future.get(5, TimeUnit.SECONDS)
    }
    // future.get rethrows a failure as an ExecutionException wrapping the framework reason code.
    private fun action(start: (WifiP2pManager.ActionListener) -> Unit) {
        val future = CompletableFuture<Unit>()
        start(object: WifiP2pManager.ActionListener {
            override fun onSuccess() { future.complete(Unit) }
            override fun onFailure(reason: Int) {
                future.completeExceptionally(IllegalStateException("Wi-Fi Direct operation failed ($reason)"))
            }
        })
        future.get(10, TimeUnit.SECONDS)
    }

    override fun close() {
        worker()
        // A repeat close after failed cleanup keeps throwing, so callers keep their recovery
        // record.
        if(closed) {
            if(!cleanupSucceeded) throw IllegalStateException("Wi-Fi Direct cleanup was not confirmed; keep recovery record")
            return
        }
        // Set first so a repeat call never redoes the cleanup.
        closed = true
        try {
            if(attempted) {
                check(!channelLost.get()) { "Wi-Fi Direct channel lost; cleanup requires recovery" }
                val current = group()
                check(!channelLost.get()) { "Wi-Fi Direct channel lost during cleanup" }
                if(current?.networkName == requestedName) {
                    action { manager.removeGroup(channel, it) }
                    // With 200 ms sleeps, the wait polls about 40 times before giving up.
                    val deadline = SystemClock.elapsedRealtime() + 8_000
                    while(group()?.networkName == requestedName) {
                        check(SystemClock.elapsedRealtime() < deadline) { "Temporary Wi-Fi Direct group did not stop" }
                        Thread.sleep(200)
                    }
                } else if(current == null && !formed) {
                    action { manager.cancelConnect(channel, it) }
                }
                check(!channelLost.get()) { "Wi-Fi Direct cleanup was interrupted" }
            }
        } finally {
            // Runs even when cleanup throws, and the join waits at most 2 s.
            try { channel.close() } finally { callbacks.quitSafely(); callbacks.join(2_000) }
        }
        cleanupSucceeded = true
    }
    // Guards the blocking future waits that every public entry point performs.
    private fun worker() { check(Looper.myLooper() != Looper.getMainLooper()) { "Use a worker thread" } }
}
