/*
 * Passes the selected messages' distinct client ids, in selection order, to saveMany with !saved,
 * then returns them.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.data.Message

internal suspend fun MessageSelectionBookmark(
    selected: List<Message>,
    bookmarks: MessageBookmarksState,
    saved: Boolean
): Set<String> {
    val ids = selected.mapTo(LinkedHashSet()) { it.clientId }
    bookmarks.saveMany(ids, !saved)
    return ids
}
