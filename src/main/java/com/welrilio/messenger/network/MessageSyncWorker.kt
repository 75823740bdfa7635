/*
 * Runs one background message sync as a WorkManager job and maps the sync outcome to a WorkManager
 * Result. A diagnostics event is recorded at the start and again at the end of each run.
 */
package com.welrilio.messenger.network

import android.content.Context
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class MessageSyncWorker(
    appContext: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(appContext, parameters) {

    override suspend fun doWork(): Result {
        val started = SystemClock.elapsedRealtime()
        // A missing queuedAt reads as 0, so queued_ms is logged as -1.
        val queuedAt = inputData.getLong("queuedAt", 0L)
        TransferDiagnostics.signal(
            "worker_start",
            "attempt" to runAttemptCount.toLong(),
            "queued_ms" to if (queuedAt > 0) System.currentTimeMillis() - queuedAt else -1L,
        )
        // Stays -1 if the sync throws, so the finish event shows that no outcome was reached.
        var outcome = -1L
        try {
            val syncOutcome = BackgroundMessageSync.run(applicationContext, NetworkConfig.fromBuild())
            // The logged code is the enum ordinal, so it depends on the declaration order of
            // BackgroundSyncOutcome.
            outcome = syncOutcome.ordinal.toLong()
            val result = when (syncOutcome) {
                BackgroundSyncOutcome.CONTINUE -> {
                    try {
                        SyncScheduler.continueSupplemental(applicationContext)
                        Result.success()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        // If queuing the follow-up sync fails, the outcome code is set to 1 and
                        // the job is retried instead of reported as a success.
                        outcome = 1L
                        Result.retry()
                    }
                }
                BackgroundSyncOutcome.COMPLETE -> Result.success()
                BackgroundSyncOutcome.RETRY -> Result.retry()
                BackgroundSyncOutcome.FAILURE -> Result.failure()
            }
            return result
        } finally {
            TransferDiagnostics.signal(
                "worker_finish",
                "duration_ms" to (SystemClock.elapsedRealtime() - started),
                "outcome" to outcome,
            )
        }
    }
}
