/*
 * Builds and owns the sealed relay stack for one authenticated account on Android, pinning the
 * issuer authority in the message database. `open` goes through the account guard, loads the
 * device credential and creates the mailbox HTTP client. It then reads the stored authority, or
 * fetches and stores it, and derives a scope from server, owner and authority. That scope keys
 * three queue databases, which feed the vault, spool, inbox and workers, and a sync worker reaches
 * them through an adapter port. `close` stops the workers, then releases network, account and
 * storage in a fixed order, and a failure inside `open` releases whatever had already been opened.
 */
package com.welrilio.messenger.nearby.relay

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.nearby.NearbyChanges
import com.welrilio.messenger.nearby.NearbyExchange
import com.welrilio.messenger.nearby.RelayClock
import com.welrilio.messenger.nearby.RelayEnvelope
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.TransportException
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * Only `open` can create an instance, so every field is wired from one shared scope, access
 * wrapper and HTTP client.
 */
class AndroidSealedCredentials private constructor(
    private val account: NearbyAccountGuard,
    val access: AndroidSealedAccess,
    val vault: SealedCredentialVault,
    val credentials: SealedCredentials,
    private val spool: SealedRelaySpool,
    internal val source: AndroidSealedSourceQueue,
    val helper: SealedHelperQueue,
    private val mailboxHttp: SealedMailboxHttp,
    val mailbox: SealedMailbox,
    val internet: SealedInternetExit,
    private val inbox: SealedInbox,
    val recipient: SealedInternetInbox,
    val sync: SealedSyncWorker,
    val radioRecipient: SealedRecipientWorker
) : AutoCloseable {

    /**
     * Closes the shared HTTP client before asking the exit and inbox workers to cancel their work.
     * `recipient` here is the same inbox worker that the sync port cancels.
     */
    fun cancelInternetWork() {
        mailboxHttp.close()
        internet.cancelWork()
        recipient.cancelWork()
    }

    /**
     * Workers are stopped before the network client, the account guard and storage are released.
     * The nested `finally` blocks make sure spool and vault are still closed if an earlier close
     * throws; if more than one close throws, the exception from the later one propagates.
     */
    override fun close() {
        radioRecipient.stop()
        sync.stop()
        cancelInternetWork()
        mailboxHttp.close()
        account.close()
        try {
            inbox.close()
        } finally {
            try {
                spool.close()
            } finally {
                vault.close()
            }
        }
    }

    companion object {
        /**
         * Uses the same key that `open` reads: the fixed prefix plus a digest of the server id
         * bytes. It is true once an authority record has been stored for that server.
         */
        fun isPrepared(database: MessageDatabase, config: NetworkConfig): Boolean =
            database.socialValue(
                "sealed-authority-v2:" +
                    RelayEnvelope.digest(config.encryptionServerId.toByteArray())
            ) != null

        /**
         * With `cachedOnly` set, the authority is never fetched, so the call fails unless
         * `isPrepared` would already be true. `syncCheckpoint` is passed unchanged to the sync
         * worker.
         */
        fun open(
            context: Context,
            database: MessageDatabase,
            encryption: DirectEncryption,
            owner: String,
            config: NetworkConfig,
            cachedOnly: Boolean = false,
            syncCheckpoint: SealedSyncWorker.Checkpoint? = null
        ): AndroidSealedCredentials {
            val mailboxUrl = SealedMailboxHttp.baseUrl(config.serverUrl)
            // The guard's callback is created before the HTTP client exists, so it reads the
            // client through this reference and does nothing while the reference is still null.
            val httpRef = AtomicReference<SealedMailboxHttp?>()
            val account = NearbyAccountGuard.authenticated(context, owner) {
                httpRef.get()?.close()
            }
            // These are declared outside the `try` so that the `catch` can close only the
            // databases that were actually opened before a failure.
            var innerQueue: AndroidSealedQueueDatabase? = null
            var outerQueue: AndroidSealedQueueDatabase? = null
            var credentialQueue: AndroidSealedQueueDatabase? = null
            try {
                val access = AndroidSealedAccess(
                    database = database,
                    encryption = encryption,
                    owner = owner,
                    server = config.encryptionServerId,
                    account = account
                )
                // `requireNotNull` throws when no credential is stored for `owner`; the `catch`
                // then releases the account guard.
                val credential = account.current(
                    block = {
                        requireNotNull(DeviceCredentialStore(context).load(owner))
                    }
                )
                // Each header request goes back through the guard instead of reusing a header
                // captured once.
                val token = { account.current { credential.authorizationHeader } }
                val http = SealedMailboxHttp(mailboxUrl, token).also(httpRef::set)
                account.current(block = {})
                // Adapts `http.credential` to a (method, path, body) function and passes a
                // callback that runs the guard's `current` again.
                val authority = { method: String, path: String, body: String? ->
                    http.credential(method, path, body) { account.current(block = {}) }
                }
                val key = "sealed-authority-v2:" +
                    RelayEnvelope.digest(config.encryptionServerId.toByteArray())
                val value = access.current(null, block = { database.socialValue(key) })
                // A missing record either aborts (when `cachedOnly` is set) or is fetched online
                // and pinned; an existing record is parsed without any network call.
                val trust = if (value == null) {
                    if (cachedOnly) {
                        throw IllegalStateException("Provision the sealed issuer online before radio meetings")
                    }
                    val fetched = SealedCredentials.authority(authority) {
                        account.current(block = {})
                    }
                    // The write runs inside `access`. If a record appeared after the earlier read,
                    // `check` requires it to match the fetched id and key, or it throws
                    // `IllegalStateException`. Because `check` returns `Unit`, the elvis branch
                    // stores the new record only when none exists.
                    access.current(null, block = {
                        val encoded = JSONObject()
                            .put("authority", fetched.id)
                            .put("publicKey", fetched.publicKey)
                            .toString()
                        database.socialValue(key)?.let { existing ->
                            val known = JSONObject(existing)
                            check(
                                known.getString("authority") == fetched.id &&
                                    known.getString("publicKey") == fetched.publicKey
                            )
                        } ?: database.putSocialValue(key, encoded)
                    })
                    fetched
                } else {
                    val stored = JSONObject(value)
                    // The stored JSON must have exactly the keys "authority" and "publicKey"; an
                    // extra or missing key throws `IllegalArgumentException`.
                    require(stored.keys().asSequence().toSet() == setOf("authority", "publicKey"))
                    SealedCredentials.Authority(
                        stored.getString("authority"),
                        stored.getString("publicKey"),
                        0
                    )
                }
                // The credential, inner and inbox databases, the vault, the spool and the inbox
                // all take this scope, which binds their data to this server, owner and authority.
                val protected = SealedRelaySpool.Scope(
                    config.encryptionServerId,
                    owner,
                    trust.id,
                    trust.publicKey
                )
                credentialQueue = AndroidSealedQueueDatabase(
                    context,
                    protected,
                    AndroidSealedQueueDatabase.Purpose.CREDENTIALS
                )
                // Builds a fresh `RelayClock` on every call from wall time, elapsed realtime and
                // boot count. When the `BOOT_COUNT` setting is absent, `getInt` returns the
                // default, so the boot count is -1.
                val clock = {
                    RelayClock(
                        System.currentTimeMillis(),
                        SystemClock.elapsedRealtime(),
                        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
                            .toLong()
                    )
                }
                val vault = SealedCredentialVault(
                    db = credentialQueue,
                    scope = protected,
                    box = AndroidSealedSecretBox(protected),
                    access = access,
                    clock = clock
                )
                innerQueue = AndroidSealedQueueDatabase(context, protected)
                // The spool and the inbox each get their own trust object, built from the same
                // authority id and public key.
                val trustInner = SealedRelayTrust(protected.authority, protected.issuerPublic)
                val spool = SealedRelaySpool(innerQueue, protected, trustInner, access.spoolAccess, clock)
                val mailbox = SealedMailbox(http)
                val helper = SealedHelperQueue(vault, spool, access)
                // The exit and the inbox worker get `http::cancelPending` as their cancel hook, so
                // cancelling them acts on the shared client.
                val internet = SealedInternetExit(helper, mailbox, http::cancelPending)
                outerQueue = AndroidSealedQueueDatabase(
                    context,
                    protected,
                    AndroidSealedQueueDatabase.Purpose.INBOX
                )
                val inboxTrust = SealedRelayTrust(protected.authority, protected.issuerPublic)
                val inbox = SealedInbox(outerQueue, protected, inboxTrust, access, clock)
                val nativeInbox =
                    AndroidSealedInbox(database, encryption, owner, account, access, inboxTrust)
                val inboxWorker = SealedInternetInbox(inbox, mailbox, nativeInbox, http::cancelPending)
                // The recipient reads wall time from the shared clock, while its worker measures
                // intervals with elapsed realtime only.
                val recipient = AndroidSealedRecipient(
                    database,
                    encryption,
                    owner,
                    account,
                    access,
                    helper,
                    inboxTrust
                ) { clock().wall }
                    .worker(elapsed = { SystemClock.elapsedRealtime() })
                val exchange = NearbyExchange(database, encryption, owner, account)
                val source = SealedSourceQueue(vault, spool, access)
                // The trailing lambda lets the source queue cancel the internet exit's work.
                val sourceQueue = AndroidSealedSourceQueue(
                    database,
                    encryption,
                    access,
                    exchange,
                    source
                ) { internet.cancelWork() }
                val credentials = SealedCredentials(vault, access, authority, http::cancelPending)
                val refill = SealedRefill(vault, credentials, access)
                val inboxClock = SealedInboxClock(inbox, protected, authority)
                // The port adapts the components above to the sync worker; the worker receives
                // `syncCheckpoint` as its restored state.
                val sync = SealedSyncWorker(
                    object : SealedSyncWorker.Port {
                        override fun current() {
                            access.current(null, block = {})
                        }

                        override fun recover(
                            limit: Int,
                            current: () -> Unit
                        ): SealedSourceRecovery.Pass {
                            // `current()` always runs first. A disabled or clock-blocked queue
                            // then gets an empty pass with zero counts, without calling
                            // `sourceQueue.recover`.
                            current()
                            val status = sourceQueue.status()
                            return if (!status.enabled || status.clockBlocked) {
                                SealedSourceRecovery.Pass(emptyList(), 0, 0, 0)
                            } else {
                                sourceQueue.recover(limit, current)
                            }
                        }

                        override fun repairClock(current: () -> Unit) {
                            // A `TransportException` is rewrapped as `SealedMailbox.Failure`,
                            // keeping its HTTP status, retryable and authentication flags and its
                            // cause; other exceptions pass through unchanged.
                            try {
                                inboxClock.repair(current)
                            } catch (exception: TransportException) {
                                throw SealedMailbox.Failure(
                                    exception.httpStatus,
                                    exception.retryable,
                                    exception.authenticationRequired,
                                    cause = exception
                                )
                            }
                        }

                        override fun revoke(limit: Int, current: () -> Unit): Int =
                            try {
                                // Uses the same `TransportException` translation as `repairClock`;
                                // on success it returns the count that `revokePending` reports.
                                credentials.revokePending(limit, current)
                            } catch (exception: TransportException) {
                                throw SealedMailbox.Failure(
                                    exception.httpStatus,
                                    exception.retryable,
                                    exception.authenticationRequired,
                                    cause = exception
                                )
                            }

                        override fun receive(
                            after: String?,
                            limit: Int
                        ): SealedInternetInbox.Pass = inboxWorker.runOnce(after.orEmpty(), limit)

                        override fun help(limit: Int): List<SealedInternetExit.Result> =
                            if (vault.status().enabled) internet.runOnce(limit) else emptyList()

                        override fun refill(current: () -> Unit) {
                            val result = refill.runOnce(current)
                            // Listeners are notified only when the refill produced helper or batch
                            // work.
                            if (result.helper || result.batch) NearbyChanges.queued()
                        }

                        // Closes the client first, then cancels the exit and the inbox worker, the
                        // same pair that `cancelInternetWork` cancels.
                        override fun cancelNetwork() {
                            http.close()
                            internet.cancelWork()
                            inboxWorker.cancelWork()
                        }
                    },
                    elapsed = { SystemClock.elapsedRealtime() },
                    restored = syncCheckpoint
                )
                // The argument order makes `inboxWorker` the `recipient` field and the recipient
                // worker the `radioRecipient` field.
                return AndroidSealedCredentials(
                    account,
                    access,
                    vault,
                    credentials,
                    spool,
                    sourceQueue,
                    helper,
                    http,
                    mailbox,
                    internet,
                    inbox,
                    inboxWorker,
                    sync,
                    recipient
                )
            } catch (exception: Throwable) {
                // Release what was opened before the failure, then rethrow it.
                httpRef.get()?.close()
                // `runCatching` keeps a failing close from skipping the remaining ones or from
                // replacing the original exception. The databases are closed in reverse order of
                // opening, and the guard is closed last.
                runCatching { outerQueue?.close() }
                runCatching { innerQueue?.close() }
                runCatching { credentialQueue?.close() }
                account.close()
                throw exception
            }
        }
    }
}
