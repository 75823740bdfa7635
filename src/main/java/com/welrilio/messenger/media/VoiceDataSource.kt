/*
 * Serves an in-memory byte array to MediaMetadataRetriever as a random-access MediaDataSource.
 */
package com.welrilio.messenger.media

import android.media.MediaDataSource

class VoiceDataSource(private val bytes: ByteArray) : MediaDataSource() {
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // Returning -1 signals the end of the data.
        if (position < 0 || position >= bytes.size) return -1
        // For example, with 10 bytes, position 8 and size 5, two bytes are copied.
        val count = minOf(size, bytes.size - position.toInt())
        bytes.copyInto(buffer, offset, position.toInt(), position.toInt() + count)
        return count
    }

    override fun getSize(): Long = bytes.size.toLong()
    override fun close() = Unit
}
