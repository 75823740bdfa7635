/*
 * Hosts a bound carrier in its own process that only this app's UID may call and that wraps one
 * ReticulumNode. Clients call prepare, then open once, then send and announce. Close, unbinding or
 * the client's death set stopped, after which calls fail. Node work runs on the CarrierStartup
 * thread, and carrierCall records failures through diagnostic before hiding them. The sealed
 * variant has its own process, directory, port and packet limit, and wipes its directory.
 */
package com.welrilio.messenger.nearby.chat

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Process
import android.os.SystemClock
import com.welrilio.messenger.nearby.ipc.ICarrier
import com.welrilio.messenger.nearby.ipc.ICarrierReceiver
import com.welrilio.messenger.nearby.reticulum.ReticulumNode
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

open class NearbyCarrierService : Service() {
    protected open val sealed: Boolean = false

    private val node = AtomicReference<ReticulumNode>()
    /**
     * Never reset, so open succeeds at most once per process, even if the first attempt failed.
     */
    private val opened = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)
    private val startup = CarrierStartup()
    private val directory get() = File(noBackupFilesDir, if (sealed) "nearby-sealed-carrier/rns" else "nearby-carrier/rns")
    private val maximum get() = if (sealed) 32776 else 24956
    private val binder = object : ICarrier.Stub() {
        override fun prepare(): String {
            caller()
            return carrierCall({ diagnostic("prepare-failed", it) }) {
                // prepare must come before open and close, but it does not set opened, so it can
                // be repeated.
                check(!stopped.get() && !opened.get()); diagnostic("preparing")
                val prepared = startup.call { ReticulumNode.prepare(applicationContext, directory, sealed) }
                diagnostic("prepared")
                prepared
            }
        }
        override fun open(localIp: String, peerIp: String, host: Boolean, receiver: ICarrierReceiver): String {
            caller()
            return carrierCall({ diagnostic("open-failed", it) }) {
                diagnostic("opening")
                check(!stopped.get() && opened.compareAndSet(false, true))
                fun address(value: String) = value.split('.').run { size == 4 && all { it.toIntOrNull()?.let { number -> number in 0 until 256 && number.toString() == it } == true } }
                // The hosting side has no peer address; the joining side needs a valid one.
                require(address(localIp) && if (host) peerIp.isEmpty() else address(peerIp))
                receiver.asBinder().linkToDeath({ terminate() }, 0)
                val opened = startup.call {
                    // Inbound packets are checked before they reach the client and replies are
                    // checked after, both against 217 to maximum bytes; a failed check throws into
                    // the node's callback.
                    ReticulumNode(applicationContext, directory, localIp, if (host) null else peerIp, if (sealed) 37430 else 37429, if (host) "server" else "client", sealed, ReticulumNode.Receiver { packet -> check(!stopped.get()); require(217 <= packet.size && packet.size <= maximum); val result = receiver.receive(packet); require(217 <= result.size && result.size <= maximum); result })
                }
                // Publishing the node before rechecking stopped means a concurrent close either
                // closes it through node or leaves this check to close it.
                node.set(opened); if (stopped.get()) { opened.close(); throw IllegalStateException("Carrier stopped") }
                val destination = opened.destination
                require(Regex("[a-f0-9]{32}").matches(destination))
                diagnostic("opened")
                destination
            }
        }
        override fun send(destination: String, packet: ByteArray, timeoutSeconds: Int): ByteArray {
            // These checks run outside carrierCall, so their exceptions reach the caller unchanged
            // and are not recorded; timeouts must be 1 to 20 seconds.
            caller(); check(!stopped.get()); require(Regex("[a-f0-9]{32}").matches(destination) && 217 <= packet.size && packet.size <= maximum && timeoutSeconds in 1 until 21)
            return carrierCall({ diagnostic("send-failed", it) }) { val result = requireNotNull(node.get()).send(destination, packet, timeoutSeconds.toDouble()); require(217 <= result.size && result.size < 24957); result }
        }
        override fun announce() {
            caller()
            carrierCall({ diagnostic("announce-failed", it) }) { check(!stopped.get()); requireNotNull(node.get()).announce() }
        }
        override fun close() {
            caller()
            // Only marks stopped and closes the node; the process ends on unbind or client death.
            carrierCall({ diagnostic("close-failed", it) }) { stopped.set(true); node.get()?.close(); Unit }
        }
    }
    // Only this app's own processes may talk to the carrier.
    private fun caller() = check(Binder.getCallingUid() == Process.myUid())

    /**
     * Overwrites one JSON file, so only the latest phase survives. For failures it keeps the type,
     * up to 24 frames, and any errno or type name parsed from the message, but not the message
     * itself; write errors are swallowed.
     */
    private fun diagnostic(phase: String, secret: Exception? = null) {
        runCatching {
            val entry = JSONObject().put("phase", phase).put("elapsed", SystemClock.elapsedRealtime())
            if (secret != null) {
                entry.put("type", secret.javaClass.name); entry.put("frames", JSONArray().apply { secret.stackTrace.take(24).forEach { put(JSONObject().put("class", it.className).put("method", it.methodName).put("line", it.lineNumber)) } })
                Regex("""\[Errno (\d{1,4})\]""").find(secret.message.orEmpty())?.let { entry.put("errno", it.groupValues[1].toInt()) }
                Regex("""^([A-Za-z][A-Za-z0-9_.]*(?:Error|Exception)):""").find(secret.message.orEmpty())?.let { entry.put("pythonType", it.groupValues[1]) }
            }
            File(directory.parentFile, "call-diagnostic.json").also { it.parentFile?.mkdirs() }.writeText(entry.toString())
        }
    }
    /**
     * Below API 29 the service stops itself; otherwise each variant must run in its own named
     * process, and sealed starts from an empty directory.
     */
    override fun onCreate() { super.onCreate(); if (Build.VERSION.SDK_INT < 29) { stopped.set(true); stopSelf(); return }; check(Application.getProcessName().endsWith(if (sealed) ":nearby_sealed_carrier" else ":nearby_carrier")); if (sealed) { check(directory.deleteRecursively() && !directory.exists()); return } }
    override fun onBind(intent: Intent) = if (Build.VERSION.SDK_INT >= 29) binder else null
    override fun onUnbind(intent: Intent) = false.also { terminate() }
    override fun onDestroy() { terminate(); super.onDestroy() }
    /**
     * Killing the process discards all state, so the next bind starts a fresh service.
     */
    private fun terminate() { stopped.set(true); startup.close(); if (sealed) directory.deleteRecursively(); Process.killProcess(Process.myPid()) }
}
