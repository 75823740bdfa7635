package com.welrilio.messenger.ui

// Maps a list index to the key of the item at that position.
internal fun <T> chatScreenItemKeys(items: List<T>, key: (T) -> Any): (Int) -> Any {
    // Each call looks up the item by index, so an out-of-range index throws.
    return { index ->
        key(items[index])
    }
}
