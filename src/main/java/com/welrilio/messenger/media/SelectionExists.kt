package com.welrilio.messenger.media

internal suspend fun MusicPlaybackService.selectionExists(selected: Music): Boolean {
    // Short-circuits: photo files are checked only if offline storage lacks the music.
    return ShumotekaOffline.hasMusic(
        this,
        owner,
        selected
    ) || PhotoFiles(
        this,
        owner
    ).exists(selected)
}
