/*
 * Holds a queue's original order, its play order and its shuffle flag.
 */
package com.welrilio.messenger.media

data class MusicQueueSnapshot<out T>(
    val original: List<T>,
    val ordered: List<T>,
    val shuffled: Boolean
)
