/*
 * Outcomes of enqueueSnapshot: rows committed, snapshot already consumed, or insert rolled back.
 */
package com.welrilio.messenger.data

enum class DraftQueueResult {
    INSERTED,
    ALREADY_QUEUED,
    NOT_INSERTED
}
