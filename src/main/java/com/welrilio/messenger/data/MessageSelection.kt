/*
 * Rules for which messages may be recalled and which selected ids become a usable message list.
 */
package com.welrilio.messenger.data

fun Message.canRecall(): Boolean = isOwn && !systemEvent &&
    !deletedForEveryone && !locallyPreparing &&
    !localProtectionFailed &&
    editOf == null && deleteOf == null &&
    (
        serverSequence != null ||
            nearbyAuthenticated ||
            deviceAuthenticated
    )

internal fun selectedMessages(
    messages: List<Message>,
    ids: Set<String>,
): List<Message> = messages
    .filter {
        it.clientId in ids && !it.systemEvent &&
            !it.deletedForEveryone &&
            !it.locallyPreparing &&
            it.editOf == null && it.deleteOf == null
    }
    .distinctBy { it.clientId }.take(100)
