package com.welrilio.messenger.media

private suspend fun MusicPlaybackService.savedMusic(
    music: Music,
    downloadedOnly: Boolean
): Boolean {
    // && binds tighter than ||, so photo files count only when downloadedOnly is true.
    return ShumotekaOffline.hasMusic(
        this,
        owner,
        music
    ) || downloadedOnly && photoFileExists(music)
}
