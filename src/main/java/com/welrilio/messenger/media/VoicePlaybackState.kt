/*
 * Immutable snapshot of voice playback: the audio, its flags, position, duration and error, idle
 * by default.
 */
package com.welrilio.messenger.media

data class VoicePlaybackState(
    val voice: PlayableAudio? = null,
    val playing: Boolean = false,
    val loading: Boolean = false,
    val position: Int = 0,
    val durationMs: Int = 0,
    val error: String? = null,
    val buffering: Boolean = false,
)
