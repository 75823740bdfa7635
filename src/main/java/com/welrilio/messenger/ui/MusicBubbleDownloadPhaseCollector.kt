/*
 * Turns each emitted map of downloads into the download phase for this one selection, emitting
 * null when the map has no entry for the selection's key.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.ShumotekaDownload
import com.welrilio.messenger.media.ShumotekaDownloadPhase

import kotlinx.coroutines.flow.FlowCollector

private class MusicBubbleDownloadPhaseCollector(
    private val collector: FlowCollector<ShumotekaDownloadPhase?>,
    private val selection: MusicSelection,
) : FlowCollector<Map<String, ShumotekaDownload>> {
    override suspend fun emit(value: Map<String, ShumotekaDownload>) {
        collector.emit(value[selection.key]?.phase)
    }
}
