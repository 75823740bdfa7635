package com.welrilio.messenger.media

import kotlinx.coroutines.Job

internal suspend fun Shumoteka.cancelDownloadPaused(previous: Job?, key: String) {
    // Join first so the previous job cannot write after these updates.
    previous?.join()
    // Any failure, including generation overflow from addExact, is swallowed.
    runCatching {
        // Bumping the generation invalidates any work still running for the old one.
        change { list -> list.map { item -> if (item.entry.key == key) item.copy(paused = false, generation = Math.addExact(item.generation, 1L)) else item } }
        updateDownload(key, ShumotekaDownload(ShumotekaDownloadPhase.PAUSED, downloads.value[key]?.bytesDownloaded ?: 0L))
    }
}
