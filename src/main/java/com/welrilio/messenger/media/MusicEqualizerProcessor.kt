/*
 * Wraps MusicEqualizerDsp as a Media3 audio processor and reads the current curve from the
 * settings supplier on every flush and every input buffer.
 */
package com.welrilio.messenger.media

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.Buffer
import java.nio.ByteBuffer

class MusicEqualizerProcessor(private val settings: () -> MusicEqCurve) : BaseAudioProcessor() {
    private val dsp = MusicEqualizerDsp()

    /**
     * Returning NOT_SET leaves the processor inactive for formats the DSP cannot handle.
     */
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat =
        if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT && inputAudioFormat.sampleRate > 0 && inputAudioFormat.channelCount in 1..8) inputAudioFormat else AudioProcessor.AudioFormat.NOT_SET

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!inputBuffer.hasRemaining()) return
        dsp.update(settings())
        // The output is sized to the input because processing keeps the byte count.
        val output = replaceOutputBuffer(inputBuffer.remaining())
        dsp.process(inputBuffer, output)
        (output as Buffer).flip()
    }

    override fun onFlush() {
        dsp.reset()
        if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT && inputAudioFormat.sampleRate > 0 && inputAudioFormat.channelCount in 1..8) {
            // Reconfigures from the stored input format, which rebuilds the filter state with no
            // ramp.
            dsp.configure(inputAudioFormat.sampleRate, inputAudioFormat.channelCount, settings())
        }
    }

    override fun onReset() = dsp.reset()
}
