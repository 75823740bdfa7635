/*
 * Refreshes a rotating batch of up to limit conversations, calling checkpoint after each one, and
 * saves the last one as the cursor. A run is skipped when the value under the cursor key plus
 * "-completed" holds a time less than 60 seconds before now.
 */
package com.welrilio.messenger.network

class BrowserRosterMaintenance(
    private val read: (String) -> String?,
    private val save: (String, String, Long) -> Unit,
    private val now: () -> Long = System::currentTimeMillis
) {
    private companion object {
        const val INTERVAL_MILLIS = 60_000L
    }

    suspend fun run(
        cursorKey: String,
        conversations: List<String>,
        limit: Int,
        refresh: suspend (String) -> Unit,
        checkpoint: suspend () -> Unit
    ) {
        require(limit > 0)
        val moment = now()
        val completed = read("$cursorKey-completed")?.toLongOrNull()
        // The moment >= completed check means a completion time lying in the future does not block
        // the run.
        if (completed != null && moment >= completed &&
            moment - completed < INTERVAL_MILLIS
        ) {
            return
        }
        val ordered = conversations.distinct().sorted()
        if (ordered.isEmpty()) return
        val cursor = read(cursorKey)
        // Continue after the saved cursor, then wrap around to the start.
        val batch = (
            ordered.filter { cursor == null || it > cursor } +
                ordered.filter { cursor != null && it <= cursor }
        ).take(limit)
        for (conversation in batch) {
            refresh(conversation)
            checkpoint()
        }
        // batch is never empty here, because ordered is non-empty and limit is positive.
        save(cursorKey, batch.last(), now())
    }
}
