/*
 * Pairs a list of queue items with an index into that list.
 */
package com.welrilio.messenger.media

internal data class MusicQueueWindow<out T>(
    val items: List<T>,
    val index: Int
)
