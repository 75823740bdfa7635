/*
 * Tallies one sync run. Retry depends only on retryable failures, and follow-up also on
 * `continuationRequired`, never on `supplementalContinuation`.
 */
package com.welrilio.messenger.network

data class SyncRunResult(
    val sentMessages: Int = 0,
    val syncedConversations: Int = 0,
    val retryableFailures: Int = 0,
    val permanentFailures: Int = 0,
    val continuationRequired: Boolean = false,
    val supplementalContinuation: Boolean = false,
    val connectionFailures: Int = 0,
) { val shouldRetry: Boolean get() = retryableFailures > 0; val needsFollowUp: Boolean get() = shouldRetry || continuationRequired }
