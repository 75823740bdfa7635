/*
 * Maps a track list index to its item's key through the given lambda.
 */
package com.welrilio.messenger.ui

private class TrackListKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
