/*
 * Resets the device to a fresh identity, so it can rejoin with a new invite. begin records the
 * rejoin for the current device id and then runs the reset right away. completePendingReset also
 * runs at startup, so a reset cut short by the process ending is finished on the next launch. Both
 * hold PendingEnrollment.commitLock, so neither overlaps another holder of that lock.
 */
package com.welrilio.messenger

import android.content.Context
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.resetSocialIdentity
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.PendingEnrollment
import com.welrilio.messenger.network.ShumRecoveryController

class RejoinCoordinator(context: Context) {
    private val appContext = context.applicationContext
    private val activationStore = ActivationStore(appContext)
    private val credentialStore = DeviceCredentialStore(appContext)
    private val deviceIdentity = DeviceIdentity(appContext)

    fun begin() {
        synchronized(PendingEnrollment.commitLock) {
            // A pending shum-number save or restore blocks the rejoin; check throws
            // IllegalStateException carrying the localized message, which the access-revoked
            // screen shows.
            check(!ShumRecoveryController.hasPending(appContext)) {
                uiText(
                    R.string.copy_ba19f4aa0a5d,
                    "Сначала заверши сохранение или восстановление шум\u2011номера"
                )
            }
            activationStore.beginRejoin(deviceIdentity.id)
            completePendingReset()
        }
    }

    /** Completes an already-journaled local reset. It never invents a new pending intent. */
    fun completePendingReset() {
        synchronized(PendingEnrollment.commitLock) {
            // Without a recorded rejoin there is nothing to finish, so an ordinary startup returns
            // here.
            val pendingDeviceId = activationStore.pendingRejoinDeviceId ?: return
            credentialStore.clear()
            deviceIdentity.replaceIfCurrent(pendingDeviceId)
            MessageDatabase(appContext).use { db ->
                db.abandonPendingMessages()
                db.resetSocialIdentity(deviceIdentity.id)
            }
            appContext.getSharedPreferences(AccountStorage.draftsName(appContext), Context.MODE_PRIVATE)
                .edit().clear().commit()
            // Runs last, so a failure anywhere above leaves the rejoin recorded and the next start
            // repeats the reset.
            activationStore.finishRejoin()
        }
    }
}
