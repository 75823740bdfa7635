/*
 * Extends ExoPlayer's renderer factory so audio passes through an equalizer and then a spectrum
 * analyzer, and the output sink is wrapped together with that analyzer.
 */
package com.welrilio.messenger.media

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

internal class MusicRenderers(context: Context) : DefaultRenderersFactory(context) {
    private val equalizer = MusicEqualizerStore.get(context)

    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean
    ): AudioSink {
        val analyzer = MusicSpectrumProcessor()
        val audioSink = DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(false)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioProcessors(arrayOf(MusicEqualizerProcessor { equalizer.state.value.curve }, analyzer))
            .build()
        return MusicSpectrumAudioSink(audioSink, analyzer)
    }
}
