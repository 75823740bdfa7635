package com.welrilio.messenger.location

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.welrilio.messenger.MainActivity
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceIdentity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * "Remind me at the point": a proximity alert of the platform location service per place message.
 * The wish is kept per device id; an alert that fires notifies once and is then cleared.
 */
object PlaceReminders {
    private val mutableChanges = MutableStateFlow(0L)
    val changes: StateFlow<Long> = mutableChanges.asStateFlow()

    private fun prefs(context: Context, owner: String = DeviceIdentity(context).id) =
        context.applicationContext.getSharedPreferences("place_reminders_$owner", Context.MODE_PRIVATE)

    /** Fine location, and on Android 10+ location "all the time", which alerts need in the background. */
    fun permission(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun wanted(context: Context, id: String): Boolean = prefs(context).contains("place:$id")

    fun active(context: Context, id: String): Boolean =
        wanted(context, id) && prefs(context).getBoolean("armed:$id", false) && permission(context)

    fun enable(context: Context, place: PlaceMessage) {
        check(permission(context))
        val manager = context.getSystemService(LocationManager::class.java)!!
        manager.addProximityAlert(place.latitude, place.longitude, place.radius.toFloat(), -1L, intent(context, place.id))
        prefs(context).edit().putString("place:${place.id}", place.body()).putBoolean("armed:${place.id}", true).apply()
        mutableChanges.value += 1
    }

    fun disable(context: Context, id: String) {
        context.getSystemService(LocationManager::class.java)?.removeProximityAlert(intent(context, id))
        prefs(context).edit().remove("place:$id").remove("armed:$id").apply()
        mutableChanges.value += 1
    }

    /** Logout: the account's alerts stop; its wishes stay for when it signs in again. */
    fun pauseAfterLogout(context: Context, owner: String, binding: String) {
        val stored = prefs(context, owner)
        val manager = context.getSystemService(LocationManager::class.java)
        stored.all.keys.filter { it.startsWith("armed:") }.forEach { key ->
            manager?.removeProximityAlert(intent(context, key.removePrefix("armed:")))
        }
        stored.edit().apply { stored.all.keys.filter { it.startsWith("armed:") }.forEach(::remove) }.apply()
        mutableChanges.value += 1
    }

    private fun intent(context: Context, id: String): PendingIntent = PendingIntent.getBroadcast(
        context, id.hashCode(),
        Intent(context, PlaceReminderReceiver::class.java).putExtra("place", id),
        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    internal fun fired(context: Context, id: String) {
        if (!prefs(context).getBoolean("armed:$id", false)) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(
            NotificationChannel(CHANNEL, uiText(R.string.copy_df9d8a5c6711, "Шум на месте · послание у точки"), NotificationManager.IMPORTANCE_DEFAULT),
        )
        // Opens the place's message in its chat.
        val chat = prefs(context).getString("place:$id", null)?.let(PlaceMessage::parse)?.conversationId
        val launch = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_CONVERSATION_ID, chat).putExtra("place", id)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        manager.notify(id.hashCode(), NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle(uiText(R.string.copy_d010ee23f7f6, "✉ Шум на месте"))
            .setContentText(uiText(R.string.copy_df9d8a5c6711, "Шум на месте · послание у точки"))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id.hashCode(), launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build())
        disable(context, id)
    }

    private const val CHANNEL = "place_reminders"
}

/** Receives the proximity alert of a place reminder. */
class PlaceReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("place") ?: return
        if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) PlaceReminders.fired(context, id)
    }
}
