/*
 * Signs the device out of an account in two phases: leave checks that the account can be left and
 * records a pending logout, then completePending tears down the owner's messages, media,
 * reminders, notifications, activation and credentials. Both phases hold
 * PendingEnrollment.commitLock, and leave first takes the transactions mutex, so a logout cannot
 * interleave with enrollment commits. The pending record is cleared only at the end, so a logout
 * that was interrupted is completed by a later call instead of being begun again.
 */
package com.welrilio.messenger

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.location.PlaceReminders
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.PendingEnrollment
import com.welrilio.messenger.network.ShumRecoveryController
import com.welrilio.messenger.notifications.BackgroundNotifications

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class AccountLogout(
    context: Context,
    private val config: NetworkConfig = NetworkConfig.fromBuild()
) {
    private val app = context.applicationContext

    /**
     * NonCancellable keeps a cancelled caller from stopping the logout halfway, and the IO
     * dispatcher carries the disk work.
     */
    suspend fun leave() = withContext(NonCancellable + Dispatchers.IO) {
        PendingEnrollment.transactions.withLock {
            // completePending takes this monitor again, which works because JVM monitors are
            // reentrant for the same thread.
            synchronized(PendingEnrollment.commitLock) {
                // A logout already under way is only completed; otherwise it is begun first.
                if (!AccountStorage.loggingOut(app)) {
                    // error throws IllegalStateException carrying the localized text, so the
                    // message reaches the caller.
                    if (ShumRecoveryController.hasPending(app)) {
                        error(uiText(R.string.copy_fd051f965dc3, "Сначала заверши создание или восстановление кода").toString())
                    }
                    val id = DeviceIdentity(app).id
                    check(ActivationStore(app).isActivated)
                    check(DeviceCredentialStore(app).load(id) != null)
                    // Neither the invite nor the migration enrollment may have an unfinished
                    // candidate.
                    check(listOf("invite", "migration").all { mode ->
                        PendingEnrollment(app, config, id, mode).candidate() == null
                    }) { uiText(R.string.copy_6f7090e94316, "Сначала заверши начатый вход").toString() }
                    MessageDatabase(app, id).use { store ->
                        check(socialValue(store, "identity") in listOf(null, id)) {
                            uiText(R.string.copy_5db5eb766fc5, "Переписка принадлежит другому аккаунту").toString()
                        }
                    }
                    // The recorded binding is later compared against config.encryptionServerId in
                    // completePending.
                    AccountStorage.begin(app, id, config.encryptionServerId)
                }
                completePending()
            }
        }
    }

    fun completePending() {
        synchronized(PendingEnrollment.commitLock) {
            // With no pending logout this returns at once, so the call is harmless when nothing is
            // under way.
            val pending = AccountStorage.pending(app) ?: return
            check(pending.binding == config.encryptionServerId)
            val identity = DeviceIdentity(app)
            // The current identity may be either the pending owner or the pending next id.
            check(identity.id == pending.owner || identity.id == pending.next)
            MessageDatabase(app, pending.owner).use { store ->
                check(socialValue(store, "identity") in listOf(null, pending.owner))
                // Abandoning messages and marking operations either both commit or both roll back.
                store.writableDatabase.beginTransaction()
                try {
                    store.abandonPendingMessages()
                    // Only operations without an error get the pause text, so existing errors are
                    // kept.
                    store.writableDatabase.execSQL(
                        "UPDATE social_operations SET error = ? WHERE error IS NULL",
                        arrayOf(
                            uiText(R.string.copy_1e5f5a07facb, "Отправка приостановлена после выхода из аккаунта")
                        )
                    )
                    store.writableDatabase.setTransactionSuccessful()
                } finally {
                    store.writableDatabase.endTransaction()
                }
            }
            Shumoteka.deactivateAccount(app, pending.owner)
            // Posted to the main thread, so it may run after this method has returned.
            Handler(Looper.getMainLooper()).post {
                BackgroundMusic.deactivateAccount(pending.owner)
            }
            PlaceReminders.pauseAfterLogout(app, pending.owner, pending.binding)
            BackgroundNotifications.stop(app)
            ActivationStore(app).markSignedOut()
            DeviceCredentialStore(app).clear()
            identity.finishLogout(pending.owner, pending.next)
            // If any earlier step throws, this is never reached and the pending record stays in
            // place.
            AccountStorage.finish(app, pending)
            PhotoFiles.clearMemoryCache()
        }
    }
}
