package com.welrilio.messenger.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MusicPlaybackService.stopIfSelectionGone(tick: Long) {
    val selected = item ?: return
    val music = selected.music ?: return
    val exists = withContext(
        Dispatchers.IO
    ) {
        selectionExists(music)
    }
    // Item is re-read after the IO check; stops only if it is unchanged, missing and not waiting.
    if (item?.music == music && !exists && waitingState == null) {
        stopMusic()
    }
}
