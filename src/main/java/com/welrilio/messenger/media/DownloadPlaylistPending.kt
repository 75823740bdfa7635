package com.welrilio.messenger.media

import java.util.concurrent.CancellationException

internal suspend fun Shumoteka.downloadPlaylistPending(pending: List<ShumotekaRecord>) {
        for (item in pending) {
            try {
                schedule(item.entry.key, item.generation, notify = true)
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                // Other failures pause only this item, under its generation; the rest still run.
                updateDownload(
                    item.entry.key,
                    ShumotekaDownload(ShumotekaDownloadPhase.PAUSED, item.bytes),
                    item.generation
                )
            }
        }
}
