/*
 * Serializes network-and-database operations on retained items, incoming epochs and epoch photos
 * for one owner and browser origin. Every public entry point moves to Dispatchers.IO, holds the
 * single mutex for the whole run, and hands a coroutineScope to a continuation, block or extension
 * action that does the work and returns its string or result. All entry points except
 * settleRetained first refuse to start while the caller's thread holds an open transaction on the
 * message database. close marks the client closed and cancels whatever job is stored in active.
 */
package com.welrilio.messenger.network

import android.content.Context
import com.welrilio.messenger.data.MessageDatabase
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import com.welrilio.messenger.network.applyAcceptedRetained as applyAcceptedRetainedAction
import com.welrilio.messenger.network.applyTargetProjectionRetained as applyTargetProjectionRetainedAction

class BrowserFreshOldOutcomeClient(
    context: Context,
    internal val config: NetworkConfig,
    internal val owner: String,
    internal val browserOrigin: String,
    internal val database: MessageDatabase,
    internal val identity: DeviceIdentity,
    internal val credentials: DeviceCredentialStore
) : AutoCloseable {
    /**
     * The application context is kept instead of the passed context, so the client does not hold
     * on to a shorter-lived one.
     */
    internal val app: Context = context.applicationContext
    /**
     * This mutex is not reentrant, so an action running under it that calls another entry point of
     * this client would suspend forever.
     */
    private val lock = Mutex()
    internal val closed = AtomicBoolean(false)
    internal val active = AtomicReference<Job?>(null)

    /**
     * Both calls run once, at construction, and their return values are discarded.
     */
    init {
        BrowserDeviceRoster.uuid(owner)
        BrowserDeviceRoster.server(browserOrigin)
    }

    suspend fun settleRetained(conversation: String, itemKey: String): String = withContext(Dispatchers.IO) {
        lock.withLock {
            coroutineScope {
                SettleRetainedContinuation(this@BrowserFreshOldOutcomeClient, conversation, itemKey)(this)
            }
        }
    }

    suspend fun applyAcceptedRetained(conversation: String, itemKey: String): String {
        // This is checked before withContext because Android reports transactions for the current
        // thread, and on an IO thread the caller's open transaction would no longer be seen. A
        // failed check throws IllegalStateException.
        check(!database.writableDatabase.inTransaction()) { "fresh_network_inside_transaction" }
        return withContext(Dispatchers.IO) {
            lock.withLock {
                // coroutineScope waits for every child the action launches, so the lock is
                // released only after all of them finish or fail.
                coroutineScope {
                    applyAcceptedRetainedAction(conversation, itemKey)
                }
            }
        }
    }

    suspend fun requeueNotAcceptedRetained(conversation: String, itemKey: String): String {
        check(!database.writableDatabase.inTransaction()) { "fresh_network_inside_transaction" }
        return withContext(Dispatchers.IO) {
            lock.withLock {
                coroutineScope {
                    RequeueNotAcceptedRetainedContinuation(this@BrowserFreshOldOutcomeClient, conversation, itemKey)(this)
                }
            }
        }
    }

    suspend fun applyTargetProjectionRetained(conversation: String, itemKey: String): String {
        check(!database.writableDatabase.inTransaction()) { "fresh_network_inside_transaction" }
        return withContext(Dispatchers.IO) {
            lock.withLock {
                coroutineScope {
                    applyTargetProjectionRetainedAction(conversation, itemKey)
                }
            }
        }
    }

    suspend fun deliverNotAcceptedRetained(conversation: String, itemKey: String): String {
        check(!database.writableDatabase.inTransaction()) { "fresh_network_inside_transaction" }
        return withContext(Dispatchers.IO) {
            lock.withLock {
                coroutineScope {
                    DeliverNotAcceptedRetainedBlock(this@BrowserFreshOldOutcomeClient, conversation, itemKey)(this)
                }
            }
        }
    }

    internal suspend fun receiveIncomingEpoch(conversation: String): BrowserEpochIncomingClient.Result {
        check(!database.writableDatabase.inTransaction()) { "fresh_network_inside_transaction" }
        return withContext(Dispatchers.IO) {
            lock.withLock {
                coroutineScope {
                    ReceiveIncomingEpochBlock(this@BrowserFreshOldOutcomeClient, conversation)(this)
                }
            }
        }
    }

    suspend fun receiveEpochPhoto(conversation: String, eventId: String): String {
        check(!database.writableDatabase.inTransaction()) { "fresh_network_inside_transaction" }
        return withContext(Dispatchers.IO) {
            lock.withLock {
                coroutineScope {
                    ReceiveEpochPhotoBlock(this@BrowserFreshOldOutcomeClient, conversation, eventId)(this)
                }
            }
        }
    }

    /**
     * close neither takes the lock nor waits; it sets the flag and cancels only the job currently
     * in active, if there is one.
     */
    override fun close() {
        closed.set(true)
        active.get()?.cancel()
    }
}
