package com.welrilio.messenger.media

import kotlinx.coroutines.flow.FlowCollector

private class ModesCollector(
    private val service: MusicPlaybackService,
) : FlowCollector<MusicPlaybackModes> {

    override suspend fun emit(value: MusicPlaybackModes) {
        // Ignores mode changes while stopping, after an account switch, or when another owner
        // holds BackgroundMusic.
        if (!service.stopping && service.accountCurrent() && BackgroundMusic.ownedBy(
                service.owner
            )
        ) {
            service.playlist.shuffle(
                value.shuffle,
                service.item?.key
            )
            service.refreshQueueControls()
            // Republishes only when both a selection and an engine state exist.
            service.item?.let { selection ->
                service.engineState()?.let { playback ->
                    service.publish(
                        selection,
                        playback
                    )
                }
            }
        }
    }
}
