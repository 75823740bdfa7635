/*
 * Runs a time-limited foreground service that repeatedly holds nearby sealed encounters for one
 * device owner while battery conditions allow. onStartCommand validates the request, posts the
 * foreground notice, checks power, registers a power receiver, arms a ten-minute deadline and
 * launches a worker on the IO dispatcher. The worker opens a Backend and loops its meet calls
 * under StrangerEncounterPolicy while the backend's internet window runs alongside. stop and
 * finish share the stopped and powerAllowed flags and the backend reference: stop signals and
 * cancels, and finish, reached directly or from the worker's finally block, unregisters the
 * receiver and removes the notice. Companion flows publish running state, the last request id, the
 * completed count and failure to other code.
 */
package com.welrilio.messenger.nearby.relay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.welrilio.messenger.MainActivity
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.nearby.NearbyChanges
import com.welrilio.messenger.nearby.NearbyRelayBudget
import com.welrilio.messenger.nearby.NearbyWaitPolicy
import com.welrilio.messenger.nearby.chat.nearbyLegacyActive
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.SyncProgress
import com.welrilio.messenger.notifications.MessageAlerts
import com.welrilio.messenger.notifications.NotificationHelper
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * stopped is set by stop and finish and never cleared, so once an instance has stopped, every
 * later START it receives is rejected by the check on stopped.
 */
class SealedEncounterService : Service() {
    /**
     * SupervisorJob lets the deadline and the worker fail independently. Both run in this scope,
     * which onDestroy cancels.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * meet runs one encounter and returns whether the loop may go on, calling current to throw
     * when the session must end. internet by default suspends until cancelled. stop may be called
     * from another thread to interrupt work, and close releases resources afterwards.
     */
    interface Backend : AutoCloseable {
        val owner: String
        suspend fun meet(current: () -> Unit): Boolean
        suspend fun internet(current: () -> Unit) {
            awaitCancellation()
        }
        fun stop()
    }

    private val stopped = AtomicBoolean(false)
    /**
     * Written by the power receiver on the main thread and read on the IO worker, hence atomic.
     */
    private val powerAllowed = AtomicBoolean(false)
    /**
     * Set by the worker once opened, read by stop to interrupt it, and cleared with getAndSet in
     * the worker's finally so only one caller closes it.
     */
    private val backend = AtomicReference<Backend?>()
    private var job: Job? = null
    private var deadline: Job? = null
    private var powerReceiver: BroadcastReceiver? = null
    /**
     * The canonical UUID of the owner the running session belongs to, compared against later START
     * requests.
     */
    private var owner: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Reads the sticky battery broadcast by registering no receiver. For example, level 45 and
     * scale 50 give 90 percent. A missing level or scale gives a null percent, and any nonzero
     * plug type counts as plugged.
     */
    private fun power(): Boolean {
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val percent = if (level >= 0 && scale > 0) (level.toLong() * 100 / scale).toInt() else null
        val plugged = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        val saver = getSystemService(PowerManager::class.java)!!.isPowerSaveMode
        return NearbyWaitPolicy.powerAllows(percent, plugged, saver)
    }

    /**
     * Checks run in order, and any failure stops the service. The foreground notice is posted
     * before the owner is validated, so a rejected request still goes foreground briefly.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Below API 29 the service stops without ever going foreground.
        if (Build.VERSION.SDK_INT < 29) {
            stop()
            return START_NOT_STICKY
        }

        // Any other action, including STOP from the notification button, ends the service.
        if (intent?.action != START) {
            stop()
            return START_NOT_STICKY
        }
        // Recorded before any validation, so rejected requests still publish their id.
        lastRequest.value = intent.getStringExtra("requestId")
        try {
            // Any exception from channel creation or startForeground stops the service before a
            // session starts.
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    uiText(
                        R.string.copy_c5d3ec1e97b4,
                        "Шум рядом",
                    ),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
            val open = PendingIntent.getActivity(
                this,
                NOTICE,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Routes back into onStartCommand with the STOP action, which falls into the non-START
            // branch above.
            val stop = PendingIntent.getService(
                this,
                NOTICE,
                Intent(
                    this,
                    SealedEncounterService::class.java,
                ).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notice = NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_nearby_notification)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setShowWhen(false)
                .setContentTitle(
                    uiText(
                        R.string.copy_c5d3ec1e97b4,
                        "Шум рядом",
                    ),
                )
                .setContentText(
                    uiText(
                        R.string.copy_441574a99725,
                        "Встречи поблизости · до 10 минут",
                    ),
                )
                .setContentIntent(open)
                .setSilent(true)
                .setOngoing(true)
                .addAction(
                    0,
                    uiText(R.string.copy_bb5bdd176cdf, "Отключить"),
                    stop,
                )
                .build()
            // Location is only declared up to API 32; newer releases run as remote messaging.
            startForeground(
                NOTICE,
                notice,
                if (Build.VERSION.SDK_INT >= 34) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                } else {
                    (if (Build.VERSION.SDK_INT <= 32) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0) or
                        // API 29 to 32 gets location plus connected device, API 33 gets connected
                        // device alone, and API 34 and later use remote messaging only.
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                },
            )
        } catch (error: Exception) {
            stop()
            return START_NOT_STICKY
        }
        val requested = intent.getStringExtra("expectedOwner")
        // The owner must be in canonical form: an upper-case UUID parses but prints lower-case, so
        // the round trip differs and is rejected. A parse failure yields true through getOrDefault
        // and is also rejected.
        if (requested == null || runCatching { UUID.fromString(requested).toString() != requested }.getOrDefault(true) || stopped.get()) {
            stop()
            return START_NOT_STICKY
        }
        // A repeat START for the same owner is ignored while running. A different owner stops the
        // current session instead of switching to it.
        if (job != null) {
            if (owner != requested) stop()
            return START_NOT_STICKY
        }
        if (nearbyLegacyActive()) {
            stop()
            return START_NOT_STICKY
        }
        // owner is assigned before the power check, so a refusal still records it.
        owner = requested
        powerAllowed.set(power())
        if (!powerAllowed.get()) {
            stop()
            return START_NOT_STICKY
        }
        // Published state is reset only once every check has passed.
        running.value = true
        completed.value = 0
        failed.value = false
        // Re-evaluates power on every battery change or power saver toggle and stops the session
        // as soon as it is refused.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                powerAllowed.set(power())
                if (!powerAllowed.get()) stop()
            }
        }
        try {
            ContextCompat.registerReceiver(
                this,
                receiver,
                IntentFilter().apply {
                    addAction(Intent.ACTION_BATTERY_CHANGED)
                    addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
                },
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            // Stored only after registration succeeds, so finish only unregisters a receiver that
            // was actually registered.
            powerReceiver = receiver
        } catch (error: Exception) {
            stop()
            return START_NOT_STICKY
        }
        // Hard limit of ten minutes per session.
        deadline = scope.launch { delay(600_000); stop() }
        job = scope.launch(Dispatchers.IO) {
            // The policy is given the session start time on the elapsed-realtime clock, which
            // keeps counting through deep sleep.
            val policy = StrangerEncounterPolicy(SystemClock.elapsedRealtime())
            try {
                // A test backend must never be installed in this build.
                check(testBackend.get() == null)
                val factory: (Context, String) -> Backend = ::openBackend
                val opened = factory(applicationContext, requested)
                backend.set(opened)
                // A backend for a different owner throws here, which marks the session failed.
                check(opened.owner == requested)
                // coroutineScope waits for the internet child; the inner finally stops the backend
                // before cancelling and joining that child.
                coroutineScope {
                    val internet = launch {
                        opened.internet {
                            ensureActive()
                            // Throws out of the internet window as soon as the session is stopped
                            // or power is refused.
                            check(!stopped.get() && powerAllowed.get())
                        }
                    }
                    try {
                        // The loop ends on cancellation, on stop, or when the policy's begin
                        // returns null.
                        while (
                            isActive &&
                            !stopped.get() &&
                            policy.begin(SystemClock.elapsedRealtime(), powerAllowed.get()) != null
                        ) {
                            // current throws if the coroutine was cancelled, the session stopped,
                            // power was refused or the policy no longer allows this encounter. The
                            // resulting IllegalStateException reaches the outer catch and sets
                            // failed.
                            val current: () -> Unit = {
                                ensureActive()
                                check(
                                    !stopped.get() &&
                                        powerAllowed.get() &&
                                        policy.current(SystemClock.elapsedRealtime()),
                                )
                            }
                            current()
                            // One wake lock per encounter, with a 150,000 ms (2.5 minute) timeout,
                            // released in finally only if it is still held.
                            val wake = getSystemService(PowerManager::class.java)!!
                                .newWakeLock(
                                    PowerManager.PARTIAL_WAKE_LOCK,
                                    "shumim:sealed-encounter",
                                )
                            val complete = try {
                                wake.acquire(150_000)
                                opened.meet(current)
                            } finally {
                                if (wake.isHeld) wake.release()
                            }
                            // Counted whenever meet returns, true or false, but not when it
                            // throws.
                            completed.value = completed.value + 1
                            if (!complete) break
                            // The policy's finish gives the pause before the next encounter; null
                            // ends the loop.
                            delay(policy.finish(SystemClock.elapsedRealtime()) ?: break)
                        }
                    } finally {
                        opened.stop()
                        internet.cancelAndJoin()
                    }
                }
            } catch (error: Exception) {
                // Cancellation from stop or the deadline is rethrown so it does not mark the
                // session failed.
                if (error is CancellationException) throw error
                failed.value = true
            } finally {
                policy.stop()
                // NonCancellable lets cleanup and finish run even though the worker was cancelled.
                // getAndSet makes sure this path closes the backend at most once.
                withContext(NonCancellable) {
                    backend.getAndSet(null)?.let { opened ->
                        runCatching { opened.stop() }
                        runCatching { opened.close() }
                    }
                    withContext(Dispatchers.Main.immediate) { finish() }
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * May be called many times. When a worker exists and has not completed, finish is left to the
     * worker's finally; otherwise it runs here directly.
     */
    private fun stop() {
        stopped.set(true)
        backend.get()?.stop()
        job?.cancel()
        deadline?.cancel()
        if (job == null || job?.isCompleted == true) finish()
    }

    /**
     * Unregistering is wrapped in runCatching and the field cleared, so repeat calls do not fail.
     * The foreground notice is removed before stopSelf.
     */
    private fun finish() {
        stopped.set(true)
        deadline?.cancel()
        powerReceiver?.let { receiver -> runCatching { unregisterReceiver(receiver) } }
        powerReceiver = null
        running.value = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Removing the app's task ends the session.
     */
    override fun onTaskRemoved(rootIntent: Intent?) = stop()
    override fun onDestroy() {
        // stop runs before the scope is cancelled, so the backend is told to stop while the worker
        // is still cancellable.
        stop()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "nearby_sealed_encounters"
        const val NOTICE = 5745
        const val START = "nearby.sealed.encounter.START"
        const val STOP = "nearby.sealed.encounter.STOP"
        /**
         * running is true from a successful start until finish; lastRequest holds the requestId of
         * the most recent START intent.
         */
        val running = MutableStateFlow(false)
        val lastRequest = MutableStateFlow<String?>(null)
        internal val completed = MutableStateFlow(0)
        internal val failed = MutableStateFlow(false)
        /**
         * The worker throws at start whenever a factory is set here.
         */
        internal val testBackend = AtomicReference<((Context, String) -> Backend)?>(null)

        private fun openBackend(context: Context, owner: String) =
            createBackend(context, owner, NetworkConfig.fromBuild())

        /**
         * Requires ownerId to equal this device's identity. If any setup step throws, the database
         * is closed before the error propagates.
         */
        internal fun createBackend(
            context: Context,
            ownerId: String,
            config: NetworkConfig,
            observe: (String, Long, Int) -> Unit = { _, _, _ -> },
        ): Backend {
            check(DeviceIdentity(context).id == ownerId)
            val database = MessageDatabase(context)
            try {
                // The HTTP callback always throws, so this encryption instance cannot make network
                // requests.
                val encryption = DirectEncryption(
                    database,
                    config.encryptionServerId,
                    ownerId,
                ) { _, _, _ -> error("No HTTP in sealed meetings") }
                val credentials = AndroidSealedCredentials.open(
                    context,
                    database,
                    encryption,
                    ownerId,
                    config,
                    true,
                )
                val outbox = AndroidSealedOutbox(database, credentials)
                val trust = SealedRelayTrust(
                    credentials.vault.scope.authority,
                    credentials.vault.scope.issuerPublic,
                )
                val budget = NearbyRelayBudget()
                // Per-scope recovery directory under noBackupFilesDir, keyed by the vault scope
                // key.
                val spool = File(
                    context.noBackupFilesDir,
                    "nearby-sealed-encounters/${credentials.vault.scope.key()}",
                )
                return object : Backend {
                    override val owner = ownerId
                    @Volatile private var encounter: SealedEncounter? = null
                    // Throttling state for prepare and recover, touched only from meet and the
                    // encounter's localWork.
                    private var preparedEvent = -1L
                    private var preparationAt = 0L
                    private var preparationMore = false
                    private var preparations = 0
                    private var recoveryAt = 0L
                    private var recoveries = 0

                    // Runs outbox.prepare at most 16 times per backend: when the outbox version
                    // changed, or when the last pass reported more and its 15 s wait elapsed. It
                    // returns the wait until the next pass, e.g. a pass at 100,000 with more sets
                    // 115,000, so a call at 112,000 returns 3,000. Otherwise it returns null.
                    private fun prepare(current: () -> Unit): Long? {
                        val now = SystemClock.elapsedRealtime()
                        val version = NearbyChanges.outbox.value
                        if (preparations < 16 &&
                            (version != preparedEvent ||
                                preparationMore && now >= preparationAt)
                        ) {
                            preparations += 1
                            preparedEvent = version
                            preparationMore =
                                outbox.prepare(current).more
                            // Math.addExact throws on overflow rather than wrapping the next time.
                            preparationAt = Math.addExact(SystemClock.elapsedRealtime(), 15_000)
                        }
                        return if (preparationMore && preparations < 16) {
                            (preparationAt - SystemClock.elapsedRealtime()).coerceAtLeast(1)
                        } else {
                            null
                        }
                    }

                    // Recovers up to 4 items per call, at most 16 calls per backend, spaced at
                    // least 15 s apart.
                    private fun recover(current: () -> Unit) {
                        val now = SystemClock.elapsedRealtime()
                        if (recoveries < 16 && now >= recoveryAt) {
                            recoveries += 1
                            recoveryAt = Math.addExact(now, 15_000)
                            credentials.source.recover(4, current)
                        }
                    }

                    // Inside the credentials' access scope, posts alerts for new nearby messages
                    // and then publishes sync progress.
                    private fun flush() {
                        credentials.access.current(null) {
                            NotificationHelper.createChannel(context)
                            MessageAlerts.flushNearby(database, owner) { message ->
                                NotificationHelper.showNewMessage(
                                    context = context,
                                    conversationId = message.conversationId,
                                    senderDeviceId = message.senderDeviceId,
                                    clientMessageId = message.clientId,
                                )
                            }
                            SyncProgress.publish()
                        }
                    }

                    // Local work (recipient check, recovery, outbox preparation, one radio
                    // recipient pass, flush) happens before a route is picked, and recovery and
                    // flush run again after the encounter.
                    override suspend fun meet(current: () -> Unit): Boolean {
                        current()
                        credentials.helper.checkRecipientWork()
                        recover(current)
                        prepare(current)
                        credentials.radioRecipient.runOnce(current)
                        flush()
                        // The encounter needs the ticket of the most recent ready enrollment and
                        // throws without one.
                        val helper = credentials.vault.enrollments()
                            .lastOrNull { it.ready }
                        val issuer = checkNotNull(helper?.ticket) {
                            "Cached helper identity required"
                        }
                        // Route preference: a pending helper control, then a radio-pending
                        // handoff, then a helper handoff, then a default peer target.
                        // requireNotNull throws if even that does not resolve.
                        val route = credentials.helper.pendingControls(4)
                            .firstNotNullOfOrNull(credentials.helper::controlRoute)
                            ?: credentials.source.radioPending(8).firstNotNullOfOrNull { item ->
                                credentials.source.handoffRoute(item, issuer)
                            }
                            ?: credentials.helper.pending(8).firstNotNullOfOrNull(
                                credentials.helper::handoffRoute,
                            )
                            ?: requireNotNull(
                                SealedPeerRoute.resolve(
                                    credentials.vault,
                                    SealedRelaySpool.PeerTarget(null, null, emptyList()),
                                    issuer,
                                ),
                            )
                        val fresh = SealedEncounter(
                            context = context,
                            route = route,
                            trust = trust,
                            source = credentials.source.radioSource(),
                            helper = credentials.helper,
                            budget = budget,
                            recoveryRoot = spool,
                            allowed = {
                                runCatching {
                                    current()
                                    credentials.helper.checkRecipientWork()
                                }.isSuccess
                            },
                            sources = { credentials.source.radioPending(8) },
                            changed = ::flush,
                            observe = observe,
                            localWork = { check ->
                                recover(check)
                                val prepareNext = prepare(check)
                                val result = credentials.radioRecipient.runOnce(check)
                                result.copy(
                                    nextAfterMillis = listOfNotNull(
                                        prepareNext,
                                        result.nextAfterMillis,
                                    ).minOrNull(),
                                )
                            },
                        )
                        // Stored in a volatile field so stop on another thread can reach the
                        // running encounter.
                        encounter = fresh
                        try {
                            fresh.run()
                        } catch (error: Throwable) {
                            fresh.stop()
                            encounter = null
                            throw error
                        }
                        fresh.stop()
                        encounter = null
                        current()
                        recover(current)
                        flush()
                        // The loop in onStartCommand continues only when this is true.
                        return fresh.safeToRetry
                    }

                    override suspend fun internet(current: () -> Unit) {
                        SealedInternetWindow(
                            context,
                            credentials.sync,
                            ::flush,
                            { socialValue(database, "nearby-sealed-mailbox-supported") == "2" },
                        ).run(current)
                    }

                    // Interrupts the encounter, radio recipient, sync and internet work without
                    // closing anything.
                    override fun stop() {
                        encounter?.stop()
                        credentials.radioRecipient.stop()
                        credentials.sync.stop()
                        credentials.cancelInternetWork()
                    }

                    // Credentials are closed first; the database is closed even if that throws.
                    override fun close() {
                        try {
                            credentials.close()
                        } finally {
                            database.close()
                        }
                    }
                }
            } catch (error: Throwable) {
                database.close()
                throw error
            }
        }
    }
}
