/*
 * Starts the Python runtime, builds an `AndroidNode` object from the `android_node` module and
 * forwards announce, send, stats and close calls to it. Incoming messages reach Python through a
 * `Receiver` callback, which returns the reply bytes. A shared `started` flag allows construction
 * only once per process, and `prepare` works only before that construction. Construction, `send`,
 * `prepare` and `probeNativeBackend` refuse to run on the main looper thread, and each one that
 * starts Python first checks the package name against a fixed set.
 */
package com.welrilio.messenger.nearby.reticulum

import android.content.Context
import android.os.Looper
import android.os.RemoteException
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Kotlin facade around the Chaquopy-hosted Reticulum node.
 *
 * Only one node may be started per process.
 */
class ReticulumNode(
    context: Context,
    directory: File,
    localIp: String,
    peerIp: String?,
    port: Int,
    direction: String = "auto",
    sealed: Boolean = false,
    receiver: Receiver,
) : AutoCloseable {
    fun interface Receiver {
        @Throws(RemoteException::class)
        fun receive(bytes: ByteArray): ByteArray
    }

    /**
     * Built during construction, so any failed check throws out of the constructor before Python
     * is touched.
     */
    private val node = run {
        check(Looper.myLooper() != Looper.getMainLooper())
        check(context.packageName in setOf(
            "com.welrilio.messenger.validation.auditfixes",
            "com.welrilio.messenger.acceptance",
            "com.welrilio.messenger",
        ))
        // The flag is set before the Python call and is never cleared, so even a failed start
        // blocks any later attempt in the same process.
        check(started.compareAndSet(false, true)) { "Start a fresh test process before restarting Reticulum" }
        // Starts Python only if it is not already running, because `prepare` or
        // `probeNativeBackend` may have started it first.
        if (!Python.isStarted()) Python.start(AndroidPlatform(context.applicationContext))
        Python.getInstance().getModule("android_node").callAttr(
            "AndroidNode",
            directory.absolutePath,
            localIp,
            peerIp,
            port,
            receiver,
            direction,
            sealed,
        )
    }

    val destination: String
        get() = node.callAttr("destination").toString()

    fun announce() {
        check(!closed.get())
        node.callAttr("announce")
    }

    /** Must not be called on the main thread. */
    fun send(destination: String, bytes: ByteArray, timeoutSeconds: Double = 15.0): ByteArray {
        check(Looper.myLooper() != Looper.getMainLooper())
        check(!closed.get())
        // Turns the Python result into a Kotlin byte array.
        return node.callAttr("send", destination, bytes, timeoutSeconds).toJava(ByteArray::class.java)
    }

    fun stats(): String = node.callAttr("stats").toString()

    override fun close() {
        // `compareAndSet` makes close idempotent, so the Python close runs only once.
        if (closed.compareAndSet(false, true)) node.callAttr("close")
    }

    private val closed = AtomicBoolean(false)

    companion object {
        private val started = AtomicBoolean(false)

        fun prepare(context: Context, directory: File, sealed: Boolean = false): String {
            check(Looper.myLooper() != Looper.getMainLooper())
            // Only allowed while no node has been constructed in this process.
            check(!started.get())
            check(context.packageName in setOf(
                "com.welrilio.messenger.validation.auditfixes",
                "com.welrilio.messenger.acceptance",
                "com.welrilio.messenger",
            ))
            if (!Python.isStarted()) Python.start(AndroidPlatform(context.applicationContext))
            return Python.getInstance().getModule("android_node")
                .callAttr("prepare", directory.absolutePath, sealed).toString().also {
                    // Accepts only exactly 32 lowercase hex characters. Any other result throws
                    // `IllegalArgumentException`.
                    require(Regex("[a-f0-9]{32}").matches(it))
                }
        }

        fun probeNativeBackend(context: Context): String {
            check(Looper.myLooper() != Looper.getMainLooper())
            check(context.packageName in setOf(
                "com.welrilio.messenger.validation.auditfixes",
                "com.welrilio.messenger.acceptance",
                "com.welrilio.messenger",
            ))
            if (!Python.isStarted()) Python.start(AndroidPlatform(context.applicationContext))
            return Python.getInstance().getModule("native_backend").callAttr("probe").toString()
        }
    }
}
