/*
 * Immutable snapshot of a voice recording's state, waveform, resulting Voice and error.
 */
package com.welrilio.messenger.media

data class VoiceDraft(
    val chat: String? = null,
    val recording: Boolean = false,
    val busy: Boolean = false,
    val duration: Int = 0,
    val wave: List<Int> = emptyList(),
    val voice: Voice? = null,
    val error: String? = null,
)
