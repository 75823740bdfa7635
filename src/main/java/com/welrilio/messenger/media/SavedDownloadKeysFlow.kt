/*
 * Wraps a download-map flow so collectors receive only SAVED download keys per emission.
 */
package com.welrilio.messenger.media

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SavedDownloadKeysFlow(private val source: Flow<Map<String, ShumotekaDownload>>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect call collects the source anew.
        source.collect(SavedDownloadKeysCollector(collector))
    }
}
