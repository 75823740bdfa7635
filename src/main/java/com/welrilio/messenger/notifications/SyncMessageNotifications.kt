package com.welrilio.messenger.notifications

import android.content.Context
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.network.AppForeground
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.SyncDiagnostics
import java.util.concurrent.CancellationException

object SyncMessageNotifications {
    private fun isCurrentOwner(
        context: Context,
        owner: String,
    ): Boolean {
        return ActivationStore(context).isActivated &&
            DeviceIdentity(context).id == owner
    }

    fun committed(
        context: Context,
        owner: String,
        onCreated: (List<Pair<String, String>>) -> Unit = {},
    ) {
        if (!isCurrentOwner(context, owner)) return
        try {
            NotificationHelper.refreshConversationTitles(context)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            SyncDiagnostics.record(context, "notifications_refresh_after_commit", error)
        }
        if (!isCurrentOwner(context, owner)) return
        // Background notifications are only produced while the app is not visible.
        if (AppForeground.visible.value) return
        try {
            onCreated(BackgroundNotifications.recordUnread(context, owner))
            // Ownership is checked again before flushing pending push hints.
            if (isCurrentOwner(context, owner)) {
                MessagePushHints.flush(
                    context,
                    hints = MessagePushHints.pending(context),
                    allowIncomingMax = false,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            SyncDiagnostics.record(context, "notifications_after_commit", error)
        }
    }
}
