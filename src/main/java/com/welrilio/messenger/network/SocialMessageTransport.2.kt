package com.welrilio.messenger.network

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.SocialSnapshot
import com.welrilio.messenger.data.groupEvents
import com.welrilio.messenger.data.objects
import com.welrilio.messenger.data.optionalString
import com.welrilio.messenger.data.participant
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.data.socialValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing members value counts as an empty array.
 */
fun MessageDatabase.socialMembers(id: String): List<Participant> =
    JSONArray(socialValue("members:$id") ?: "[]").objects().map { it.participant() }

fun MessageDatabase.socialParticipants(): List<Participant> {
    val snapshot = socialSnapshot() ?: return emptyList()
    // distinctBy keeps the first occurrence of each deviceId, so the sequence order decides which
    // record wins: own, then contacts, peers, group members, and event-derived entries last.
    return socialParticipantSequence(snapshot, this::socialMembers, this::groupEvents)
        .distinctBy { participant -> participant.deviceId }
        .toList()
}

fun MessageDatabase.socialParticipant(snapshot: SocialSnapshot?, deviceId: String?): Participant? {
    if (snapshot == null || deviceId == null) {
        return null
    }
    // The sequence is lazy, so group members and events are only read until the first match; an
    // earlier source wins over later ones with the same deviceId.
    return socialParticipantSequence(snapshot, this::socialMembers, this::groupEvents).firstOrNull { participant -> participant.deviceId == deviceId }
}

/**
 * Yields the own participant, the contacts, the conversation peers, and for each group
 * its members followed by the actors and targets named in its events.
 */
fun socialParticipantSequence(
    snapshot: SocialSnapshot,
    members: (String) -> List<Participant>,
    events: (String) -> List<JSONObject>,
): Sequence<Participant> = sequence {
        yield(snapshot.own)
        for (contact in snapshot.contacts) {
            yield(contact.participant)
        }
        for (conversation in snapshot.conversations) {
            conversation.peer?.let { peer -> yield(peer) }
        }
        for (group in snapshot.conversations.filter { conversation -> conversation.isGroup }) {
            yieldAll(members(group.conversationId))
            for (event in events(group.conversationId)) {
                for ((role, idKey) in listOf(
                    "actor" to "actorDeviceId",
                    "target" to "targetDeviceId",
                )) {
                    // An event role contributes only when both its id and its name are present,
                    // read as "actorName" or "targetAvatarId".
                    val deviceId = event.optionalString(idKey) ?: continue
                    val name = event.optionalString("${role}Name") ?: continue
                    // Entries built from events are always unverified members.
                    yield(
                        Participant(
                            deviceId = deviceId,
                            displayName = name,
                            role = "member",
                            verified = false,
                            profileMediaId = event.optionalString("${role}AvatarId"),
                        ),
                    )
                }
            }
        }
    }
