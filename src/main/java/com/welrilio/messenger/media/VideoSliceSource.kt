package com.welrilio.messenger.media

import android.media.MediaDataSource

/** Serves the range [offset, offset + length) of bytes as a whole file. */
class VideoSliceSource(private val bytes: ByteArray, private val offset: Int, private val length: Int) : MediaDataSource() {
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (position < 0 || position >= length) return -1
        val count = minOf(size.toLong(), length - position).toInt()
        val start = this.offset + position.toInt()
        bytes.copyInto(buffer, offset, start, start + count)
        return count
    }

    override fun getSize(): Long = length.toLong()
    override fun close() = Unit
}
