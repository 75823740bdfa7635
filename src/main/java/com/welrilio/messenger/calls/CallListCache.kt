/*
 * Fetches the call list by conditional request, reusing the stored snapshot when the reply has no
 * body. The mutex makes the tag read, the fetch and the snapshot replacement one step; any
 * exception clears the snapshot, so the next fetch sends no validator.
 */
package com.welrilio.messenger.calls

import com.welrilio.messenger.data.objects
import com.welrilio.messenger.network.ConditionalJsonResponse
import com.welrilio.messenger.network.TransportException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/** Keeps the latest call snapshot and its validator together. */
internal class CallListCache(
    private val fetch: suspend (String?) -> ConditionalJsonResponse
) {
    private val mutex = Mutex()
    private var snapshot: Snapshot? = null

    suspend fun list(): List<JSONObject> = mutex.withLock {
        try {
            val current = snapshot
            val result = fetch(current?.tag)
            if (result.body == null) {
                // A bodiless reply is accepted only if a tag was sent and the same tag came back.
                if (current?.tag == null || result.entityTag != current.tag) throw TransportException("Invalid call list validator", true)
                current.calls
            } else {
                val calls = JSONObject(result.body).getJSONArray("calls").objects()
                // A tag that fails VALID_TAG is stored as null, so the next fetch is
                // unconditional.
                val entityTag = result.entityTag?.takeIf { VALID_TAG.matches(it) }
                snapshot = Snapshot(entityTag, calls)
                calls
            }
        } catch (error: Exception) {
            snapshot = null
            throw error
        }
    }

    private data class Snapshot(val tag: String?, val calls: List<JSONObject>)
    private companion object { val VALID_TAG = Regex("""W/"call-list-v1-[0-9a-f]{64}"""") }
}
