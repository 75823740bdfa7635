/*
 * Keeps browser group-membership records in the social_metadata table, with each JSON value sealed
 * by a CryptoStore under the e2ee scope of the owner's self-chat. membershipScope checks the owner
 * and key shape before every read or write. The read and write helpers open and seal a small {v,
 * wire} envelope. applyBrowserGroupMembership takes a request from another device of the owner,
 * drops stale or duplicate ones, deletes requests from devices outside the policy, and stores the
 * new request with a null status.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.mlslab.CryptoStore
import com.welrilio.messenger.mlslab.GroupMembershipAction
import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import com.welrilio.messenger.network.BrowserDeviceContextState
import org.json.JSONObject
import java.util.Base64

/**
 * Any failed check throws IllegalStateException: the stored identity and the self-chat accountId
 * must both equal owner, and only the ready key or request keys are accepted.
 */
private fun MessageDatabase.membershipScope(owner: String, key: String): String {
    check(socialValue("identity") == owner)
    check(key == "group-membership-ready" || key.startsWith("group-membership-request:"))
    val self = JSONObject(checkNotNull(socialValue("device-self-chat")))
    check(self.getString("accountId") == owner)
    return checkNotNull(socialValue("e2ee-scope:${self.getString("conversationId")}"))
}

fun MessageDatabase.browserMembershipValue(owner: String, key: String): JSONObject? {
    val scope = membershipScope(owner, key)
    val raw = socialValue(key) ?: return null
    val sealed = JSONObject(raw)
    // The envelope must hold exactly the two fields v and wire, with v equal to 1.
    check(sealed.length() == 2 && sealed.getInt("v") == 1)
    val wire = Base64.getDecoder().decode(sealed.getString("wire"))
    // The label includes owner and key, so opening uses the same string that sealing used for that
    // record.
    val opened = CryptoStore(applicationContext, scope).use { crypto ->
        crypto.localOpen("group-membership:$owner:$key", wire)
    }
    // Wipe both the plaintext and the sealed bytes once parsed.
    return try {
        JSONObject(String(opened, Charsets.UTF_8))
    } finally {
        opened.fill(0)
        wire.fill(0)
    }
}

fun MessageDatabase.putBrowserMembershipValue(owner: String, key: String, value: JSONObject) {
    val scope = membershipScope(owner, key)
    val plain = value.toString().toByteArray(Charsets.UTF_8)
    val wire = try {
        CryptoStore(applicationContext, scope).use { crypto ->
            crypto.localSeal("group-membership:$owner:$key", plain)
        }
    } finally {
        plain.fill(0)
    }
    try {
        putSocialValue(key, JSONObject().put("v", 1).put("wire", Base64.getEncoder().encodeToString(wire)).toString())
    } finally {
        wire.fill(0)
    }
}

fun MessageDatabase.browserMembershipRequests(owner: String): Map<String, JSONObject> {
    val result = linkedMapOf<String, JSONObject>()
    readableDatabase.rawQuery(
        "SELECT key FROM social_metadata WHERE key LIKE 'group-membership-request:%' ORDER BY key",
        null,
    ).use { cursor ->
        while (cursor.moveToNext()) {
            // At most 12 request rows are accepted, so a 13th row makes the check throw.
            check(result.size < 12)
            val key = cursor.getString(0)
            val item = checkNotNull(browserMembershipValue(owner, key))
            check(checkNotNull(GroupMembershipAction.parse(item.getString("body"))).getString("kind") == "request")
            // A null status means the request is still pending.
            check(item.isNull("status") || item.getString("status") in setOf("applied", "conflict", "forbidden", "unavailable"))
            result[key] = item
        }
    }
    return result
}

fun MessageDatabase.applyBrowserGroupMembership(
    owner: String,
    state: BrowserDeviceContextState,
    message: PrimaryDeviceMessages.Message,
    policy: PrimaryDeviceMessages.Policy,
) {
    val action = GroupMembershipAction.parse(message.body) ?: return
    // Non-request actions are ignored, as is any message arriving while state is not writable or
    // has a backlogProof.
    if (action.getString("kind") != "request" || !state.writable || state.backlogProof != null) return
    check(
        state.descriptor.version == 2 && policy.selfChat &&
            policy.selfId == owner && message.senderAccount == owner && message.senderDevice != owner,
    )
    check(policy.members.any { it.id == message.senderDevice && it.accountId == owner })
    val key = "group-membership-request:${message.senderDevice}"
    val existing = browserMembershipValue(owner, key)
    if (existing != null) {
        val old = checkNotNull(GroupMembershipAction.parse(existing.getString("body")))
        // If the stored request has sequence 5, an incoming 4 is ignored. An incoming 5 must be
        // the identical message or it throws. An incoming 6 replaces it only once the old status
        // is set.
        if (action.getLong("sequence") < old.getLong("sequence")) return
        if (action.getLong("sequence") == old.getLong("sequence")) {
            check(existing.getString("id") == message.id && existing.getString("body") == message.body) {
                "group_membership_request_collision"
            }
            return
        }
        if (existing.isNull("status")) return
    }
    // Requests from devices no longer in policy.members are deleted before the cap check, which
    // frees space.
    val allowed = policy.members.map { "group-membership-request:${it.id}" }.toSet()
    (browserMembershipRequests(owner).keys - allowed).forEach { expired ->
        writableDatabase.delete("social_metadata", "key = ?", arrayOf(expired))
    }
    // With 12 stored requests, a new device is refused, but an existing key can still be replaced.
    check(browserMembershipRequests(owner).size < 12 || existing != null)
    putBrowserMembershipValue(owner, key, JSONObject().put("id", message.id).put("body", message.body).put("status", JSONObject.NULL))
}
