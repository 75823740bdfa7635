package com.welrilio.messenger.data

/**
 * One revision of a chat's draft. Equality leaves out consumed, which DraftStore sets on the one
 * interned instance once the revision has been queued.
 */
data class DraftSnapshot(
    val text: String,
    val token: String,
    val revision: Long,
    val owner: String,
    val conversationId: String,
) {
    @Volatile var consumed: Boolean = false
}
