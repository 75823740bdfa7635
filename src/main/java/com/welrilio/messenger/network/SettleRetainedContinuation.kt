/*
 * Runs BrowserFreshOldOutcomeReceipt.settle on a shared client's fields. It first claims the
 * client's active slot with the coroutine's job and checks cancellation and closure before and
 * after the call. The slot is released only if this job still holds it.
 */
package com.welrilio.messenger.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal class SettleRetainedContinuation(
    private val client: BrowserFreshOldOutcomeClient,
    private val conversation: String,
    private val itemKey: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): String = run {
        val job = scope.coroutineContext[Job] ?: error("Required value was null.")
        // Only one operation may hold the client at a time.
        check(client.active.compareAndSet(null, job))
        try {
            job.ensureActive()
            check(!client.closed.get()) { "fresh_old_client_closed" }
            val result = BrowserFreshOldOutcomeReceipt.settle(
                client.app,
                client.config,
                client.owner,
                client.browserOrigin,
                client.database,
                client.identity,
                client.credentials,
                conversation,
                itemKey,
                job,
            )
            // A result is discarded if the job was cancelled or the client closed during settle.
            job.ensureActive()
            check(!client.closed.get()) { "fresh_old_client_closed" }
            result
        } finally {
            client.active.compareAndSet(job, null)
        }
    }
}
