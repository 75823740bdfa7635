/*
 * Decodes an in-memory voice file with MediaExtractor and MediaCodec and reduces it to the level
 * list from VoiceEnvelope. A single loop feeds compressed samples to the decoder, drains the PCM
 * output and follows changes in the output format. The loudest channel of each frame goes to a
 * PcmPeaks, timed from the first output buffer. Any broken limit throws. The codec, extractor,
 * source and analyzer are released on both the success path and the failure path.
 */
package com.welrilio.messenger.media

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.nio.ByteOrder
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.ensureActive

internal object VoicePcmEnvelope {
    private const val MAX_BYTES = 6 * 1024 * 1024
    /**
     * This is a wall-clock limit in milliseconds for the whole loop, compared against
     * elapsedRealtime.
     */
    private const val DEADLINE_MS = 20_000
    @Throws(IOException::class)
    suspend fun decode(bytes: ByteArray): List<Int> {
        // The call throws when run on the main thread; the loop below blocks in dequeue calls for
        // up to 10 ms each.
        check(Looper.myLooper() != Looper.getMainLooper())
        require(bytes.isNotEmpty() && bytes.size <= MAX_BYTES)
        val source = VoiceDataSource(bytes)
        val extractor = MediaExtractor()
        val analyzer = VoiceEnvelope.PcmPeaks()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(source)
            val audioTracks = (0 until extractor.trackCount).filter {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }
            // The file must hold exactly one track, and that track must be audio; a video track or
            // a second audio track throws.
            require(audioTracks.size == 1 && extractor.trackCount == 1)
            val track = audioTracks.single()
            extractor.selectTrack(track)
            val input = extractor.getTrackFormat(track)
            // Duration is checked only when the container reports it.
            if (input.containsKey(MediaFormat.KEY_DURATION)) {
                require(input.getLong(MediaFormat.KEY_DURATION) in 1L..VoiceEnvelope.MAX_US)
            }
            var sampleRate = input.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = input.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            require(sampleRate in 8_000..192_000 && channels in 1..8)
            val decoder = MediaCodec.createDecoderByType(requireNotNull(input.getString(MediaFormat.KEY_MIME)))
                .also { codec = it }
            decoder.configure(input, null, null, 0)
            decoder.start()
            val buffer = MediaCodec.BufferInfo()
            val started = SystemClock.elapsedRealtime()
            var sourceDone = false
            var streamEnded = false
            var frames = 0L
            var firstUs: Long? = null
            var encoding = AudioFormat.ENCODING_PCM_16BIT
            while (!streamEnded) {
                // Each pass first checks coroutine cancellation and the deadline; both throw
                // inside the try, so cleanup still runs.
                coroutineContext.ensureActive()
                check(SystemClock.elapsedRealtime() - started < DEADLINE_MS) { "Voice envelope decode timed out" }
                if (!sourceDone) {
                    val slot = decoder.dequeueInputBuffer(10_000)
                    if (slot >= 0) {
                        val target = requireNotNull(decoder.getInputBuffer(slot))
                        target.clear()
                        val read = extractor.readSampleData(target, 0)
                        if (read >= 0) {
                            decoder.queueInputBuffer(
                                slot,
                                0,
                                read,
                                extractor.sampleTime.coerceAtLeast(0),
                                0
                            )
                            extractor.advance()
                        } else {
                            // A negative read means the extractor has no samples left; an empty
                            // end-of-stream buffer tells the decoder to flush, and input feeding
                            // stops.
                            decoder.queueInputBuffer(slot, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sourceDone = true
                        }
                    }
                }
                val slot = decoder.dequeueOutputBuffer(buffer, 10_000)
                // The real PCM layout is known only from the output format. A missing encoding key
                // means 16-bit, and any encoding other than 16-bit or float PCM throws.
                if (slot == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val output = decoder.outputFormat
                    sampleRate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    encoding = if (output.containsKey(MediaFormat.KEY_PCM_ENCODING))
                        output.getInteger(MediaFormat.KEY_PCM_ENCODING)
                    else AudioFormat.ENCODING_PCM_16BIT
                    require(sampleRate in 8_000..192_000 && channels in 1..8)
                    require(
                        encoding == AudioFormat.ENCODING_PCM_16BIT ||
                            encoding == AudioFormat.ENCODING_PCM_FLOAT
                    )
                } else if (slot >= 0) {
                    val output = requireNotNull(decoder.getOutputBuffer(slot)).order(ByteOrder.nativeOrder())
                    try {
                        // Empty buffers and codec-config buffers carry no audio and are skipped.
                        if (buffer.size > 0 && (buffer.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            val width = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) Float.SIZE_BYTES
                            else Short.SIZE_BYTES
                            // A frame is one sample per channel, so 16-bit stereo needs a size
                            // divisible by 4.
                            require(buffer.offset >= 0 && buffer.size % (width * channels) == 0)
                            output.position(buffer.offset)
                            output.limit(buffer.offset + buffer.size)
                            // Times are relative to the first output buffer, so a stream that
                            // starts at 40_000 µs still fills window 0; a later buffer stamped
                            // before it throws.
                            if (firstUs == null) firstUs = buffer.presentationTimeUs
                            val start = buffer.presentationTimeUs - firstUs
                            require(start >= 0)
                            val count = buffer.size / (width * channels)
                            repeat(count) { index ->
                                var peak = 0f
                                repeat(channels) {
                                    val sample = if (encoding == AudioFormat.ENCODING_PCM_FLOAT)
                                        output.float
                                    else output.short / 32768f
                                    require(sample.isFinite())
                                    peak = maxOf(peak, abs(sample))
                                }
                                // At 48_000 Hz, frame 480 of a buffer spans start+10_000 to
                                // start+10_020 µs, which is the next window. add throws once a
                                // frame ends past MAX_US.
                                analyzer.add(
                                    peak,
                                    start + 1_000_000L * index / sampleRate,
                                    start + 1_000_000L * (index + 1) / sampleRate
                                )
                            }
                            frames += count
                            require(frames <= 57_984_000L)
                        }
                        // This is read for every returned buffer, empty ones too, and it ends the
                        // loop after this buffer.
                        streamEnded = buffer.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    } finally {
                        // Zero the decoded PCM before the buffer goes back to the decoder.
                        if (!output.isReadOnly) {
                            // clear resets position and limit so that the absolute puts can reach
                            // offset through offset+size.
                            output.clear()
                            for (i in buffer.offset until buffer.offset + buffer.size) output.put(i, 0)
                        }
                        // The buffer is handed back without rendering on every path, including
                        // after a failed check.
                        decoder.releaseOutputBuffer(slot, false)
                    }
                }
            }
            // A stream that decoded no frames throws instead of giving an empty envelope.
            require(frames > 0)
            return analyzer.finish().also {
                // A failure in stop is ignored so that release still runs.
                runCatching(decoder::stop)
                decoder.release()
                extractor.release()
                source.close()
                analyzer.clear()
            }
        } catch (error: Throwable) {
            // Cleanup also runs on cancellation, and the original error is then rethrown.
            codec?.let { runCatching(it::stop); it.release() }
            extractor.release()
            source.close()
            analyzer.clear()
            throw error
        }
    }
}
