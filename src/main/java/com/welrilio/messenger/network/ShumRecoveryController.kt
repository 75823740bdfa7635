/*
 * Drives setup and restore of account recovery for a Shum number, keeping each in-flight operation
 * in a ShumRecoveryJournal through ShumRecoveryFlow. Each public call except available runs on the
 * IO dispatcher, cannot be cancelled, and holds the PendingEnrollment.transactions mutex;
 * preparing and committing also take PendingEnrollment.commitLock. A setup is prepared on an
 * activated account, while a restore is prepared only on a device with no account, credential or
 * local messages. submit sends the journaled request and then commits it, and codeSaved is
 * accepted only once the device is activated. Committing a restore rebinds the message database,
 * credential, identity and activation to the device ID from the receipt.
 */
package com.welrilio.messenger.network

import android.content.Context

import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.OwnShumNumber
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.i18n.uiText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ShumRecoveryController(context: Context, private val config: NetworkConfig = NetworkConfig.fromBuild()) {
    private val app = context.applicationContext
    private val identity = DeviceIdentity(app)
    /**
     * The identity ID is captured once here, and later calls check that identity.id still matches
     * it.
     */
    private val owner = identity.id
    private val activation = ActivationStore(app)
    private val credentials = DeviceCredentialStore(app)
    private val journal = ShumRecoveryJournal(app, config.encryptionServerId)
    private val flow = ShumRecoveryFlow(journal)
    /**
     * Built lazily, so available can return false for a blank server URL before any client is
     * created.
     */
    private val http by lazy { ShumRecoveryHttp(config.serverUrl, false) }

    suspend fun pending() = transaction { journal.load() }

    suspend fun restored(): Boolean = transaction {
        // True only when no operation is journaled and the device is both activated and holds a
        // stored credential.
        journal.load() == null && activation.isActivated && credentials.load(identity.id) != null
    }

    suspend fun status(): Pair<OwnShumNumber, Long> = transaction {
        check(identity.id == owner)
        val credential = requireNotNull(credentials.load(identity.id))
        val number = OwnShumNumber.parse(http.request("GET", "/v2/me/shum-number", bearer = credential))
        val status = http.request("GET", "/v2/me/shum-number/recovery", bearer = credential)
        val revision = status.getLong("revision")
        // Revision must stay below 2^53 - 1.
        require(revision in 0..<9007199254740991L)
        // The enabled flag must agree with the revision: 0 means disabled and any positive value
        // means enabled, so revision 3 with enabled false fails.
        require(status.getBoolean("enabled") == (revision > 0))
        number to revision
    }

    /**
     * Not run under the transaction lock, and any failure, including a network error or a missing
     * field, yields false.
     */
    suspend fun available(): Boolean = withContext(Dispatchers.IO) {
        if (config.serverUrl.isBlank()) return@withContext false
        runCatching {
            val json = http.request("GET", "/v2/shum-number/recovery-capabilities")
            json.optInt("recovery") == 1 && json.optString("codeFormat") == "SHUM1"
        }.getOrDefault(false)
    }

    /**
     * The revision is passed through to the prepared operation; setup is prepared only for an
     * activated account that has a stored credential.
     */
    suspend fun prepareSetup(number: String, revision: Long): RecoveryOperation = transaction {
        synchronized(PendingEnrollment.commitLock) {
            check(identity.id == owner && activation.isActivated && credentials.load(owner) != null)
            flow.prepare(config.encryptionServerId, owner, number, revision)
        }
    }

    suspend fun prepareRestore(number: String, code: String): RecoveryOperation = transaction {
        synchronized(PendingEnrollment.commitLock) {
            check(identity.id == owner)
            // Restore is refused while logging out, while activated, while a rejoin is pending, or
            // while a credential is stored.
            check(
                !AccountStorage.loggingOut(app) &&
                    !activation.isActivated &&
                    activation.pendingRejoinDeviceId == null &&
                    credentials.load(owner) == null
            ) {
                uiText(R.string.copy_70e068782fb5, "Сначала выйди из текущего аккаунта. Его переписка останется на телефоне.").toString()
            }
            // Every pending invite and migration enrollment candidate must be absent.
            check(listOf("invite", "migration")
                .all { PendingEnrollment(app, config, owner, it).candidate() == null }) {
                uiText(R.string.copy_7a9c942173d5, "Сначала заверши начатый вход по приглашению.").toString()
            }
            MessageDatabase(app).use { checkEmpty(it, owner, owner) }
            // A restore always starts at revision 0, and a code that fails to parse makes
            // requireNotNull throw.
            flow.prepare(config.encryptionServerId, owner, number, 0L, requireNotNull(ShumRecoveryCode.parse(code)))
        }
    }

    suspend fun discard(): Unit = transaction { flow.discardUnsentOrRejected() }
    suspend fun submit(): Unit = transaction {
        val operation = requireNotNull(journal.load())
        check(operation.binding == config.encryptionServerId)
        // After a restore commit, the identity may already be the receipt's device ID, so either
        // that ID or the owner is accepted.
        check(identity.id == operation.owner || operation.receipt?.deviceId == identity.id)
        // Until the restore is acknowledged, each retry checks again that the device is
        // unactivated and has empty local data.
        if (operation.kind == RecoveryKind.RESTORE && operation.phase != RecoveryPhase.ACKNOWLEDGED) {
            check(!activation.isActivated && credentials.load(identity.id) == null)
            MessageDatabase(app).use { checkEmpty(it, operation.owner, operation.owner) }
        }
        flow.submit({ op ->
            if (op.kind == RecoveryKind.SETUP) {
                val credential = requireNotNull(credentials.load(op.owner))
                // A setup call is authenticated with the owner's stored credential; the restore
                // call below sends no bearer.
                http.request("PUT", "/v2/me/shum-number/recovery", op.request(), credential)
            } else {
                http.request("POST", "/v2/shum-number/recover", op.request())
            }
        }, { op ->
            synchronized(PendingEnrollment.commitLock) {
                // Committing a setup only confirms the identity has not changed; a restore does
                // the full local commit.
                if (op.kind == RecoveryKind.SETUP) check(identity.id == op.owner)
                else commitRestore(op)
            }
        }, true)
    }
    suspend fun codeSaved(): Unit = transaction {
        val operation = requireNotNull(journal.load())
        check(operation.binding == config.encryptionServerId)
        // The expected device is the receipt's device ID when a receipt exists, and otherwise the
        // owner.
        check(identity.id == (operation.receipt?.deviceId ?: operation.owner))
        check(activation.isActivated && credentials.load(identity.id) != null)
        flow.codeSaved()
    }

    private fun commitRestore(operation: RecoveryOperation) {
        val receipt = requireNotNull(operation.receipt)
        val credential = requireNotNull(DeviceCredential.create(receipt.deviceId, requireNotNull(operation.newSecret)))
        check((identity.id == operation.owner || identity.id == receipt.deviceId) &&
            activation.pendingRejoinDeviceId == null
        )
        // Activation is marked last, so an activated device means an earlier commit finished; the
        // call only confirms the same device and secret, and a repeated commit makes no change.
        if (activation.isActivated) {
            check(identity.id == receipt.deviceId && credentials.load(receipt.deviceId)?.secret == credential.secret)
            return
        }
        check(!AccountStorage.loggingOut(app))
        val cached = AccountStorage.archived(app, receipt.deviceId, config.encryptionServerId)
        // The identity and start-sequence values are written in one database transaction, so a
        // failed check rolls both back.
        MessageDatabase(app, receipt.deviceId).use { messages ->
            messages.writableDatabase.beginTransaction()
            try {
                // Archived data for this device is kept when its identity is unset or already
                // matches; otherwise the database must pass checkEmpty.
                if (cached) {
                    check(messages.socialValue(IDENTITY_KEY) in listOf(null, receipt.deviceId)) {
                        uiText(R.string.copy_83e92b00e0fc, "Сохранённая переписка принадлежит другому аккаунту").toString()
                    }
                } else checkEmpty(messages, operation.owner, receipt.deviceId)
                messages.putSocialValue(IDENTITY_KEY, receipt.deviceId)
                messages.putSocialValue(START_SEQUENCE_KEY,
                    receipt.resumeAfterSequence.toString()
                )
                messages.writableDatabase.setTransactionSuccessful()
            } finally {
                messages.writableDatabase.endTransaction()
            }
        }
        credentials.save(credential)
        // The saved credential is read back, and the commit stops here unless the secret matches.
        check(credentials.load(receipt.deviceId)?.secret == credential.secret)
        val browserAccount = browserAccountServer(config.serverUrl, "com.welrilio.messenger.acceptance")
        AndroidBrowserLinkStore.prepareRecovered(app,
            browserAccount, receipt.deviceId, "https://web.messenger.example", BrowserDeviceRoster.hash(credential.secret.toByteArray()))
        identity.adoptRecovered(
            operation.owner,
            receipt.deviceId
        )
        activation.markActivated(receipt.displayName, receipt.avatarId.orEmpty())
    }

    /**
     * The stored identity may be unset, the origin, or the target; no snapshot may exist, and each
     * of the three tables must have no rows.
     */
    private fun checkEmpty(messages: MessageDatabase, origin: String, target: String) {
        check(messages.socialValue(IDENTITY_KEY) in listOf(null, origin, target)) {
            uiText(R.string.copy_d3bdc48cac54, "Локальные данные принадлежат другому аккаунту").toString()
        }
        check(messages.socialValue(SNAPSHOT_KEY) == null)
        for (table in listOf("messages", "social_operations", "social_events")) {
            check(!messages.readableDatabase.rawQuery("SELECT 1 FROM $table LIMIT 1", null).use { it.moveToFirst() }) {
                uiText(R.string.copy_5cdc8488ca02, "В приложении осталась переписка. Восстановление другого входа не будет её менять.").toString()
            }
        }
    }

    /**
     * NonCancellable stops a caller's cancellation from abandoning a step partway, and the shared
     * mutex serializes this work with other PendingEnrollment transactions.
     */
    private suspend fun <value> transaction(block: () -> value): value = withContext(NonCancellable + Dispatchers.IO) {
        PendingEnrollment.transactions.withLock { block() }
    }

    companion object {
        private const val IDENTITY_KEY = "identity"
        private const val SNAPSHOT_KEY = "snapshot"
        private const val START_SEQUENCE_KEY = "account-recovery-start-sequence"

        /**
         * Only checks whether the key exists, without loading or opening the journal.
         */
        fun hasPending(context: Context): Boolean =
            context.getSharedPreferences("shum_recovery_pending_v1", Context.MODE_PRIVATE).contains("sealed")

        fun needsRestoreScreen(context: Context): Boolean {
            if (!hasPending(context)) return false
            return runCatching {
                val config = NetworkConfig.fromBuild()
                ShumRecoveryJournal(context, config.encryptionServerId)
                    .load()?.kind == RecoveryKind.RESTORE
            }.getOrElse { true }
        }
    }
}
