/*
 * Keeps an incoming call able to ring while the app is in the background by running one call-list
 * fetch as a foreground service. onStartCommand enters the foreground at once, then starts one
 * main-thread coroutine that polls AudioCalls when the intent asks for it and stops this start
 * when that coroutine ends. onDestroy cancels any coroutine still running.
 */
package com.welrilio.messenger.calls

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Started by an incoming-call push ("verifyWakeup"): stays in the foreground while it fetches the
 * call list once, so the call can ring from the background, then stops.
 */
class IncomingCallService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Entering the foreground comes before any work. The phone-call service type is used on
        // API 30 and above, and no type below that.
        ServiceCompat.startForeground(
            this,
            CallNotifications.VERIFYING,
            CallNotifications.verifying(this),
            if (Build.VERSION.SDK_INT >= 30) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0,
        )
        scope.launch {
            try {
                // A null intent, or one without the flag, skips the poll, so the finally block
                // stops the service straight away.
                if (intent?.getBooleanExtra("verifyWakeup", false) == true) {
                    // The poll is capped at 8 seconds. On timeout withTimeoutOrNull returns null
                    // and the service still stops.
                    withTimeoutOrNull(8_000) { AudioCalls.get(this@IncomingCallService).poll() }
                }
            } finally {
                // stopSelf(startId) stops the service only if no later start has arrived, so a
                // newer push keeps it alive for its own poll.
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope ends an unfinished poll when the system destroys the service.
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
