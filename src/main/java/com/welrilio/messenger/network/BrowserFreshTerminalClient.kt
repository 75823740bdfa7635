/*
 * Serializes the two retained browser-certificate operations for one owner and browser origin.
 * Each call moves to the IO dispatcher and waits for this client's mutex. It checks for
 * cancellation once it holds the lock, then hands the application context and the constructor's
 * collaborators to the install or abort-recovery companion.
 */
package com.welrilio.messenger.network

import android.content.Context

import com.welrilio.messenger.data.MessageDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Retained Android client for the browser-MLS certificate terminal. */
class BrowserFreshTerminalClient(
    context: Context,
    private val config: NetworkConfig,
    private val owner: String,
    private val browserOrigin: String,
    private val database: MessageDatabase,
    private val identity: DeviceIdentity,
    private val credentials: DeviceCredentialStore
) {
    private val app = context.applicationContext
    /**
     * Only one operation runs at a time on this instance, so an install and an abort recovery
     * never overlap. Separate client instances do not share this lock.
     */
    private val lock = Mutex()

    init {
        // These run at construction, so any exception they raise for the owner or the origin
        // surfaces before either operation is called.
        BrowserDeviceRoster.uuid(owner)
        BrowserDeviceRoster.server(browserOrigin)
    }

    suspend fun installRetained(conversationId: String): String = withContext(Dispatchers.IO) {
        lock.withLock {
            // Cancellation is checked after the lock is acquired, because the wait for the lock
            // may have been long.
            coroutineContext.ensureActive()
            BrowserFreshTerminalReceipt.installRetained(
                app, config, owner, browserOrigin, database, identity, credentials, conversationId
            )
        }
    }

    suspend fun recoverAbortedRetained(conversationId: String): String = withContext(Dispatchers.IO) {
        lock.withLock {
            coroutineContext.ensureActive()
            BrowserFreshAbortReceipt.recoverRetained(
                app, config, owner, browserOrigin, database, identity, credentials, conversationId
            )
        }
    }
}
