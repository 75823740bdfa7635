/*
 * Sends the owner's personal notes about contacts into the self conversation over a browser device
 * channel, and answers note requests from other devices there. The sync function gathers peers
 * from the social snapshot and from social_metadata rows, then checks the self conversation's
 * context. It then repairs up to two peers whose sent marker is stale, sends a ready action once
 * per context, and answers up to two pending requests. Each outgoing message is first saved with a
 * random id, then delivered, then marked sent or done. A sync that is cut short reuses the saved
 * id and body on the next run.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.data.browserNoteActionValue
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.putBrowserNoteActionValue
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.mlslab.DeviceChatContent
import com.welrilio.messenger.mlslab.PersonalContactNote
import com.welrilio.messenger.mlslab.PersonalContactNoteAction
import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import org.json.JSONObject
import java.util.UUID

/**
 * Returns false when there is no snapshot or self conversation, or when the context is not ready
 * or writable; returns true when repairs or answers were left for a later call.
 */
internal suspend fun MessageDatabase.syncBrowserPersonalNotes(
    owner: String,
    encryption: DirectEncryption,
    browserClient: BrowserLinkClient,
    project: (BrowserDeviceContextState, PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> Boolean,
): Boolean {
    val snapshot = socialSnapshot() ?: return false
    val self = snapshot.conversations.firstOrNull(SocialConversation::isSelf) ?: return false
    // Only accepted, active contacts with a non-empty note are mapped; any other peer is later
    // sent an empty value, which clears its note.
    val trustedNotes = snapshot.contacts
        .filter { it.status == "accepted" && it.participant.active && it.note.isNotEmpty() }
        .associate { it.participant.deviceId to it.note }
    // Maps each peer device id, with the prefix removed, to its last sent marker, whose JSON holds
    // context, value and revision.
    val sentMarkers = readableDatabase.rawQuery(
        "SELECT key,value FROM social_metadata WHERE key LIKE 'private-note-sent:%'",
        null,
    ).use { cursor ->
        buildMap {
            while (cursor.moveToNext()) {
                put(
                    cursor.getString(0).removePrefix("private-note-sent:"),
                    JSONObject(cursor.getString(1)),
                )
            }
        }
    }
    // A job row left here means delivery was started but not confirmed, so the peer is included to
    // finish it.
    val reservedJobs = readableDatabase.rawQuery(
        "SELECT key FROM social_metadata WHERE key LIKE 'private-note-job:%'",
        null,
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(cursor.getString(0).removePrefix("private-note-job:"))
        }
    }
    // Every stored request body must parse and name a peer; otherwise checkNotNull throws and the
    // sync fails.
    val allPeers = trustedNotes.keys + sentMarkers.keys + reservedJobs + requestNotes(owner).values.map {
        checkNotNull(PersonalContactNoteAction.parse(it.getString("body"))).getString("peer")
    }
    // Sorting gives a stable order, so the two-per-call cap works through peers the same way each
    // run; for example ["b","a","b"] becomes ["a","b"].
    val peers = allPeers.sorted().distinct()
    return browserClient.withDeviceMessages(encryption) { client ->
        val state = client.reserve(self.conversationId)
        // Throws IllegalStateException unless the descriptor is version 2 and its first account is
        // the owner.
        check(
            state.descriptor.version == 2 &&
                state.descriptor.json().getJSONArray("accounts").getJSONObject(0).getString("id") == owner
        )
        if (!state.ready || !state.writable) return@withDeviceMessages false
        val context = state.descriptor.contextId
        // A peer needs repair if its marker is missing, has another context, holds a different
        // value or has a revision of zero or less; for example, marker context "c1" with current
        // context "c2" triggers a repair.
        val repairs = peers.filter { peer ->
            val marker = sentMarkers[peer]
            marker == null || marker.optString("context") != context ||
                marker.optString("value") != trustedNotes[peer].orEmpty() ||
                marker.optLong("revision") <= 0
        }
        // Each sync sends at most two note repairs and two request answers; true means work is left.
        var waiting = repairs.size > 2
        repairs.take(2).forEach { peer ->
            val value = trustedNotes[peer].orEmpty()
            // A saved job with the same context and value is reused, so a retry sends the same id,
            // body and revision instead of taking a new revision.
            val job = forSocialIdentity(owner) {
                val key = "private-note-job:$peer"
                val existing = socialValue(key)?.let(::JSONObject)
                if (existing != null &&
                    existing.getString("context") == context &&
                    existing.getString("value") == value
                ) {
                    return@forSocialIdentity existing
                }
                // One revision counter is shared by all peers; when it is absent the first job
                // gets revision 1.
                val revision = (socialValue("private-note-revision")?.toLong() ?: 0) + 1
                val body = "shumim-personal-note-v1:${
                    JSONObject().put("v", 1)
                        .put("peer", peer).put("revision", revision).put("value", value)
                }"
                // Checks that the built body parses as a personal note before anything is saved.
                checkNotNull(PersonalContactNote.parse(body))
                JSONObject().put("context", context).put("value", value)
                    .put("id", UUID.randomUUID().toString()).put("body", body)
                    .put("at", System.currentTimeMillis()).also {
                        putSocialValue("private-note-revision", revision.toString())
                        putSocialValue(key, it.toString())
                    }
            }
            // context!! throws if the descriptor has no context id; the callback checks again that
            // the state still belongs to the owner and this context.
            client.deliver(context!!, job.getString("id"), job.getString("body"), project, DeviceChatContent.metadata(job.getLong("at"), null, null, null)) { current ->
                check(
                    current.descriptor.version == 2 &&
                        current.descriptor.json().getJSONArray("accounts").getJSONObject(0).getString("id") == owner &&
                        current.descriptor.contextId == context
                )
                true
            }
            // Records the revision taken from the delivered body and deletes the job row in one
            // identity block, so the next sync treats this peer as up to date.
            forSocialIdentity(owner) {
                putSocialValue(
                    "private-note-sent:$peer",
                    JSONObject().put("context", context).put("value", value)
                        .put("revision", checkNotNull(
                            PersonalContactNote.parse(job.getString("body"))
                        ).getLong("revision"))
                        .toString(),
                )
                writableDatabase.delete(
                    "social_metadata",
                    "key = ?",
                    arrayOf("private-note-job:$peer"),
                )
            }
        }
        // The ready action is stored once per context and reused while the context matches; a new
        // context gets a new id with done set to false.
        val ready = forSocialIdentity(owner) {
            browserNoteActionValue(owner, "private-note-actions-ready")?.takeIf {
                it.optString("context") == context
            } ?: JSONObject().put("context", context).put("id", UUID.randomUUID().toString())
                .put("at", System.currentTimeMillis()).put("body", "shumim-personal-note-action-v1:" +
                    JSONObject().put("v", 1).put("kind", "ready")).put("done", false)
                .also { putBrowserNoteActionValue(owner, "private-note-actions-ready", it) }
        }
        if (!ready.getBoolean("done")) {
            deliverControl(client, context, project, owner, ready)
            forSocialIdentity(owner) {
                val current = checkNotNull(browserNoteActionValue(owner, "private-note-actions-ready"))
                // Marks done only if the stored ready action is still the one just delivered, so a
                // newer one saved in the meantime is not marked done.
                if (current.getString("id") == ready.getString("id")) {
                    putBrowserNoteActionValue(owner, "private-note-actions-ready", current.put("done", true))
                }
            }
        }
        var delivered = 0
        for ((key, row) in requestNotes(owner)) {
            val answer = row.optJSONObject("answer")
            // Skips requests whose answer for this context is already delivered.
            if (answer != null && answer.optString("context") == context && answer.optBoolean("done")) continue
            // A third pending request ends the sync with true at once, because more answers
            // remain.
            if (delivered >= 2) return@withDeviceMessages true
            val message = forSocialIdentity(owner) {
                val current = browserNoteActionValue(owner, key) ?: error("Required value was null.")
                val request = checkNotNull(PersonalContactNoteAction.parse(current.getString("body")))
                val peer = request.getString("peer")
                // Reads the contact's current note inside the identity block rather than reusing
                // the earlier trustedNotes map.
                val note = checkNotNull(socialSnapshot()).contacts.firstOrNull {
                    it.participant.deviceId == peer && it.participant.active && it.status == "accepted"
                }?.note.orEmpty()
                // A request is answered only after this peer's current note has been sent in this
                // context; otherwise null marks the request as waiting for a later sync.
                val sent = socialValue("private-note-sent:$peer")?.let(::JSONObject)?.takeIf {
                    it.optString("context") == context && it.optString("value") == note &&
                        it.optLong("revision") > 0
                } ?: return@forSocialIdentity null
                // An answer already built for this context is reused. Otherwise a result is built
                // from the request's sequence, id, status and device, plus the sent revision and
                // value.
                current.optJSONObject("answer")?.takeIf { it.optString("context") == context }
                    ?: JSONObject().put("v", 1).put("kind", "result")
                        .put("sequence", request.getLong("sequence")).put("request", current.getString("id"))
                        .put("device", key.removePrefix("private-note-request:"))
                        .put("peer", peer).put("status", current.getString("status"))
                        .put("revision", sent.getLong("revision")).put("value", sent.getString("value")).let {
                            val value = JSONObject().put("context", context).put("id", UUID.randomUUID().toString())
                                .put("at", System.currentTimeMillis()).put("body", "shumim-personal-note-action-v1:" + it)
                                .put("done", false)
                            checkNotNull(PersonalContactNoteAction.parse(value.getString("body")))
                            current.put("answer", value)
                                .also { updated -> putBrowserNoteActionValue(owner, key, updated) }
                            value
                        }
            }
            // An unanswerable request does not count toward the limit of two answers, so later
            // requests can still be answered.
            if (message == null) {
                waiting = true
                continue
            }
            deliverControl(client, context, project, owner, message)
            forSocialIdentity(owner) {
                val current = browserNoteActionValue(owner, key)
                val sentAnswer = current?.optJSONObject("answer")
                // The answer is marked done only when its stored id matches the delivered message.
                if (sentAnswer != null && sentAnswer.optString("id") == message.getString("id")) {
                    putBrowserNoteActionValue(owner, key, checkNotNull(current).put("answer", sentAnswer.put("done", true)))
                }
            }
            delivered++
        }
        waiting
    }
}

/**
 * Keeps the full prefixed key, which the caller uses to read and update the same row; a missing
 * value throws.
 */
private fun MessageDatabase.requestNotes(owner: String): Map<String, JSONObject> =
    readableDatabase.rawQuery(
        "SELECT key,value FROM social_metadata WHERE key LIKE 'private-note-request:%'",
        null,
    ).use { cursor ->
        buildMap {
        while (cursor.moveToNext()) {
            put(cursor.getString(0), browserNoteActionValue(owner, cursor.getString(0)) ?: error("Required value was null."))
        }
        }
    }

/**
 * Unlike note delivery, this callback also requires the current state to be writable.
 */
private fun deliverControl(
    client: BrowserDeviceTransport,
    context: String?,
    project: (BrowserDeviceContextState, PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> Boolean,
    owner: String,
    message: JSONObject,
) {
    client.deliver(context!!, message.getString("id"), message.getString("body"), project, DeviceChatContent.metadata(message.getLong("at"), null, null, null)) { current ->
        check(
            current.writable && current.descriptor.version == 2 && current.descriptor.contextId == context &&
                current.descriptor.json().getJSONArray("accounts").getJSONObject(0).getString("id") == owner
        )
        true
    }
}
