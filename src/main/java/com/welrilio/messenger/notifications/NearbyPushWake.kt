package com.welrilio.messenger.notifications

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.RemoteMessage
import com.welrilio.messenger.nearby.relay.SealedSyncService
import com.welrilio.messenger.network.DeviceIdentity

internal object NearbyPushWake {
    /**
     * Starts the nearby relay's internet delivery for this account. Only a high-priority push may
     * start a foreground service from the background, so other pushes are left to the next sync.
     */
    fun handle(context: Context, data: Map<String, String>, priority: Int) {
        if (priority != RemoteMessage.PRIORITY_HIGH || data["event"] != "nearby_relay") return
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, SealedSyncService::class.java)
                    .setAction(SealedSyncService.START)
                    .putExtra("expectedOwner", DeviceIdentity(context).id),
            )
        } catch (refused: RuntimeException) {
            // The system refused a background start; the next sync delivers instead.
        }
    }
}

/**
 * A direct-encryption change that concerns this device: the push names it as the recipient.
 */
internal fun Map<String, String>.isDirectSetupWake(deviceId: String): Boolean = this["recipientDeviceId"] == deviceId
