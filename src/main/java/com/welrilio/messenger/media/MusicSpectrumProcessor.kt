/*
 * Passes 16-bit PCM through unchanged and, while MusicSpectrum is observed, gathers 1,024-frame
 * windows for the first two channels. It runs MusicFft on each window and queues the per-band
 * maximum of both channels in a timeline keyed by playback time. The sink supplies presentation
 * times, lifecycle calls and position queries. present() publishes the entry for the queried
 * position under the token that onFlush takes from MusicSpectrum.begin(). Pausing, discarding or
 * an unobserved spectrum clear the shared frame instead.
 */
package com.welrilio.messenger.media

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder

@OptIn(UnstableApi::class)
internal class MusicSpectrumProcessor(
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) : BaseAudioProcessor() {
    private val samples = FloatArray(1_024)
    private val right = FloatArray(1_024)
    private val fft = MusicFft()
    private val timeline = MusicSpectrumTimeline()
    private var count = 0
    private var processedFrames = 0L
    private var lastAnalysisFrame = Long.MIN_VALUE
    // Presentation time of the first non-empty buffer since the last flush, floored at 0; window
    // times are counted from it.
    private var originUs: Long? = null
    private var token = 0L
    private var playing = false
    var inputPresentationTimeUs = 0L

    fun play() {
        playing = true
    }

    fun pause() {
        playing = false
        MusicSpectrum.clear(token)
    }

    fun discard() {
        timeline.clear()
        MusicSpectrum.clear(token)
    }

    fun present(positionUs: Long) {
        if (!playing || !MusicSpectrum.observed || positionUs == Long.MIN_VALUE) {
            MusicSpectrum.clear(token)
            return
        }
        MusicSpectrum.publish(token, timeline.at(positionUs), clock())
    }

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        // Returning NOT_SET leaves the processor inactive for any other encoding.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) return AudioFormat.NOT_SET
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!inputBuffer.hasRemaining()) return
        if (originUs == null) originUs = inputPresentationTimeUs.coerceAtLeast(0L)
        val channels = inputAudioFormat.channelCount.coerceAtLeast(1)
        if (!MusicSpectrum.observed) {
            // Frames are still counted so timestamps stay in step with playback once observing
            // starts.
            processedFrames += (inputBuffer.remaining() / (channels * 2)).toLong()
            count = 0
            discard()
            replaceOutputBuffer(inputBuffer.remaining()).put(inputBuffer).flip()
            return
        }
        val input = inputBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        while (input.remaining() >= channels * 2) {
            samples[count] = input.short / 32_768f
            right[count] = if (channels > 1) input.short / 32_768f else samples[count]
            // Mono copies left into right; channels past the second are read and dropped.
            repeat((channels - 2).coerceAtLeast(0)) { input.short }
            count += 1
            processedFrames += 1
            if (count != samples.size) continue
            count = 0
            // Analyse at most once per 16 ms of audio.
            val minimumFrames = inputAudioFormat.sampleRate * 16L / 1_000L
            if (lastAnalysisFrame != Long.MIN_VALUE && processedFrames - lastAnalysisFrame < minimumFrames) continue
            lastAnalysisFrame = processedFrames
            val maximum = fft.analyze(samples, inputAudioFormat.sampleRate)
            if (channels > 1) {
                val other = fft.analyze(right, inputAudioFormat.sampleRate)
                for (index in maximum.indices) maximum[index] = maxOf(maximum[index], other[index])
            }
            val origin = requireNotNull(originUs)
            // For example, 48,000 frames at 48,000 Hz puts nowUs one second after origin.
            val nowUs = origin + processedFrames * 1_000_000L / inputAudioFormat.sampleRate
            // Stamp the bands at the centre of the analysed window.
            timeline.add(
                nowUs - samples.size * 500_000L / inputAudioFormat.sampleRate,
                maximum,
            )
        }
        // Reading went through a duplicate, so inputBuffer still holds all its bytes and they are
        // copied to output unchanged.
        replaceOutputBuffer(inputBuffer.remaining()).put(inputBuffer).flip()
    }

    override fun onFlush() {
        count = 0
        processedFrames = 0L
        lastAnalysisFrame = Long.MIN_VALUE
        originUs = null
        samples.fill(0f)
        right.fill(0f)
        timeline.clear()
        // Begin also empties the shared frame; clears or publishes carrying the previous token are
        // then ignored.
        token = MusicSpectrum.begin()
    }

    override fun onReset() {
        count = 0
        samples.fill(0f)
        right.fill(0f)
        discard()
    }
}
