package com.welrilio.messenger.data

import com.welrilio.messenger.network.DeliveryTiming
import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.network.DirectEncryptionStatus
import com.welrilio.messenger.network.GroupEncryption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ChatRepository(
    private val database: MessageDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val directEncryption: DirectEncryption?,
    private val groupEncryption: GroupEncryption?
) {
    @Volatile
    private var selection: Long = 0

    private val protectionLock = Mutex()

    // Looks up the encryption status of the selected conversation and publishes it,
    // unless the selection changed in the meantime.
    suspend fun loadSelectedProtection(conversationId: String, request: Long): Unit = withContext(ioDispatcher) {
        // The lock lets only one lookup run at a time.
        protectionLock.withLock {
            if (request != selection) return@withLock
            val startedAt = DeliveryTiming.begin()
            val localStart = if (DeliveryTiming.capturesLocally("ui_protection_status")) System.nanoTime() else null
            val status = try {
                val conversation = database.socialSnapshot()?.conversations?.find {
                    it.conversationId == conversationId
                }
                val protection = when {
                    conversation == null -> null
                    conversation.isGroup -> groupEncryption?.status(conversationId)
                    else -> directEncryption?.status(conversationId)
                }
                // An unknown conversation or missing encryption publishes an empty map, clearing
                // any earlier status.
                protection?.let { mapOf(conversationId to it) }.orEmpty()
            } finally {
                // Timing is recorded in finally, so it is logged even when the lookup throws; the
                // exception then propagates and nothing is published.
                DeliveryTiming.end("ui_protection_status", startedAt)
                if (localStart != null) {
                    // Nanoseconds become whole milliseconds: 2,700,000 ns gives 2.
                    DeliveryTiming.history("ui_protection_status", (System.nanoTime() - localStart) / 1_000_000L)
                }
            }
            // Selection is checked again after the lookup, so a result for a request that is no
            // longer current is dropped instead of published.
            if (request == selection) _encryption.value = status
        }
    }

    private val _encryption = MutableStateFlow<Map<String, DirectEncryptionStatus>>(emptyMap())

    val encryption: StateFlow<Map<String, DirectEncryptionStatus>> = _encryption
}
