/*
 * Mixes two audio lanes into one mono 16-bit little-endian stream at a fixed rate. Each chunk is
 * placed on an absolute sample timeline taken from its end timestamp. offer averages the channels,
 * resamples by picking the nearest lower source frame, and writes into that lane's ring buffer.
 * read sums whatever samples for the requested range are still held. Every public method
 * synchronizes on the instance.
 */
package com.welrilio.messenger.calls

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

internal class RecordingAudioMix(private val rate: Int = 48_000) {
    /**
     * The ring holds two seconds of output samples. marks records which absolute sample each slot
     * holds, so slots that have been overwritten or never written read as silence.
     */
    private val capacity = rate * 2
    private val samples = Array(2) { ShortArray(capacity) }
    private val marks = Array(2) { LongArray(capacity) { Long.MIN_VALUE } }
    private val next = LongArray(2) { Long.MIN_VALUE }
    private val lastArrivalUs = LongArray(2) { Long.MIN_VALUE }

    @Synchronized
    fun discontinuity(lane: Int) {
        next[lane] = Long.MIN_VALUE
    }

    @Synchronized
    fun offer(lane: Int, bytes: ByteArray, inputRate: Int, channels: Int, endUs: Long) {
        if (inputRate <= 0 || channels !in 1..2 || bytes.size % (channels * 2) != 0) return
        val sourceFrames = bytes.size / (channels * 2)
        // This is the output frame count after resampling. For example, 320 source frames at
        // inputRate 16000 with rate 48000 give 320*48000/16000 = 960.
        val frames = ((sourceFrames.toLong() * rate) / inputRate).toInt().coerceAtMost(capacity)
        if (frames == 0) return
        // Converts the end time in microseconds to an absolute sample index; the chunk then covers
        // [arrival - frames, arrival). For example, endUs 1,000,000 at 48000 gives 48000.
        val arrival = rate.toLong() * endUs / 1_000_000L
        var first = arrival - frames
        // Continues from the previous chunk's end only when timestamps have not gone backwards,
        // the gap is at most 100 ms, and the computed start is within rate/10 samples of the
        // expected one. This absorbs timestamp jitter without gaps or overlaps. discontinuity
        // clears next and forces a fresh placement.
        if (
            next[lane] != Long.MIN_VALUE &&
            endUs >= lastArrivalUs[lane] &&
            endUs - lastArrivalUs[lane] <= 100_000L &&
            abs(first - next[lane]) <= rate / 10
        ) {
            first = next[lane]
        }
        next[lane] = first + frames
        lastArrivalUs[lane] = endUs
        val source = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        repeat(frames) { index ->
            val absolute = first + index
            // Samples before absolute index 0 have no ring slot and are dropped.
            if (absolute < 0L) return@repeat
            val sourceFrame = ((index.toLong() * inputRate) / rate).toInt().coerceAtMost(sourceFrames - 1)
            var value = 0
            repeat(channels) { channel -> value += source.getShort((sourceFrame * channels + channel) * 2) }
            val slot = (absolute % capacity).toInt()
            samples[lane][slot] = (value / channels).toShort()
            marks[lane][slot] = absolute
        }
    }

    @Synchronized
    fun read(start: Long, count: Int): ByteArray {
        require(count in 1..capacity)
        val output = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(count) { index ->
            val absolute = start + index
            val slot = (absolute % capacity).toInt()
            val local = marks[0][slot] == absolute
            val remote = marks[1][slot] == absolute
            var value = (if (local) samples[0][slot].toInt() else 0) + (if (remote) samples[1][slot].toInt() else 0)
            // Averages only when both lanes have a sample for this index; a single lane passes
            // through at full level.
            if (local && remote) value /= 2
            output.putShort(value.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
        }
        return output.array()
    }
}
