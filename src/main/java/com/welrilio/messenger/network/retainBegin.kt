/*
 * Returns the conversation's intent, reusing one from the snapshot or the retained store, and
 * otherwise creating and retaining a new one. Before creating one, discovery must report that an
 * initial begin is available. The work runs inside current, which compares the authority against
 * the access metadata first.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.mlslab.FreshInitialPreparation
import java.util.UUID
import kotlin.collections.fill
import kotlin.text.Charsets

internal suspend fun BrowserFreshPreparationClient.Session.retainBegin(
    conversation: String
): FreshInitialPreparation.Intent {
    val entry = snapshot()
    // An existing intent returns early, before any network request.
    entry.intent?.let { return it }
    val relationship = """{"relationship":${entry.authority.relationship}}"""
    FreshInitialPreparation.discovery(
        request(
            HttpMessageTransport.FreshInitialOperation.DISCOVER,
            relationship
        ),
        conversation
    ).also { discovery ->
        check(discovery.initial) { "fresh_initial_begin_unavailable" }
    }
    return current { access, retained ->
        entry.authority.unchanged(access.metadata, System.currentTimeMillis())
        val retainedEntry = retained.read(conversation)
        val stored = decode(access.metadata, retainedEntry)
        // The stored entry is re-read inside current, so an intent stored since the first snapshot
        // is reused instead of a second one being created.
        stored.intent?.let { return@current it }
        val created = FreshInitialPreparation.newIntent(
            access.metadata,
            UUID.randomUUID().toString(),
            System.currentTimeMillis()
        )
        val bytes = created.record.toByteArray(Charsets.UTF_8)
        // Wipe the serialized intent once it has been retained.
        val bound = try {
            retained.retain(conversation, bytes)
        } finally {
            bytes.fill(0)
        }
        // The result is decoded from what retain returned, not from the created intent.
        decode(access.metadata, bound).intent ?: error("Required value was null.")
    }
}
