package com.welrilio.messenger.notifications

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.BackgroundMessageSync
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.SyncDiagnostics
import com.welrilio.messenger.network.SyncScheduler
import com.welrilio.messenger.network.authenticatedTransport
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Message delivery without push: follows the server's change feed and runs a background sync pass
 * for every change, every regained network and every start, so message notifications still come.
 */
class DirectNotificationService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pump: DirectNotificationPump? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationHelper.createChannel(this)
        startForeground(
            NOTICE,
            NotificationCompat.Builder(this, NotificationHelper.CHANNEL)
                .setSmallIcon(R.drawable.uzel_mark)
                .setContentTitle(uiText(R.string.copy_3e0ccd92fa15, "Сообщение"))
                .setSilent(true)
                .setOngoing(true)
                .build(),
        )
        val running = pump ?: DirectNotificationPump(
            sync = { BackgroundMessageSync.run(this, NetworkConfig.fromBuild()).also(BackgroundNotifications::delivery) },
            onFailure = { SyncDiagnostics.record(this, "direct_notifications", it) },
        ).also { started ->
            pump = started
            scope.launch { started.run() }
            scope.launch { SyncScheduler.serverChanges.collect { started.wake() } }
            scope.launch { SyncScheduler.networkAvailable.filter { it == true }.collect { started.wake() } }
            scope.launch {
                val transport = authenticatedTransport(this@DirectNotificationService)
                SyncScheduler.followChanges { cursor ->
                    JSONObject(transport.request("GET", "/v2/changes?cursor=${URLEncoder.encode(cursor, "UTF-8")}", null)).getString("cursor")
                }
            }
            BackgroundNotifications.state("connected")
        }
        running.wake()
        return START_STICKY
    }

    override fun onDestroy() {
        pump?.close()
        scope.cancel()
        BackgroundNotifications.state("stopped")
        super.onDestroy()
    }

    private companion object {
        const val NOTICE = 1002
    }
}
