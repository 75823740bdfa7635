/*
 * Handles contact-note edit requests that another device of the same account sends through the
 * self-chat, and keeps one encrypted outcome record per sending device. noteActionScope checks the
 * identity and the key, then finds the self-chat's e2ee scope. Both the read and write helpers
 * open a CryptoStore with that scope. Sealed values are stored as a {v:1, wire:base64} envelope,
 * and the plain and sealed byte arrays are zeroed after use. applyBrowserPersonalNoteAction checks
 * the sender and the sequence, applies the note only when it is unchanged, drops records of
 * devices that left the policy, then stores the outcome.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.mlslab.CryptoStore
import com.welrilio.messenger.mlslab.PersonalContactNoteAction
import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import com.welrilio.messenger.network.BrowserDeviceContextState
import java.util.Base64
import org.json.JSONObject

private fun MessageDatabase.noteActionScope(owner: String, key: String): String {
    // Throws IllegalStateException unless owner is the stored identity, so records can only be
    // read or written for the local account.
    check(socialValue("identity") == owner)
    // Keys are limited to the ready flag and per-device request records, so these helpers cannot
    // reach other social values.
    check(key == "private-note-actions-ready" || key.startsWith("private-note-request:"))
    val scope = JSONObject(checkNotNull(socialValue("device-self-chat")))
    check(scope.getString("accountId") == owner)
    // The scope is the stored e2ee-scope value of the self-chat conversation, and a missing value
    // throws.
    return checkNotNull(socialValue("e2ee-scope:${scope.getString("conversationId")}"))
}

fun MessageDatabase.browserNoteActionValue(owner: String, key: String): JSONObject? {
    val scope = noteActionScope(owner, key)
    val value = socialValue(key) ?: return null
    val env = JSONObject(value)
    // The envelope must hold exactly v and wire with v equal to 1, so any extra field fails the
    // read.
    check(env.length() == 2 && env.getInt("v") == 1)
    val sealed = Base64.getDecoder().decode(env.getString("wire"))
    // The label has the same form as the one putBrowserNoteActionValue seals with, so a value only
    // opens under the same owner and key.
    val plain = CryptoStore(applicationContext, scope)
        .use { it.localOpen("private-note-action:$owner:$key", sealed) }
    return try {
        JSONObject(plain.toString(Charsets.UTF_8))
    } finally {
        // The decrypted bytes are zeroed even when JSON parsing throws.
        plain.fill(0)
        sealed.fill(0)
    }
}

fun MessageDatabase.putBrowserNoteActionValue(owner: String, key: String, value: JSONObject) {
    val scope = noteActionScope(owner, key)
    val plain = value.toString().toByteArray(Charsets.UTF_8)
    val sealed = try {
        CryptoStore(applicationContext, scope)
            .use { it.localSeal("private-note-action:$owner:$key", plain) }
    } finally {
        // The plaintext is zeroed whether or not sealing succeeds.
        plain.fill(0)
    }
    try {
        val wrapped = JSONObject()
            .put("v", 1)
            .put("wire", Base64.getEncoder().encodeToString(sealed))
        // This stores the {"v":1,"wire":...} shape that browserNoteActionValue checks.
        putSocialValue(key, wrapped.toString())
    } finally {
        sealed.fill(0)
    }
}

fun MessageDatabase.applyBrowserPersonalNoteAction(
    owner: String,
    state: BrowserDeviceContextState,
    message: PrimaryDeviceMessages.Message,
    policy: PrimaryDeviceMessages.Policy,
) {
    // Bodies that do not parse are silently ignored.
    val request = PersonalContactNoteAction.parse(message.body) ?: return
    if (
        request.getString("kind") != "request" || !state.writable ||
            state.backlogProof != null
    ) {
        // Requests are skipped while the context is read-only or a backlog proof is pending.
        return
    }
    check(
        state.descriptor.version == 2 && policy.selfChat &&
            policy.selfId == owner,
    )
    // The sender must be another device of the owner that is listed among the policy members.
    check(
        message.senderAccount == owner && message.senderDevice != owner &&
            policy.members.any {
                it.id == message.senderDevice && it.accountId == owner
            },
    )
    // Each sender device has one record, and a newer request replaces its stored outcome.
    val key = "private-note-request:${message.senderDevice}"
    browserNoteActionValue(owner, key)?.let { prior ->
        val priorRequest = checkNotNull(PersonalContactNoteAction.parse(prior.getString("body")))
        val nextSequence = request.getLong("sequence")
        val priorSequence = priorRequest.getLong("sequence")
        // With stored sequence 5, an incoming 4 is dropped, and a 5 must repeat the same id and
        // body or it throws private_note_request_collision. An incoming 6 goes on to be processed.
        if (nextSequence < priorSequence) return
        if (nextSequence == priorSequence) {
            check(
                prior.getString("id") == message.id &&
                    prior.getString("body") == message.body,
            ) { "private_note_request_collision" }
            return
        }
    }
    val current = checkNotNull(socialSnapshot())
    check(current.own.deviceId == owner)
    val peer = request.getString("peer")
    check(peer != owner)
    // The peer counts only if it is an accepted, active contact.
    val available = current.contacts.any {
        it.participant.deviceId == peer && it.status == "accepted" &&
            it.participant.active
    }
    // A missing note is treated as an empty string.
    val note = socialValue("note:$peer").orEmpty()
    val next = request.getString("value")
    // Matching the new value also counts as applied, so a replay is harmless. For example, with
    // expected "a", stored "b" and value "c", the result is conflict.
    val status = when {
        !available -> "unavailable"
        (
            note == request.getString("expected") ||
                note == next
        ) -> {
            saveContactNote(owner, peer, next)
            "applied"
        }
        else -> "conflict"
    }
    // Drop stored requests from devices that are no longer policy members.
    val allowed = policy.members.mapTo(mutableSetOf()) {
        "private-note-request:${it.id}"
    }
    // Stale keys are gathered while the cursor is open and deleted after it closes.
    readableDatabase.rawQuery(
        "SELECT key FROM social_metadata WHERE key LIKE 'private-note-request:%'",
        null,
    ).use { stale ->
        buildList {
            while (stale.moveToNext()) {
                if (stale.getString(0) !in allowed) add(stale.getString(0))
            }
        }
    }.forEach { writableDatabase.delete("social_metadata", "key = ?", arrayOf(it)) }
    // Unavailable and conflict outcomes are stored too, so the next request from this device is
    // checked against this sequence.
    putBrowserNoteActionValue(
        owner,
        key,
        JSONObject()
            .put("id", message.id)
            .put("body", message.body)
            .put("status", status),
    )
}
