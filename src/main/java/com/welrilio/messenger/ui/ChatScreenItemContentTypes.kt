package com.welrilio.messenger.ui

// Maps a list index to the content type of the item at that position.
internal fun <T> chatScreenItemContentTypes(items: List<T>, contentType: (T) -> Any?): (Int) -> Any? {
    // A null content type passes through unchanged, and an out-of-range index throws.
    return { index ->
        contentType(items[index])
    }
}
