/*
 * Scans pending nearby messages in pages of at most LIMIT and asks the credentials' source to
 * prepare each one. A resume cursor is kept per credential epoch between passes. The current
 * callback is run before each step and can abort the pass by throwing. The returned counts let the
 * caller keep looping while more is true.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.socialValue

import java.util.concurrent.CancellationException

import org.json.JSONObject

class AndroidSealedOutbox(
    private val database: MessageDatabase,
    private val resources: AndroidSealedCredentials
) {
    private companion object {
        const val CURSOR = "sealed-outbox-cursor-v2"
        const val LIMIT = 8
    }

    data class Pass(val scanned: Int, val prepared: Int, val more: Boolean)

    fun prepare(current: () -> Unit): Pass {
        current()
        /**
         * Keying by epoch means a new credential epoch starts scanning from the beginning.
         */
        val key = "$CURSOR:${resources.access.credentialEpoch}"
        val page = resources.access.current(null) {
            // A missing or malformed stored cursor becomes null, so the scan restarts from the
            // first pending message.
            val cursor = socialValue(database, key)?.let { encoded ->
                runCatching {
                    val value = JSONObject(encoded)
                    MessageDatabase.NearbyCursor(value.getLong("time"), value.getString("id"))
                }.getOrNull()
            }
            database.nearbyPending(after = cursor, limit = LIMIT)
        }
        var prepared = 0
        page.messages.forEach { message ->
            current()
            try {
                resources.source.preparePending(message.conversationId, message.clientId)?.let { prepared++ }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // This empty access call rethrows if the account or server checks no longer hold,
                // so failures caused by a changed account end the pass.
                resources.access.current(null) {}
                current()
            }
        }
        current()
        resources.access.current(null) {
            // A page shorter than LIMIT means the end was reached, so the cursor is cleared. For
            // example, 5 messages with LIMIT 8 stores no resume point, while 8 messages stores
            // page.next.
            val resume = page.next.takeIf { page.messages.size == LIMIT }
            putSocialValue(
                database,
                key,
                resume?.let { JSONObject().put("time", it.createdAt).put("id", it.id).toString() }.orEmpty()
            )
        }
        return Pass(
            scanned = page.messages.size,
            prepared = prepared,
            more = page.messages.size == LIMIT
        )
    }
}
