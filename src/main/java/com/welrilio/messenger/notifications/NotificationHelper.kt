package com.welrilio.messenger.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.welrilio.messenger.MainActivity
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialConversation
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.photoPreview

// Message and contact notifications, posted to the "uzel_messages" channel: one per conversation
// (tagged with its id), which opens that conversation.
internal object NotificationHelper {
    const val CHANNEL = "uzel_messages"
    private const val NOTICE_ID = 1001

    fun createChannel(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, uiText(R.string.copy_3e0ccd92fa15, "Сообщение"), NotificationManager.IMPORTANCE_HIGH),
        )
    }

    /**
     * Without a conversation id the fallback conversation is opened. The text is the message's
     * preview when it is stored here, else the conversation's last preview.
     */
    fun showNewMessage(
        context: Context,
        conversationId: String?,
        fallbackConversationId: String? = null,
        senderDeviceId: String? = null,
        event: String = "new_message",
        clientMessageId: String? = null,
    ) {
        val chat = conversationId ?: fallbackConversationId ?: return
        val (title, text) = MessageDatabase(context).use { database ->
            val conversation = database.socialConversation(chat)
            val message = clientMessageId?.let { database.storedMessage(it, chat) }
                ?.takeIf { senderDeviceId == null || it.senderDeviceId == senderDeviceId }
            conversation?.title to (message?.body?.let(::photoPreview) ?: conversation?.preview.takeIf { event != "group_added" })
        }
        post(context, chat, title, text ?: uiText(R.string.copy_3e0ccd92fa15, "Сообщение"), conversationIntent(context, chat))
    }

    fun showContactChange(context: Context, senderDeviceId: String, kind: String, contactRevision: Long) {
        val name = MessageDatabase(context).use { database ->
            database.socialSnapshot()?.contacts?.firstOrNull { it.participant.deviceId == senderDeviceId }
                ?.participant?.displayName
        }
        val text = if (kind == "contact_request") uiText(R.string.copy_63b3787139e4, "Запрос в «Свои»") else null
        val open = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_CONTACTS, true)
        post(context, "contact:$senderDeviceId", name, text, open)
    }

    // Posted notifications keep their text and take the conversation's current title.
    fun refreshConversationTitles(context: Context) {
        val posted = context.getSystemService(NotificationManager::class.java)?.activeNotifications.orEmpty()
            .filter { it.id == NOTICE_ID && it.tag != null && !it.tag.startsWith("contact:") }
        if (posted.isEmpty()) return
        MessageDatabase(context).use { database ->
            posted.forEach { notice ->
                val title = database.socialConversation(notice.tag)?.title ?: return@forEach
                val text = notice.notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString()
                post(context, notice.tag, title, text, conversationIntent(context, notice.tag), alert = false)
            }
        }
    }

    fun dismissConversation(context: Context, conversationId: String) {
        NotificationManagerCompat.from(context).cancel(conversationId, NOTICE_ID)
    }

    private fun conversationIntent(context: Context, conversationId: String) =
        Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_CONVERSATION_ID, conversationId)

    private fun post(context: Context, tag: String, title: String?, text: String?, open: Intent, alert: Boolean = true) {
        if (!BackgroundNotifications.messageNotificationsAllowed(context)) return
        createChannel(context)
        val notice = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.uzel_mark)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setOnlyAlertOnce(!alert)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    tag.hashCode(),
                    open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
        try {
            NotificationManagerCompat.from(context).notify(tag, NOTICE_ID, notice)
            if (alert) BackgroundNotifications.messageNoticeSubmitted()
        } catch (denied: SecurityException) {
            // The notification permission was withdrawn meanwhile.
        }
    }
}
