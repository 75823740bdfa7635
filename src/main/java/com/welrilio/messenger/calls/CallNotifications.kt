/*
 * Builds and posts the call notifications for three phases: a short silent one while an incoming
 * call is being connected, the incoming-call notification with answer and decline actions and a
 * full-screen intent, and a low-importance one for a call in progress. Each builder creates its
 * channel right before building, because a notification can only appear on a channel that exists.
 * Taps that open or answer the call go to CallActivity, and decline or end go to
 * CallActionReceiver. The pending intents are kept apart by their request codes and data URIs. The
 * id constants are public so callers can post or cancel the returned notifications.
 */
package com.welrilio.messenger.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * Id of the main incoming-call channel. It is created with no sound and no vibration, so this
 * channel itself never rings.
 */
private const val CHANNEL = "shumim_incoming_calls_v2"

object CallNotifications {
    /**
     * Notification ids. incoming() posts and cancel() removes only INCOMING; the ONGOING and
     * VERIFYING notifications are returned for the caller to post under these ids.
     */
    const val INCOMING = 3001
    const val ONGOING = 3002
    const val VERIFYING = 3006

    /**
     * Throws a NullPointerException if the system service lookup returns null.
     */
    private fun manager(context: Context) =
        context.getSystemService(NotificationManager::class.java)!!

    /**
     * Below API 34 this returns true without asking. From API 34 the platform decides whether the
     * app may use full-screen intents.
     */
    fun fullScreenAllowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager(context).canUseFullScreenIntent()

    fun settings(context: Context) {
        // On API 34+ without full-screen permission, this opens the page that grants that
        // permission for this package. Otherwise it opens the app's notification settings.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !fullScreenAllowed(context)) {
            Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context.packageName}"))
        } else {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        }
        context.startActivity(intent)
    }

    /**
     * The channel is low importance and the notification is silent. FOREGROUND_SERVICE_IMMEDIATE
     * shows it without the usual foreground-service delay, and it removes itself after 10 seconds.
     */
    fun verifying(context: Context): Notification {
        val id = "shumim_call_verification"
        manager(context).createNotificationChannel(
            NotificationChannel(id, uiText(R.string.copy_b306f68af10f, "Подключение входящего звонка"), NotificationManager.IMPORTANCE_LOW),
        )
        return NotificationCompat.Builder(context, id)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setSmallIcon(R.drawable.ic_uzel_notification)
            .setContentTitle("shumIM")
            .setContentText(uiText(R.string.copy_dc46edfde28d, "Подключаем входящий звонок…"))
            .setTimeoutAfter(10_000)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    fun incoming(context: Context, call: CallUi, fallback: Boolean = false) {
        try {
            // Posting again under INCOMING replaces any earlier incoming notification. A
            // SecurityException is swallowed, so the caller goes on as if it had been posted.
            manager(context).notify(INCOMING, incomingNotification(context, call, fallback))
        } catch (e: SecurityException) {
        }
    }

    fun incomingNotification(context: Context, call: CallUi, fallback: Boolean = false): Notification {
        val manager = manager(context)
        // The fallback flag only picks the channel and turns on the insistent flag at the end.
        val channelId = if (fallback) "shumim_call_fallback_v2" else CHANNEL
        // The main channel is created on every call, in fallback mode too. Its sound and vibration
        // stay fixed once the platform has stored the channel, so changing them here has no effect
        // on existing installs.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, uiText(R.string.copy_3bebbce8937f, "Входящие звонки"), NotificationManager.IMPORTANCE_HIGH).apply {
                description = uiText(R.string.copy_f1f20e1019a4, "Экран входящего звонка; мелодия и вибрация звучат до ответа")
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
        )
        // The fallback channel carries its own ringtone and vibration, for when ringing cannot
        // come from elsewhere. As with any channel, these settings are kept from its first
        // creation.
        if (fallback) manager.createNotificationChannel(
            NotificationChannel(channelId, uiText(R.string.copy_72ed525765dd, "Звонки при ограничении фоновой работы"), NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(
                    Uri.parse("android.resource://${context.packageName}/${R.raw.punk_incoming}"),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
                )
                enableVibration(true)
                // The values alternate off and on, starting with off: no delay, buzz for 450 ms,
                // pause 230, buzz 450, then pause 900, about 2 seconds per cycle.
                vibrationPattern = longArrayOf(0, 450, 230, 450, 900)
            },
        )
        val caller = Person.Builder().setName(call.name).setImportant(true).build()
        return NotificationCompat.Builder(context, channelId)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setSmallIcon(R.drawable.ic_uzel_notification)
            .setContentTitle(call.name)
            .setContentText(
                if (call.videoCall) {
                    uiText(R.string.copy_98b1595b4a75, "Входящий видеозвонок")
                } else {
                    uiText(R.string.copy_883f689bee07, "Входящий аудиозвонок")
                },
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, stop(context, call.id), open(context, call.id, true)).setIsVideo(call.videoCall))
            .setContentIntent(open(context, call.id, false))
            .setFullScreenIntent(open(context, call.id, false), true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(45_000)
            .build()
            .apply {
                // On the fallback channel the ringtone repeats until the notification is handled.
                if (fallback) flags = flags or NotificationCompat.FLAG_INSISTENT
            }
    }

    fun ongoing(context: Context): Notification {
        val id = "shumim_call_active"
        manager(context).createNotificationChannel(
            NotificationChannel(id, uiText(R.string.copy_b3791e3a090b, "Текущий звонок"), NotificationManager.IMPORTANCE_LOW),
        )
        // Reads the current call state at build time, so the text reflects the moment of the call
        // and does not update on its own. With no call, the title falls back to the app name and
        // the intents carry an empty id.
        val call = AudioCalls.get(context).state.value
        return NotificationCompat.Builder(context, id)
            .setSmallIcon(R.drawable.ic_uzel_notification)
            .setContentTitle(call?.name ?: "shumIM")
            .setContentText(
                if (call?.video?.local == true) {
                    uiText(R.string.copy_83acd7ff9824, "Видеозвонок · камера и микрофон включены")
                } else {
                    uiText(R.string.copy_f56135bc547c, "Звонок · микрофон используется")
                },
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(open(context, call?.id ?: "", false))
            .addAction(0, uiText(R.string.copy_8be2bbf39a83, "Завершить"), stop(context, call?.id ?: ""))
            .build()
    }

    /**
     * Only the incoming notification is cancelled; the ongoing and verifying ones are left alone.
     */
    fun cancel(context: Context) = manager(context).cancel(INCOMING)

    private fun open(context: Context, id: String, answer: Boolean) =
        PendingIntent.getActivity(
            context,
            if (answer) 3003 else 3004,
            Intent(context, CallActivity::class.java)
                .setData(Uri.parse("shumim-call://$id/${if (answer) "answer" else "open"}"))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("callId", id)
                .putExtra("answer", answer),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * One broadcast serves both decline and end, with request code 3005 and a URI ending in /end
     * carrying the call id.
     */
    private fun stop(context: Context, id: String) =
        PendingIntent.getBroadcast(
            context,
            3005,
            Intent(context, CallActionReceiver::class.java).setData(Uri.parse("shumim-call://$id/end")).putExtra("callId", id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
