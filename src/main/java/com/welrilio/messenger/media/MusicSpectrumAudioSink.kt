/*
 * Wraps an AudioSink so a MusicSpectrumProcessor follows the sink's lifecycle. Each buffer's
 * presentation time is handed over before forwarding. Each position query publishes the bands for
 * that position. Play and pause toggle publishing. Flush, reset and release drop the queued bands.
 */
package com.welrilio.messenger.media

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import java.nio.ByteBuffer

@OptIn(UnstableApi::class)
internal class MusicSpectrumAudioSink(
    sink: AudioSink,
    private val spectrum: MusicSpectrumProcessor,
) : ForwardingAudioSink(sink) {
    override fun handleBuffer(
        buffer: ByteBuffer,
        presentationTimeUs: Long,
        encodedAccessUnitCount: Int,
    ): Boolean {
        // The processor reads this as its origin the first time it gets input after a flush, so it
        // must be set before forwarding.
        spectrum.inputPresentationTimeUs = presentationTimeUs
        return super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
    }

    override fun getCurrentPositionUs(sourceEnded: Boolean): Long {
        // The position is returned unchanged; publishing is a side effect of every query.
        return super.getCurrentPositionUs(sourceEnded).also { spectrum.present(it) }
    }

    override fun play() {
        super.play()
        spectrum.play()
    }

    override fun pause() {
        super.pause()
        spectrum.pause()
    }

    override fun flush() {
        super.flush()
        spectrum.discard()
    }

    override fun reset() {
        super.reset()
        spectrum.discard()
    }

    override fun release() {
        spectrum.discard()
        super.release()
    }
}
