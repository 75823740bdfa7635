/*
 * Controls the direct notification path that runs DirectNotificationService, and reports on it.
 * Whether it is on comes from a stored "direct" preference; when the user never chose, it falls
 * back to needsFallback, so direct delivery defaults on when push cannot be used. startVisible
 * starts the service only when that flag, activation and the network config all allow it. state,
 * delivery and messageNoticeSubmitted update in-memory fields that diagnostics reads back.
 * recordUnread claims one push key per conversation with pending messages in the message database.
 */
package com.welrilio.messenger.notifications

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialEnabled
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.network.BackgroundSyncOutcome
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.SyncDiagnostics
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object BackgroundNotifications {
    /**
     * A free-form status string; it starts at "stopped", and stop resets it to that.
     */
    private val _state = MutableStateFlow("stopped")
    val state: StateFlow<String> = _state.asStateFlow()

    private val submitted = AtomicLong()
    @Volatile private var lastDelivery = "none"
    /**
     * Zero means no "connected" state has been seen in this process.
     */
    @Volatile private var lastConnectedAt = 0L
    @Volatile private var lastNoticeSubmittedAt = 0L

    /**
     * Only the exact value "connected" stamps the time; every other value leaves the last
     * connection time as it was.
     */
    internal fun state(value: String) { _state.value = value; if (value == "connected") lastConnectedAt = System.currentTimeMillis() }
    internal fun delivery(outcome: BackgroundSyncOutcome) { lastDelivery = outcome.name.lowercase(Locale.ROOT) }

    fun messageNotificationsAllowed(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // A missing channel counts as allowed; only a channel switched off by the user blocks.
        return NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            manager.getNotificationChannel("uzel_messages")?.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * True when push is off in the build config, or when Play services reports anything other than
     * SUCCESS.
     */
    fun needsFallback(context: Context): Boolean =
        !PushConfig.fromBuild().isEnabled ||
            GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS

    fun enabled(context: Context): Boolean {
        val preferences = context.getSharedPreferences("notification_delivery", Context.MODE_PRIVATE)
        // An explicit user choice always wins over the automatic default.
        if (preferences.contains("direct")) return preferences.getBoolean("direct", false)
        return needsFallback(context)
    }

    /**
     * The preference is written before the service is started or stopped; apply updates the
     * in-memory value at once, so the enabled check in startVisible already sees the new choice.
     */
    fun setEnabled(context: Context, value: Boolean) {
        context.getSharedPreferences("notification_delivery", Context.MODE_PRIVATE).edit().putBoolean("direct", value).apply()
        if (value) startVisible(context) else stop(context)
    }

    fun startVisible(context: Context) {
        // If any precondition fails, this returns without a state change.
        if (!enabled(context) || !ActivationStore(context).isActivated || !NetworkConfig.fromBuild().isEnabled) return
        try {
            ContextCompat.startForegroundService(context, Intent(context, DirectNotificationService::class.java))
        } catch (exception: Throwable) {
            state("start_failed")
            // A Throwable that is not an Exception is recorded as a fresh Exception with no
            // message.
            SyncDiagnostics.record(context, "direct_notifications_start", exception as? Exception ?: Exception())
        }
    }

    fun stop(context: Context) { state("stopped"); context.stopService(Intent(context, DirectNotificationService::class.java)) }

    /**
     * The counter and timestamp live only in memory, so they restart from zero with each process.
     */
    internal fun messageNoticeSubmitted() { lastNoticeSubmittedAt = System.currentTimeMillis(); submitted.incrementAndGet() }

    /**
     * Each call re-reads the preferences, the notification settings and Play services, so the
     * snapshot reflects the current moment.
     */
    fun diagnostics(context: Context): String {
        val power = context.getSystemService(PowerManager::class.java)!!
        return "notifications: allowed=${messageNotificationsAllowed(context)} direct=${enabled(context)}" +
            " fallback=${needsFallback(context)} state=${_state.value}" +
            " batteryExempt=${power.isIgnoringBatteryOptimizations(context.packageName)}" +
            " lastConnectedAt=$lastConnectedAt lastDelivery=$lastDelivery" +
            " submittedThisProcess=${submitted.get()} lastNoticeSubmittedAt=$lastNoticeSubmittedAt"
    }

    // Claims one push key per conversation with pending messages; keys that already exist are skipped.
    fun recordUnread(context: Context, owner: String = DeviceIdentity(context).id): List<Pair<String, String>> =
        MessageDatabase(context, owner).use { database ->
            if (DeviceIdentity(context).id != owner ||
                database.socialValue("identity") !in listOf(null, owner) ||
                !database.socialEnabled()
            ) return@use emptyList()
            // owner is bound as the query's only argument, and at most 100 conversations are
            // returned.
            database.readableDatabase.rawQuery(
                "SELECT c.conversation_id FROM conversations c WHERE EXISTS (SELECT 1 FROM messages m WHERE m.conversation_id=c.conversation_id AND " +
                    MessageAlerts.pendingSelection + ") LIMIT 100",
                arrayOf(owner)
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        val key = "message-push:" + cursor.getString(0)
                        // The random UUID makes each claim value distinct, even for the same
                        // owner.
                        val value = "$owner:${UUID.randomUUID()}"
                        val writable = database.writableDatabase
                        val values = ContentValues().apply { put("key", key); put("value", value) }
                        // With CONFLICT_IGNORE an existing key makes the insert return -1, so only
                        // newly claimed keys are returned. For example, with two pending
                        // conversations, one of them already claimed, the list holds one pair, and
                        // an immediate repeat call returns an empty list.
                        if (writable.insertWithOnConflict("social_metadata", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L) {
                            add(key to value)
                        }
                    }
                }
            }
        }
}
