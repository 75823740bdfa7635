/*
 * Ties a nearby session to one expected device identity and credential lease, and ends it when
 * that identity is replaced, the lease stops being current, or activation lapses. authenticated
 * builds the guard under the enrollment commit lock, attaches the lease and eligibility check,
 * then runs one check. Every guarded call, including the crypto wrapped by bind, goes through
 * current. current rechecks eligibility inside the identity's current scope and throws once the
 * session has ended. The invalidated callback runs at most once because it depends on a
 * compare-and-set of closed.
 */
package com.welrilio.messenger.nearby

import android.content.Context
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.PendingEnrollment
import java.util.concurrent.atomic.AtomicBoolean

class NearbyAccountGuard(
    private val identity: DeviceIdentity,
    private val expected: String,
    private val invalidated: () -> Unit,
) : AutoCloseable {
    private var access: DeviceCredentialStore.AccessLease? = null
    private val closed = AtomicBoolean(false)
    private val watch: AutoCloseable = identity.watchReplacement(expected) {
        invalidate()
    }
    private var eligible: () -> Boolean = { true }

    /**
     * After close has set closed, this no longer reaches the callback.
     */
    private fun invalidate() {
        if (closed.compareAndSet(false, true)) invalidated()
    }

    /**
     * Takes the same lock as authenticated, so a check and its block cannot run while the guard is
     * still being set up.
     */
    fun <T> current(block: () -> T): T = synchronized(PendingEnrollment.commitLock) {
        identity.withCurrent(expected) {
            if (!eligible()) invalidate()
            check(!closed.get()) { "Nearby account session ended" }
            block()
        }
    }

    internal val credentialEpoch: String
        get() = current { requireNotNull(access).epoch }

    fun bind(crypto: NearbySession.Crypto): NearbySession.Crypto = object : NearbySession.Crypto {
        override fun checkCurrent() {
            current { crypto.checkCurrent() }
        }

        override fun seal(kind: NearbyControl.Kind, session: String, body: ByteArray): NearbyControl =
            current { crypto.seal(kind, session, body) }

        override fun open(frame: NearbyControl): ByteArray = current { crypto.open(frame) }
    }

    override fun close() {
        closed.set(true)
        watch.close()
        access?.close()
    }

    companion object {
        fun authenticated(
            context: Context,
            expected: String,
            invalidated: () -> Unit,
        ): NearbyAccountGuard = synchronized(PendingEnrollment.commitLock) {
            val guard = NearbyAccountGuard(DeviceIdentity(context), expected, invalidated)
            try {
                val store = ActivationStore(context)
                val lease = DeviceCredentialStore(context).watchCurrent(expected) {
                    guard.invalidate()
                }
                guard.access = lease
                guard.eligible = { store.isActivated && lease.isCurrent() }
                // An inactive or stale account makes this throw here, and the catch closes the
                // partly built guard.
                guard.current {}
                guard
            } catch (error: Exception) {
                guard.close()
                throw error
            }
        }
    }
}
