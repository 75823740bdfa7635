package com.welrilio.messenger.calls

import android.content.Context
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.security.MessageDigest

/**
 * Device-local call history, stored separately for each server and device identity.
 */
class CallHistory private constructor(context: Context, key: String) {

    /**
     * Each server and device identity pair gets its own preferences file, so histories never mix.
     */
    private val preferences = context.getSharedPreferences("call_history_$key", android.content.Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _records = MutableStateFlow<List<CallRecord>>(emptyList())
    val records: StateFlow<List<CallRecord>> = _records.asStateFlow()
    // Serialises every load/add/delete/commit against one another, so that concurrent changes
    // never work on the same stale snapshot.
    private val updates = Channel<(List<CallRecord>) -> List<CallRecord>>(Channel.UNLIMITED)

    /**
     * Updates sent before loading finishes wait in the unbounded channel and then apply to the
     * loaded records, not to the empty initial list.
     */
    init {
        scope.launch {
            val stored = runCatching { JSONArray(preferences.getString("records", "[]")) }.getOrElse { JSONArray() }
            // Persisted rows are restored as completed calls; unreadable rows are dropped.
            _records.value = (0 until stored.length()).mapNotNull { index ->
                runCatching { CallRecord.from(stored.getJSONObject(index)).copy(completed = true) }.getOrNull()
            }
            for (update in updates) {
                val next = update(_records.value)
                // Publish only after the durable write succeeds.
                if (preferences.edit().putString("records", JSONArray(next.map { it.json() }).toString()).commit()) {
                    _records.value = next
                }
            }
        }
    }

    /** Replaces any record with the same id, keeping the newest 2000 records by start time. */
    fun save(record: CallRecord) {
        // The channel is unbounded, so trySend does not fail while the store's coroutine is
        // running.
        updates.trySend { records ->
            // A record with a known duration is not overwritten by one without.
            val existing = records.firstOrNull { it.id == record.id }
            if (existing != null && existing.durationSeconds >= 0 && record.durationSeconds < 0) records else
                (records.filterNot { it.id == record.id } + record)
                    .sortedByDescending { it.started }
                    .take(2_000)
        }
    }

    fun deleteChat(chat: String) {
        updates.trySend { records -> records.filterNot { it.chat == chat } }
    }

    companion object {
        private val stores = mutableMapOf<String, CallHistory>()

        /**
         * Synchronized so callers with the same key always share one instance and one writer of
         * its file.
         */
        @Synchronized
        fun get(context: Context): CallHistory {
            val network = NetworkConfig.fromBuild()
            val identity = DeviceIdentity(context).id
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("${network.encryptionServerId}:$identity".toByteArray(Charsets.UTF_8))
            // Hex of the 32-byte SHA-256 digest gives a 64-character key.
            val key = digest.joinToString("") { "%02x".format(it) }
            // The application context keeps the cached store from holding an Activity.
            return stores.getOrPut(key) { CallHistory(context.applicationContext, key) }
        }
    }
}
