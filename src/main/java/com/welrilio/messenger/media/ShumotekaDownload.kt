package com.welrilio.messenger.media

enum class ShumotekaDownloadPhase { NONE, QUEUED, DOWNLOADING, PAUSED, SAVED }

/** Offline state of one library track: phase, bytes stored so far, and total/progress when known. */
data class ShumotekaDownload(
    val phase: ShumotekaDownloadPhase = ShumotekaDownloadPhase.NONE,
    val bytes: Long = 0L,
    val total: Long? = null,
    val progress: Float? = null,
)
