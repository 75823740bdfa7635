/*
 * Turns push data messages into local work: a sync request, a nearby-relay wake, an incoming-call
 * check, or a notification. Every message is dropped unless the app is activated and any
 * recipientDeviceId present matches this device's id. Message and contact events log delivery
 * diagnostics and request a sync before any notification is shown. Contact and group notifications
 * appear only when their receipt store's record call returns true.
 */
package com.welrilio.messenger.notifications

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.calls.AudioCalls
import com.welrilio.messenger.calls.IncomingCallService
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.SyncScheduler
import com.welrilio.messenger.network.TransferDiagnostics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class UzelMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushBootstrap.registerToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val context: Context = this
        // Before activation, push messages cause no work at all.
        if (!ActivationStore(context).isActivated) return
        val recipient = message.data["recipientDeviceId"]
        // A missing recipientDeviceId lets the message through; only a present, mismatched id
        // drops it.
        if (recipient != null && recipient != DeviceIdentity(context).id) return
        val event = message.data["event"] ?: return
        when (event) {
            "direct_encryption_changed" ->
                if (message.data.isDirectSetupWake(DeviceIdentity(context).id)) {
                    // This wake asks for a sync that is not expedited, and only when the payload passes
                    // isDirectSetupWake for this device.
                    SyncScheduler.requestFromPush(applicationContext, expedited = false)
                }
            "nearby_relay" -> NearbyPushWake.handle(applicationContext, message.data, message.priority)
            "incoming_call" -> {
                // Calls need recipientDeviceId present and equal to this device's id, so a call
                // push without the field is dropped.
                if (message.data["recipientDeviceId"] != DeviceIdentity(context).id) return
                try {
                    // When the foreground service starts, the method returns and the direct poll
                    // below never runs.
                    ContextCompat.startForegroundService(
                        this,
                        Intent(this, IncomingCallService::class.java)
                            .putExtra("verifyWakeup", true),
                    )
                    return
                } catch (error: RuntimeException) {
                    // The foreground service could not be started; poll for the call directly.
                }
                // runBlocking holds the push-handling thread while poll runs on the main thread,
                // for at most 8 seconds.
                runBlocking {
                    try {
                        // On expiry withTimeout throws a cancellation exception, which is a
                        // RuntimeException, so the catch below swallows it like any poll failure.
                        withTimeout(8_000) {
                            withContext(Dispatchers.Main) {
                                AudioCalls.get(applicationContext).poll()
                            }
                        }
                    } catch (error: Exception) {
                        // Best-effort poll; failures are ignored.
                    }
                }
            }
            NEW_MESSAGE_EVENT, "group_added", "contact_request", "contact_accepted", "contact_removed" -> {
                val isContactEvent = event in setOf("contact_request", "contact_accepted", "contact_removed")
                val selfDeviceId = DeviceIdentity(context).id
                // Pushes that this device itself sent are ignored.
                if (message.data["senderDeviceId"] == selfDeviceId) return
                // Contact events need an explicit recipient that matches this device.
                if (isContactEvent && message.data["recipientDeviceId"] != selfDeviceId) return
                // Push delivery latency measured from the FCM send time.
                val pushAgeMs = if (message.sentTime > 0L) {
                    // Example: sentTime 10_000 and a current time of 10_350 give 350. A sentTime
                    // of zero or less gives -1.
                    System.currentTimeMillis() - message.sentTime
                } else {
                    -1L
                }
                TransferDiagnostics.signal(
                    name = "push",
                    "age_ms" to pushAgeMs,
                    "priority" to message.priority.toLong(),
                    "original_priority" to message.originalPriority.toLong(),
                    "ttl_s" to message.ttl.toLong(),
                )
                val conversationId = message.data["conversationId"]
                // When record returns true for a new message, only the sync runs and no
                // notification is shown here. Otherwise the code falls through to sync and notify.
                if (
                    event == NEW_MESSAGE_EVENT &&
                    conversationId != null &&
                    MessagePushHints.record(applicationContext, conversationId)
                ) {
                    SyncScheduler.requestFromPush(applicationContext)
                    return
                }
                SyncScheduler.requestFromPush(applicationContext)
                if (isContactEvent) {
                    val senderId = message.data["senderDeviceId"] ?: return
                    // The revision must parse and be positive. A value such as "0", "-3" or "abc"
                    // skips the notification, but the sync has already been requested.
                    val revision = message.data["contactRevision"]?.toLongOrNull()
                        ?.takeIf { it > 0L }
                        ?: return
                    // Shows the contact change only when record returns true for this device,
                    // sender and revision.
                    if (!ContactPushReceipts.record(applicationContext, selfDeviceId, senderId, revision)) return
                    NotificationHelper.showContactChange(
                        context = applicationContext,
                        senderDeviceId = senderId,
                        kind = event,
                        contactRevision = revision,
                    )
                    return
                }
                if (event == "group_added") {
                    // A group_added push without eventId still syncs but shows nothing.
                    val eventId = message.data["eventId"] ?: return
                    if (!GroupPushReceipts.record(applicationContext, selfDeviceId, eventId)) return
                }
                // Reached by new_message and group_added. It passes both the push's conversationId
                // and the build-configured one.
                NotificationHelper.showNewMessage(
                    applicationContext,
                    message.data["conversationId"],
                    NetworkConfig.fromBuild().conversationId,
                    senderDeviceId = message.data["senderDeviceId"],
                    event = event,
                )
            }
        }
    }

    private companion object {
        const val NEW_MESSAGE_EVENT = "new_message"
    }
}
