/*
 * Holds an immutable list of photo drafts plus a selected id, matched by each photo's messageId.
 * Changes return copies, and selected falls back to the first item when the id matches nothing.
 */
package com.welrilio.messenger.media

data class PhotoDraftBatch(
    val items: List<PhotoDraftItem> = emptyList(),
    val selectedId: String? = null,
) {
    val selected: PhotoDraftItem?
        get() = items.firstOrNull { it.photo.messageId == selectedId } ?: items.firstOrNull()

    fun remove(id: String): PhotoDraftBatch {
        val removedIndex = items.indexOfFirst { it.photo.messageId == id }
        val nextItems = items.filter { it.photo.messageId != id }
        // Removing the selected item selects the one now at the same index, or the new last one.
        // Removing the only item leaves null.
        val nextSelected = if (selected?.photo?.messageId == id) {
            nextItems.getOrNull(removedIndex.coerceIn(0, (nextItems.size - 1).coerceAtLeast(0)))?.photo?.messageId
        } else {
            selectedId
        }
        return copy(items = nextItems, selectedId = nextSelected)
    }

    fun edit(id: String, change: (PhotoDraftItem) -> PhotoDraftItem): PhotoDraftBatch =
        copy(
            items = items.map { item -> if (item.photo.messageId == id) change(item) else item },
        )
}
