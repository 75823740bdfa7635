package com.welrilio.messenger.media

/**
 * The defaults describe an empty draft: no chat, not recording, no note.
 */
data class VideoNoteDraft(
    val chat: String? = null,
    val recording: Boolean = false,
    val busy: Boolean = false,
    val duration: Int = 0,
    val video: VideoNote? = null,
    val error: String? = null,
    val cameraLabel: String? = null,
    val cameraCount: Int = 0,
    val switching: Boolean = false,
)
