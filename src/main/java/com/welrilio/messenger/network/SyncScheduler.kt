/*
 * Routes sync triggers two ways: in-process signals through shared flows for foreground
 * collectors, and MessageSyncWorker jobs queued in WorkManager under one unique name, where each
 * entry point's ExistingWorkPolicy decides whether pending work is kept, replaced or appended.
 * followChanges long-polls a change feed and turns each new cursor into serverChanged, which emits
 * on serverChanges and foregroundRequests. networkChanged and networkRecovered invalidate the
 * changeFeedHealth that the long-poll lease comes from. networkRecovered also wakes
 * networkRecovery, whose revision the loop reads before each request.
 */
package com.welrilio.messenger.network

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.welrilio.messenger.ActivationStore
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

object SyncScheduler {
    private const val UNIQUE_WORK_NAME = "svoi-message-sync"

    /**
     * Every followChanges call takes its lease from this through open(), and both network
     * callbacks can invalidate it.
     */
    internal val changeFeedHealth = ChangeFeedHealth()
    internal val networkRecovery = NetworkRecoveryWake()

    /**
     * Holds at most one undelivered signal and overwrites it, so tryEmit never fails and a burst
     * of changes reaches a slow collector as one; with no subscriber the signal is simply lost.
     */
    private val _serverChanges = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val serverChanges: SharedFlow<Unit> = _serverChanges.asSharedFlow()

    /**
     * The default overflow suspends, so once one signal is already waiting, tryEmit returns false
     * and drops the new one; one pending request is enough.
     */
    private val _foregroundRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val foregroundRequests: SharedFlow<Unit> = _foregroundRequests.asSharedFlow()

    // Null until the first platform network sample arrives.
    private val _networkAvailable = MutableStateFlow<Boolean?>(null)
    val networkAvailable: StateFlow<Boolean?> = _networkAvailable.asStateFlow()

    fun serverChanged() {
        IncomingSyncWake.changed()
        _serverChanges.tryEmit(Unit)
        requestForeground()
    }

    internal fun requestForeground() {
        DeliveryTiming.point("sync_trigger_server")
        _foregroundRequests.tryEmit(Unit)
    }

    /**
     * Going offline invalidates feed health before the new value is published, so collectors never
     * see false while health is still valid.
     */
    internal fun networkChanged(available: Boolean) {
        if (!available) changeFeedHealth.invalidate()
        _networkAvailable.value = available
    }

    /**
     * Long-polls the change feed with await (null: no feed now) until cancelled; each new cursor
     * counts as a server change. Failures wait 5 s, or less when the network comes back.
     */
    suspend fun followChanges(await: suspend (String) -> String?) {
        val lease = changeFeedHealth.open()
        try {
            var cursor = ""
            while (true) {
                // Read before the request starts and handed to pause, so the wait after a failure
                // is tied to the recovery revision seen at that point.
                val observed = networkRecovery.revision
                val generation = lease.requestStarted()
                val started = SystemClock.elapsedRealtime()
                val next = try {
                    await(cursor)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    lease.unavailable()
                    networkRecovery.pause(observed, 5_000L, error)
                    continue
                }
                if (next == null) {
                    lease.unavailable()
                    networkRecovery.pause(observed, 5_000L)
                    continue
                }
                val now = SystemClock.elapsedRealtime()
                // Example: cursor "c1" answered with "c2" reports a change and calls
                // serverChanged, while "c1" answered with "c1" only records the timing. The
                // starting cursor is empty, so any non-empty first answer counts as a change.
                lease.afterResponse(now, generation, next != cursor, now - started)
                if (next != cursor) serverChanged()
                cursor = next
            }
        } finally {
            lease.close()
        }
    }

    /**
     * Unlike networkChanged(true), this both invalidates feed health and wakes networkRecovery,
     * which can cut short a failure pause in followChanges.
     */
    internal fun networkRecovered() {
        changeFeedHealth.invalidate()
        networkRecovery.recovered()
    }

    /**
     * KEEP leaves any pending or running sync in place, so repeated calls queue at most one job.
     */
    fun request(context: Context) = enqueue(context, ExistingWorkPolicy.KEEP)

    /**
     * Nudges foreground collectors, then uses REPLACE to cancel any pending or running sync and
     * queue a fresh one.
     */
    fun requestImmediate(context: Context) {
        DeliveryTiming.point("sync_trigger_immediate")
        _foregroundRequests.tryEmit(Unit)
        enqueue(context, ExistingWorkPolicy.REPLACE)
    }

    /**
     * Like requestImmediate but also signals IncomingSyncWake; callers can pass expedited = false
     * to queue regular work.
     */
    fun requestFromPush(context: Context, expedited: Boolean = true) {
        DeliveryTiming.point("sync_trigger_push")
        IncomingSyncWake.changed()
        _foregroundRequests.tryEmit(Unit)
        enqueue(context, ExistingWorkPolicy.REPLACE, expedited)
    }

    /**
     * APPEND_OR_REPLACE runs the new job after the current one finishes, or starts it fresh if the
     * previous work failed or was cancelled.
     */
    internal fun continueSupplemental(context: Context) {
        DeliveryTiming.point("sync_trigger_continuation")
        enqueue(context, ExistingWorkPolicy.APPEND_OR_REPLACE)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
    }

    private fun enqueue(
        context: Context,
        policy: ExistingWorkPolicy,
        expedited: Boolean = true,
    ) {
        // Unactivated installs and builds with sync disabled return without queuing anything.
        val activation = ActivationStore(context)
        if (!activation.isActivated) return
        val config = NetworkConfig.fromBuild()
        if (!config.isEnabled) return

        // The required network type depends on the currently active network's capabilities.
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val activeNetwork = cm.activeNetwork
        // Null when there is no active network; syncNetworkRequirement then receives null.
        val capabilities = activeNetwork?.let(cm::getNetworkCapabilities)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(syncNetworkRequirement(capabilities))
            .build()
        val request = OneTimeWorkRequestBuilder<MessageSyncWorker>()
            .setConstraints(constraints)
            .setInputData(workDataOf("queuedAt" to System.currentTimeMillis()))
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                10,
                TimeUnit.SECONDS,
            )
            .apply {
                // Expedited only on API 31+; falls back to regular work when out of quota.
                if (expedited && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                }
            }
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_WORK_NAME, policy, request)
    }
}
