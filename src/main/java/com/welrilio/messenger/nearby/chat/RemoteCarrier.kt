/*
 * Wraps an Android bound service behind the ICarrier binder interface, binding it lazily on the
 * main thread and handing the connected interface to callers. The suspending prepare and open bind
 * through api(), call the remote on the IO dispatcher and check the endpoint it returns. announce,
 * send and interrupt are blocking calls that must run off the main thread and rely on api() having
 * already succeeded, because they read remote directly. A sealed carrier binds a different
 * service, watches for binder death and holds a process-wide owner slot, so only one sealed
 * instance binds at a time. close unbinds and, for a sealed carrier, waits for death before
 * freeing that slot.
 */
package com.welrilio.messenger.nearby.chat

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Process
import com.welrilio.messenger.nearby.ipc.ICarrier
import com.welrilio.messenger.nearby.ipc.ICarrierReceiver
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

internal class RemoteCarrier @JvmOverloads constructor(
    private val context: Context,
    private val failed: () -> Unit,
    internal val sealed: Boolean = false,
) {
    /**
     * Completes only once, so after a failure every later api() call rethrows that failure instead
     * of waiting for a reconnect.
     */
    private val ready = CompletableDeferred<ICarrier>()
    internal val closed = AtomicBoolean()
    internal val terminated = CompletableDeferred<Unit>()
    /**
     * Read and written only on the main dispatcher, in api() and close().
     */
    private var bound = false

    @Volatile private var remote: ICarrier? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // If linking fails, the binder is already dead, so this counts as both death and
            // failure and remote is never set.
            if (sealed) runCatching { binder.linkToDeath({ died() }, 0) }.onFailure {
                died()
                fail()
                return
            }
            // A connection that arrives after close is ignored, so remote stays null.
            if (!closed.get()) {
                remote = ICarrier.Stub.asInterface(binder)
                ready.complete(checkNotNull(remote))
            }
        }
        override fun onServiceDisconnected(name: ComponentName) { died(); fail() }
        override fun onBindingDied(name: ComponentName) { died(); fail() }
        override fun onNullBinding(name: ComponentName) = fail()
        private fun fail() {
            ready.completeExceptionally(IllegalStateException("Carrier unavailable"))
            if (!closed.get()) failed()
        }
    }

    private fun died() {
        terminated.complete(Unit)
        // If the service dies while the carrier is still open, the slot stays held until close()
        // releases it.
        if (closed.get()) sealedOwner.compareAndSet(this@RemoteCarrier, null)
    }

    private suspend fun api(): ICarrier {
        withContext(Dispatchers.Main.immediate) {
            check(!closed.get())
            if (!bound) {
                // Succeeds when this instance already owns the slot or the slot is free; otherwise
                // another sealed carrier holds it.
                if (sealed && sealedOwner.get() !== this@RemoteCarrier && !sealedOwner.compareAndSet(null, this@RemoteCarrier))
                    throw IllegalStateException("Sealed carrier still belongs to another window")
                runCatching {
                    bound = context.bindService(
                        Intent(context, if (sealed) SealedCarrierService::class.java else NearbyCarrierService::class.java),
                        connection,
                        Context.BIND_AUTO_CREATE,
                    )
                    // Turns a false result from bindService into an exception, so the slot claimed
                    // above is released.
                    check(bound)
                }.onFailure {
                    if (sealed) sealedOwner.compareAndSet(this@RemoteCarrier, null)
                    throw it
                }
            }
            check(bound)
        }
        // Waits up to 15 s for onServiceConnected; a failed connection rethrows the stored
        // IllegalStateException.
        return withTimeout(15_000) { ready.await() }
    }

    suspend fun prepare(): String {
        val carrier = api()
        return withContext(Dispatchers.IO) { endpoint(carrier.prepare()) }
    }

    suspend fun open(localIp: String, peerIp: String?, receiver: (ByteArray) -> ByteArray): String {
        val carrier = api()
        return withContext(Dispatchers.IO) {
            endpoint(
                carrier.open(
                    localIp,
                    peerIp.orEmpty(),
                    peerIp == null,
                    object : ICarrierReceiver.Stub() {
                        override fun receive(packet: ByteArray): ByteArray {
                            // Accepts callbacks only from this app's own UID and only while the
                            // carrier is open.
                            check(Binder.getCallingUid() == Process.myUid() && !closed.get())
                            // Both the incoming packet and the reply must fit the envelope size limits.
                            val max = if (sealed) 32776 else 24956
                            require(packet.size in 217..max)
                            return receiver(packet).also { require(it.size in 217..max) }
                        }
                    },
                )
            )
        }
    }

    fun announce() {
        worker()
        // Throws if api() never succeeded, or if close() has already cleared remote.
        requireNotNull(remote).announce()
    }

    fun send(destination: String, bytes: ByteArray, timeout: Int): ByteArray {
        worker()
        check(!closed.get())
        return requireNotNull(remote).send(destination, bytes, timeout)
    }

    fun interrupt() {
        worker()
        // Any error from the remote close is swallowed.
        runCatching { remote?.close() }
    }

    suspend fun close() {
        // Only the first caller goes on; any later call returns at once.
        if (!closed.compareAndSet(false, true)) return
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            if (bound) {
                context.unbindService(connection)
                bound = false
            }
        }
        try {
            if (sealed && remote != null)
                // Runs non-cancellably so the owner slot is not freed while the old sealed service
                // may still be alive; after 10 s it gives up and releases the slot anyway.
                withContext(NonCancellable) { withTimeoutOrNull(10_000) { terminated.await() } }
            if (sealed) sealedOwner.compareAndSet(this@RemoteCarrier, null)
        } finally { remote = null }
    }

    /**
     * Rejects blocking binder calls made on the main thread.
     */
    private fun worker() = check(Looper.myLooper() != Looper.getMainLooper())

    private fun endpoint(value: String?): String {
        // Only exactly 32 lowercase hex characters pass; uppercase or any other length throws.
        if (value == null || !Regex("[a-f0-9]{32}").matches(value))
            throw IllegalStateException("Carrier returned no valid endpoint")
        return value
    }

    companion object {
        /**
         * A single slot shared by every instance in the process.
         */
        private val sealedOwner = AtomicReference<RemoteCarrier?>()
    }
}
