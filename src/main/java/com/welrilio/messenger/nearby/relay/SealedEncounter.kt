package com.welrilio.messenger.nearby.relay

import android.content.Context
import android.os.SystemClock
import com.welrilio.messenger.nearby.NearbyRelayBudget
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SealedEncounter(
    internal val context: Context,
    internal val route: SealedPeerRoute,
    internal val trust: SealedRelayTrust,
    internal val source: SealedRadio.Source,
    internal val helper: SealedHelperQueue,
    internal val budget: NearbyRelayBudget,
    internal val recoveryRoot: File,
    internal val allowed: () -> Boolean,
    internal val sources: () -> List<SealedSourceQueue.Prepared>,
    internal val changed: () -> Unit,
    internal val observe: (String, Long, Int) -> Unit = { _, _, _ -> },
    internal val localWork: ((() -> Unit) -> SealedRecipientWorker.Result)? = null
) {
    // Written by runCleanup after a clean teardown; volatile so a reader on another thread sees
    // the write.
    @Volatile
    var safeToRetry: Boolean = false
        internal set

    private val stopped = AtomicBoolean(false)
    private val used = AtomicBoolean(false)

    fun stop() { stopped.set(true) }

    suspend fun run() {
        withContext(Dispatchers.IO) {
            // Captured so callbacks can cancel this whole block, watcher included, through
            // current().
            val runningJob = coroutineContext.job
            val started = SystemClock.elapsedRealtime()
            // Outbox changes wake the encounter through a conflated channel.
            val pending = Channel<Unit>(Channel.CONFLATED)
            val watcher = launch { pumpOutbox(pending) }
            try {
                // stop() only sets the flag; the loop sees it after the next outbox wake or when
                // current() cancels the job.
                while (!stopped.get() && allowed()) {
                    current(runningJob, started)
                    awaitPending(pending)
                }
            } finally {
                // Keeps the outbox collector from outliving the loop.
                watcher.cancel()
            }
        }
    }

    // Cancels the running encounter once it has been stopped or is no longer allowed.
    internal fun current(runningJob: Job, started: Long) {
        if (stopped.get() || !allowed()) runningJob.cancel()
    }
}
