/*
 * Runs one background message sync pass and turns its result into a BackgroundSyncOutcome for the
 * scheduler. Notifications for locally stored unread messages are posted first; then, if a network
 * route exists, the sync engine runs and notifications are flushed for everything seen in the
 * pass. Between steps the code checks again that the device is still activated and that the
 * identity id has not changed, and ends with COMPLETE if either fails. Transport errors map by
 * their retryable flag, other exceptions map to RETRY, and cancellation is rethrown.
 */
package com.welrilio.messenger.network

import android.content.Context
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.notifications.BackgroundNotifications
import com.welrilio.messenger.notifications.MessagePushHints
import com.welrilio.messenger.notifications.NotificationHelper
import com.welrilio.messenger.notifications.SyncMessageNotifications
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object BackgroundMessageSync {
    suspend fun run(context: Context, config: NetworkConfig): BackgroundSyncOutcome {
        return try {
            runPass(context, config)
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is never reported as a sync outcome.
            throw error
        } catch (error: TransportException) {
            SyncDiagnostics.record(context, "background_notifications_sync", error)
            if (error.retryable) BackgroundSyncOutcome.RETRY else BackgroundSyncOutcome.FAILURE
        } catch (error: Exception) {
            SyncDiagnostics.record(context, "background_notifications_local", error)
            BackgroundSyncOutcome.RETRY
        }
    }

    private suspend fun runPass(context: Context, config: NetworkConfig): BackgroundSyncOutcome {
        if (!ActivationStore(context).isActivated) return BackgroundSyncOutcome.COMPLETE
        if (!config.isEnabled) return BackgroundSyncOutcome.COMPLETE

        DeliveryTiming.point("sync_trigger_worker")

        // Read once; each later check compares the current id with it, so a pass started for one
        // identity stops if the identity changes.
        val accountId = DeviceIdentity(context).id
        val pushConversations = MessagePushHints.pending(context)
        // Collects the conversation keys notified in this pass, in insertion order and without
        // duplicates; the onIncomingCommitted callback also adds to it during the engine run.
        val renderedKeys = linkedSetOf<Pair<String, String>>()
        try {
            renderedKeys += BackgroundNotifications.recordUnread(context, accountId)
            if (!ActivationStore(context).isActivated ||
                DeviceIdentity(context).id != accountId
            ) {
                return BackgroundSyncOutcome.COMPLETE
            }
            // Show cached messages immediately.
            MessagePushHints.flush(
                context,
                (pushConversations + renderedKeys).distinct(),
                allowIncomingMax = false
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A preflight failure is only recorded, and the network sync still goes ahead.
            SyncDiagnostics.record(context, "background_notifications_preflight", error)
        }

        if (!ActivationStore(context).isActivated ||
            DeviceIdentity(context).id != accountId
        ) {
            return BackgroundSyncOutcome.COMPLETE
        }
        // No route means the pass is worth trying later, so this returns RETRY, not FAILURE.
        if (!context.hasInternetRoute()) return BackgroundSyncOutcome.RETRY

        // NonCancellable lets an engine run that has started finish even if the calling coroutine
        // is cancelled.
        val result = withContext(NonCancellable) {
            SyncEngine.runFreshWithResource(
                resource = { MessageDatabase(context, accountId) },
                createEngine = { database ->
                    val credentialStore = DeviceCredentialStore(context)
                    SyncEngine(
                        store = database,
                        transport = SocialMessageTransport(
                            legacy = HttpMessageTransport(config) {
                                // Throws instead of producing a header once the device is
                                // deactivated or the identity changes, so no request is signed for
                                // a stale account.
                                check(
                                    ActivationStore(context).isActivated &&
                                        DeviceIdentity(context).id == accountId,
                                )
                                // Stored credentials for this account take precedence, and the
                                // configured API token is the fallback bearer header.
                                credentialStore.load(accountId)?.authorizationHeader
                                    ?: ("Bearer ${config.apiToken}")
                            },
                            database = database,
                            deviceId = accountId,
                            serverUrl = config.encryptionServerId,
                            currentDeviceId = { DeviceIdentity(context).id },
                        ).apply {
                            attachNearbyInternet(context)
                            attachBrowserMessages(context, config)
                        },
                        accountId = accountId,
                    ).apply {
                        // Pending push-hint conversations for this account are read lazily, each
                        // time the engine asks for them.
                        pendingConversations = { MessagePushHints.conversations(context, accountId) }
                        onIncomingCommitted = {
                            SyncMessageNotifications.committed(context, accountId) { renderedKeys += it }
                        }
                    }
                },
            )
        }
        if (!ActivationStore(context).isActivated ||
            DeviceIdentity(context).id != accountId
        ) {
            return BackgroundSyncOutcome.COMPLETE
        }

        // Runs a second time so that messages stored by the sync run also get unread
        // notifications.
        val unreadKeys = BackgroundNotifications.recordUnread(context, accountId)

        // Example: hints [a, b], rendered [b, c] and unread [c, d] flush as [a, b, c, d].
        val transferredSinceStart = (pushConversations + renderedKeys + unreadKeys).distinct()
        NotificationHelper.refreshConversationTitles(context)
        // The third argument is true only when no follow-up is needed and there were no permanent
        // failures.
        MessagePushHints.flush(
            context,
            transferredSinceStart,
            !result.needsFollowUp && result.permanentFailures == 0
        )
        // Even when the engine reports no follow-up, a remaining hint whose second element starts
        // with "accountId:" forces RETRY.
        if (!result.needsFollowUp) {
            val hasPendingDescendant = MessagePushHints.pending(context)
                .any { it.second.startsWith("$accountId:") }
            if (hasPendingDescendant) return BackgroundSyncOutcome.RETRY
        }

        // CONTINUE takes precedence over needsFollowUp, but only when there is no retry request
        // and no permanent failure.
        return if (
            result.supplementalContinuation &&
            !result.shouldRetry &&
            result.permanentFailures == 0
        ) {
            BackgroundSyncOutcome.CONTINUE
        } else if (result.needsFollowUp) {
            BackgroundSyncOutcome.RETRY
        } else {
            BackgroundSyncOutcome.COMPLETE
        }
    }
}
