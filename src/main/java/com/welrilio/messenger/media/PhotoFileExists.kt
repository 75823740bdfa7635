package com.welrilio.messenger.media

internal suspend fun MusicPlaybackService.photoFileExists(
    music: Music
): Boolean {
    // A new PhotoFiles is built on each call, scoped to the current owner.
    return PhotoFiles(
        this,
        owner
    ).exists(music)
}
