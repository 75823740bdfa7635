/*
 * Runs a foreground service that, for a bounded window, repeatedly drives a sealed sync worker on
 * a background coroutine and stops itself when the window ends, the worker reports STOPPED, or a
 * start check fails. A START intent carrying a canonical owner id posts an ongoing notification,
 * registers a default-network callback and launches two coroutines: a deadline and the sync loop.
 * Network changes, WAKE intents and repeated STARTs for the same owner all feed a conflated signal
 * channel that cuts the loop's wait short. stop and finish share the stopped flag, the job handles
 * and the callback, and cleanup always ends in finish on the main thread.
 */
package com.welrilio.messenger.nearby.relay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.welrilio.messenger.MainActivity
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.nearby.NearbyWaitPolicy
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.SyncProgress
import com.welrilio.messenger.notifications.MessageAlerts
import com.welrilio.messenger.notifications.NotificationHelper
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

class SealedSyncService : Service() {
    /**
     * Bundles the owner id, the worker the loop drives and a flush step; the loop's finally block
     * stops the worker and closes it.
     */
    interface Backend : AutoCloseable {
        val owner: String
        val worker: SealedSyncWorker
        fun flush()
    }

    /**
     * Main.immediate keeps stop and finish on the main thread, and the SupervisorJob keeps a
     * failing child from cancelling its sibling.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Set by stop or finish and never cleared here, so once set every later START is turned into a
     * stop.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * Atomic because the IO loop installs it while stop, on the main thread, reads it to halt the
     * worker early.
     */
    private val backend = AtomicReference<Backend?>()
    /**
     * Conflated, so any number of signals sent between two loop reads collapse into one, and
     * trySend never suspends.
     */
    internal val signals = Channel<Unit>(Channel.CONFLATED)
    private var job: Job? = null
    private var deadline: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Recorded on the first accepted START so later STARTs can be compared against it.
     */
    private var expectedOwner: String? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // WAKE only nudges a live run; otherwise it falls through and, not being START, stops the
        // service.
        if (intent?.action == WAKE && job != null && !stopped.get()) {
            signals.trySend(Unit)
            return START_NOT_STICKY
        }
        if (intent?.action != START || stopped.get()) {
            stop(); return START_NOT_STICKY
        }
        // The owner must be a canonical UUID string.
        val owner = intent.getStringExtra("expectedOwner")
            ?.takeIf { value -> runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false) }
            ?: run {
                // A missing or non-canonical owner stops the service, e.g. an uppercase UUID fails
                // because UUID.toString returns lowercase.
                stop(); return START_NOT_STICKY
            }
        if (job != null) {
            // A START for a different owner ends the whole run rather than switching owners.
            if (owner != expectedOwner) stop() else signals.trySend(Unit)
            return START_NOT_STICKY
        }
        expectedOwner = owner
        // Counters are reset only for a fresh run, never for a nudge.
        passes.value = 0
        failed.value = false
        try {
            // Any exception while building the channel, notification or foreground state stops the
            // service before any coroutine starts.
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    uiText(R.string.copy_c5d3ec1e97b4, "Шум рядом"),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
            val pendingIntent = PendingIntent.getActivity(
                this,
                NOTICE,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // This action comes back through onStartCommand with STOP, which is not START, so it
            // stops the run.
            val stopIntent = PendingIntent.getService(
                this,
                NOTICE,
                Intent(this, SealedSyncService::class.java).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notice = NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_nearby_notification)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setShowWhen(false)
                .setContentTitle(uiText(R.string.copy_c5d3ec1e97b4, "Шум рядом"))
                .setContentText(uiText(R.string.copy_9a2000a9ddea, "Доставка сохранённых посланий · до 10 минут"))
                .setContentIntent(pendingIntent)
                .setSilent(true)
                .setOngoing(true)
                .addAction(0, uiText(R.string.copy_bb5bdd176cdf, "Отключить"), stopIntent)
                .build()
            // Q and later pass a foreground service type, remote messaging from API 34 and
            // connected device before it; older releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(
                NOTICE,
                notice,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING else ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            ) else startForeground(NOTICE, notice)
        } catch (_: Exception) {
            stop(); return START_NOT_STICKY
        }
        // Set only once the service is in the foreground.
        running.value = true
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                signals.trySend(Unit)
            }

            override fun onLost(network: Network) {
                signals.trySend(Unit)
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                signals.trySend(Unit)
            }
        }
        try {
            getSystemService(ConnectivityManager::class.java)!!
                .registerDefaultNetworkCallback(callback)
            // Stored only after registration succeeds, so finish never unregisters a callback that
            // was not registered.
            networkCallback = callback
        } catch (_: Exception) {
            stop(); return START_NOT_STICKY
        }
        // After WINDOW, 600000 ms, stop runs on the main thread whatever the loop is doing.
        deadline = scope.launch { delay(WINDOW); stop() }
        job = scope.launch(Dispatchers.IO) {
            try {
                // No test backend may be installed here.
                if (testBackend.get() != null) error("Check failed.")
                val candidate: (Context, String) -> Backend = Companion::openBackend
                val current = candidate(applicationContext, owner)
                // Stored before the owner check so the finally block still stops and closes it if
                // that check throws.
                backend.set(current)
                if (current.owner != owner) error("Check failed.")
                ensureActive()
                // stop may have arrived while the backend was opening.
                if (stopped.get()) error("Check failed.")
                // The first pass always runs as CHANGED.
                var signal = SealedSyncWorker.Signal.CHANGED
                while (isActive && !stopped.get()) {
                    // Connectivity and power state are read fresh on every pass.
                    val result = current.worker.runOnce(online(), helpingAllowed(), signal)
                    if (result.state == SealedSyncWorker.State.STOPPED) break
                    if (result.state == SealedSyncWorker.State.COMPLETE || result.state == SealedSyncWorker.State.RETRY) {
                        // A flush failure is ignored; only COMPLETE or RETRY passes are counted.
                        runCatching { current.flush() }
                        passes.value += 1
                    }
                    // The wait is split: with nextAfterMillis 60000 the loop sleeps 15000 ms,
                    // takes a signal that arrived meanwhile, else waits up to 45000 ms more for
                    // one; a timeout yields IDLE. With 0 the wait becomes 1 ms and CHANGED needs
                    // an already queued signal.
                    val wait = result.nextAfterMillis.coerceAtLeast(1L)
                    val firstWait = minOf(wait, 15_000L)
                    delay(firstWait)
                    val changed = signals.tryReceive().isSuccess || (wait > firstWait && withTimeoutOrNull(wait - firstWait) { signals.receive(); true } == true)
                    signal =
                        if (changed) SealedSyncWorker.Signal.CHANGED else SealedSyncWorker.Signal.IDLE
                }
            } catch (failure: CancellationException) {
                // Rethrown so cancellation does not count as a failure; finally still runs.
                throw failure
            } catch (failure: Exception) {
                // Any other exception, including the failed checks above, marks the run as failed.
                failed.value = true
            } finally {
                // getAndSet(null) lets only one path close the backend, and the worker is stopped
                // before closing.
                backend.getAndSet(null)?.let { value ->
                    runCatching { value.worker.stop() }
                    runCatching { value.close() }
                }
                // NonCancellable lets finish run even though stop cancelled this job.
                withContext(NonCancellable + Dispatchers.Main.immediate) { finish() }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * False when there is no active network or it lacks internet capability.
     */
    private fun online(): Boolean {
        val manager = getSystemService(ConnectivityManager::class.java)!!
        return manager.getNetworkCapabilities(manager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    private fun helpingAllowed(): Boolean {
        // A null receiver just returns the sticky battery intent, which may be null.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Example: level 45 and scale 50 give 90; missing extras pass null. The Long product keeps
        // the multiply from overflowing.
        val percent = if (level >= 0 && scale > 0) ((level.toLong() * 100L) / scale).toInt() else null
        return NearbyWaitPolicy.powerAllows(
            percent,
            (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0,
            getSystemService(PowerManager::class.java)!!.isPowerSaveMode,
        )
    }

    /**
     * While the job is still running, finish is left to its finally block; with no job
     * (isCompleted is null, so the test is true) or a completed one, finish runs here.
     */
    private fun stop() {
        stopped.set(true)
        backend.get()?.worker?.stop()
        job?.cancel()
        deadline?.cancel()
        if (job?.isCompleted != false) finish()
    }

    /**
     * Can run more than once, for instance from onDestroy after the loop already finished;
     * clearing networkCallback keeps the second call from unregistering again.
     */
    private fun finish() {
        stopped.set(true)
        deadline?.cancel()
        networkCallback?.let { callback ->
            runCatching {
                getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(callback)
            }
        }
        networkCallback = null
        running.value = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Swiping the app away ends the run.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        stop()
    }

    override fun onDestroy() {
        // Closing the channel makes later trySend calls fail quietly, and cancelling the scope
        // ends any remaining coroutine.
        stop(); signals.close(); scope.cancel(); super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Shared with observers outside the service; true from foreground start until finish.
         */
        val running = MutableStateFlow(false)
        /**
         * Counts COMPLETE or RETRY passes of the current run.
         */
        val passes = MutableStateFlow(0)
        val failed = MutableStateFlow(false)
        /**
         * When set, the sync loop fails at startup instead of opening a backend.
         */
        internal val testBackend = AtomicReference<((Context, String) -> Backend)?>(null)
        /**
         * Fails unless the device identity matches owner; if anything after opening the database
         * throws, the database is closed and the error rethrown.
         */
        private fun openBackend(context: Context, owner: String): Backend {
            val currentOwner = DeviceIdentity(context).id
            check(currentOwner == owner)
            val database = MessageDatabase(context)
            return try {
                val config = NetworkConfig.fromBuild()
                // The supplied lambda throws whenever it is invoked, so any path that calls it
                // fails the run.
                val direct = DirectEncryption(database, config.encryptionServerId, owner) { _, _, _ ->
                    error("Use existing protected context")
                }
                val credentials = AndroidSealedCredentials.open(context, database, direct, owner, config)
                object : Backend {
                    override val owner = owner
                    override val worker = credentials.sync
                    override fun flush() {
                        // Runs the flush inside credentials.access.current, creating the channel,
                        // showing one notification per flushed message and then publishing
                        // progress.
                        credentials.access.current(null) {
                            NotificationHelper.createChannel(context)
                            MessageAlerts.flushNearby(database, owner) { message ->
                                NotificationHelper.showNewMessage(context, message.conversationId, senderDeviceId = message.senderDeviceId, clientMessageId = message.clientId)
                            }
                            SyncProgress.publish()
                        }
                    }
                    override fun close() {
                        // The database is closed even if closing the credentials throws.
                        try { credentials.close() } finally { database.close() }
                    }
                }
            } catch (failure: Throwable) {
                database.close(); throw failure
            }
        }
        const val START = "nearby.sealed.sync.START"
        const val WAKE = "nearby.sealed.sync.WAKE"
        const val STOP = "nearby.sealed.sync.STOP"

        const val CHANNEL = "nearby_sealed_sync"

        const val NOTICE = 5744

        /**
         * Ten minutes in milliseconds; also bounds the deadline coroutine.
         */
        const val WINDOW = 10 * 60 * 1000L
    }
}
