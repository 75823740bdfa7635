package com.welrilio.messenger.media

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackStateCollector(
    private val service: MusicPlaybackService,
) : FlowCollector<Pair<MusicSelection?, VoicePlaybackState?>> {

    override suspend fun emit(
        value: Pair<MusicSelection?, VoicePlaybackState?>
    ) {
        val (selection, playbackState) = value
        // Skips incomplete pairs and any update that arrives while the service is stopping.
        if (selection == null || playbackState == null || service.stopping) {
            return
        }
        // An idle state with no duration, error or voice means nothing is loaded, so playback
        // stops.
        if (
            !playbackState.loading &&
            !playbackState.playing &&
            playbackState.durationMs == 0 &&
            playbackState.error == null &&
            playbackState.voice == null
        ) {
            service.stopMusic()
            return
        }
        // Stops if the account changed or another owner holds BackgroundMusic.
        if (
            !service.accountCurrent() ||
            !BackgroundMusic.ownedBy(
                service.owner
            )
        ) {
            service.stopMusic()
            return
        }
        BackgroundMusic.state =
            playbackState
        service.checkpoint(selection, playbackState)
        service.publish(selection, playbackState)
    }
}
