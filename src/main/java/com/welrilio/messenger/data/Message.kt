/*
 * Holds the chat message row model and folds a raw list of rows into what a conversation shows.
 * projectMessageEdits first sets aside like, accepted-gesture and read-receipt rows so they never
 * appear as messages. It then applies edit and delete rows to the root messages they target, in
 * server order, and keeps each updated root in a shared map. Finally it passes the resulting
 * roots, in their original row order, through like projection and then gesture projection.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.gestures.GestureAcceptance
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.gestures.projectGestureAcceptances

/**
 * A row whose editOf or deleteOf is set is an event aimed at the clientId of another row, not a
 * message of its own.
 */
data class Message(
    val clientId: String,
    val body: String,
    val createdAtMillis: Long,
    val status: MessageStatus,
    val senderDeviceId: String? = null,
    val isOwn: Boolean = true,
    val serverSequence: Long? = null,
    val replyToClientMessageId: String? = null,
    val conversationId: String = "11111111-1111-4111-8111-111111111111",
    val sendRevision: Long? = null,
    val systemEvent: Boolean = false,
    val groupPosition: Long? = null,
    val localProtectionFailed: Boolean = false,
    val unverifiedLegacy: Boolean = false,
    val editOf: String? = null,
    val deleteOf: String? = null,
    val deletedForEveryone: Boolean = false,
    val editedAtMillis: Long? = null,
    val editStatus: MessageStatus? = null,
    val editMessageId: String? = null,
    val likes: List<MessageLike> = emptyList(),
    val gestureAcceptance: GestureAcceptance? = null,
    val gesturePendingUntil: Long? = null
    ,
    val locallyPreparing: Boolean = false,
    val nearbyAuthenticated: Boolean = false,
    val deviceAuthenticated: Boolean = false
)

const val DEFAULT_GENERAL_CONVERSATION_ID = "11111111-1111-4111-8111-111111111111"

internal fun projectMessageEdits(rows: List<Message>): List<Message> {
    // These like rows are kept apart so they can be folded into likes on their target messages at
    // the end.
    val receipts = rows.filter { LikeAction.parse(it.body) != null && it.editOf == null && it.deleteOf == null }
    // Only gesture events with accept set to true are collected; other gesture rows stay as
    // ordinary rows.
    val receiptLogicalKeys = rows.filter { GestureEvent.parse(it.body)?.accept == true }
    val readReceipts = rows.filter { ReadReceipt.from(it) != null }
    // Like, gesture and read-receipt events are not shown as messages of their own.
    val receiptEventIds = (receipts + receiptLogicalKeys + readReceipts)
        .mapTo(HashSet<String>()) { it.clientId }
    // Roots are keyed by clientId; if two rows share a clientId, associateBy keeps the later one.
    val rootIds = rows
        .filter { it.editOf == null && it.deleteOf == null && it.clientId !in receiptEventIds }
        .associateBy { it.clientId }
        .toMutableMap()
    // Events with no server sequence sort after all sequenced ones, and ties fall back to creation
    // time, so sequences 5, null, 3 apply as 3, 5, null.
    rows
        .filter { it.editOf != null || it.deleteOf != null }
        .sortedWith(
            compareBy<Message> { it.serverSequence ?: Long.MAX_VALUE }
                .thenBy { it.createdAtMillis },
        )
        .forEach { event ->
            val rootId = event.deleteOf ?: event.editOf
            // Events whose target is not a root, such as a missing row or another event, are
            // dropped. Later events see roots already updated by earlier ones.
            val root = rootIds[rootId] ?: return@forEach
            // A delete may apply to an unsequenced root when that root was authenticated nearby
            // and neither row is legacy.
            val deletion = event.deleteOf != null &&
                root.nearbyAuthenticated && !root.unverifiedLegacy &&
                !event.unverifiedLegacy
            // This allows your own still-pending, unsent delete from the same device to hide the
            // message locally before the server orders it.
            val localRetraction = event.deleteOf != null &&
                root.deviceAuthenticated &&
                root.isOwn && event.isOwn &&
                event.status == MessageStatus.PENDING &&
                event.serverSequence == null &&
                (event.senderDeviceId == null ||
                    event.senderDeviceId == root.senderDeviceId) &&
                !root.unverifiedLegacy && !event.unverifiedLegacy
            // Any match rejects the event. For example, with a root at sequence 10, an edit at
            // sequence 8 is ignored. Once a root is deleted for everyone, no later event changes
            // it.
            if ((event.deleteOf != null &&
                    event.editOf != null) ||
                event.replyToClientMessageId != null ||
                event.localProtectionFailed ||
                root.localProtectionFailed ||
                root.systemEvent ||
                event.conversationId != root.conversationId ||
                event.isOwn != root.isOwn ||
                !event.isOwn && event.senderDeviceId != root.senderDeviceId ||
                (root.serverSequence == null && !deletion && !localRetraction &&
                    (!root.deviceAuthenticated || !event.deviceAuthenticated)) ||
                (root.serverSequence != null &&
                    event.serverSequence != null &&
                    event.serverSequence <= root.serverSequence) ||
                (event.unverifiedLegacy && !root.unverifiedLegacy) ||
                root.deletedForEveryone
            ) return@forEach
            // Deletion swaps the body for fixed text and sets deletedForEveryone, which blocks
            // every later event for this root.
            rootIds[root.clientId] = if (event.deleteOf != null) {
                root.copy(
                    body = "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0443\u0434\u0430\u043b\u0435\u043d\u043e",
                    editOf = null,
                    deletedForEveryone = true,
                    editedAtMillis = event.createdAtMillis,
                    editMessageId = event.clientId,
                    status = event.status,
                )
            } else {
                // An edit keeps the root's identity and sequence and takes only the event's body,
                // time, id and status.
                root.copy(
                    body = event.body,
                    editedAtMillis = event.createdAtMillis,
                    editMessageId = event.clientId,
                    status = event.status,
                )
            }
        }
    // Event and receipt rows are not keys in rootIds, so they drop out here, and roots keep their
    // original row order.
    return projectMessageLikes(
        rows.filter { it.clientId in rootIds }
            .map { rootIds.getValue(it.clientId) },
        receipts,
    ).let { projectGestureAcceptances(it, receiptLogicalKeys) }
}
