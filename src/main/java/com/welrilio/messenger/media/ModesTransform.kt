package com.welrilio.messenger.media

private suspend fun MusicPlaybackService.selectModes(
    modes: MusicPlaybackModes,
    keys: Set<String>
): MusicPlaybackModes {
    // Returns modes unchanged, so callers see exactly the modes they passed.
    return modes
}
