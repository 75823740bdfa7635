/*
 * Reduces each emitted download map to the set of keys whose phase is SAVED.
 */
package com.welrilio.messenger.media

import kotlinx.coroutines.flow.FlowCollector

class SavedDownloadKeysCollector(private val collector: FlowCollector<Set<String>>) :
    FlowCollector<Map<String, ShumotekaDownload>> {
    override suspend fun emit(value: Map<String, ShumotekaDownload>) {
        // Empty results are still emitted.
        collector.emit(value.filterValues { it.phase == ShumotekaDownloadPhase.SAVED }.keys.toSet())
    }
}
