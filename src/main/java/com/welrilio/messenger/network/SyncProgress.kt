/*
 * Broadcasts two in-process sync signals without ever suspending senders: message id and sequence
 * pairs, and bare change notices. Neither flow replays, so collectors see only emissions made
 * after they subscribe.
 */
package com.welrilio.messenger.network

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object SyncProgress {
    private val receipts = MutableSharedFlow<Pair<String, Long>>(
        extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val acknowledged: SharedFlow<Pair<String, Long>> = receipts.asSharedFlow()
    /**
     * A one-slot buffer that drops the oldest merges a burst of `publish()` calls into a single
     * pending signal.
     */
    private val updates = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val changes: SharedFlow<Unit> = updates.asSharedFlow()
    fun sent(id: String, sequence: Long) { receipts.tryEmit(id to sequence) }
    fun publish() { updates.tryEmit(Unit) }
}
