/*
 * Fills the settings screen's own shum-number state from the cache, fetching it only when no entry
 * is cached; without an individual credential nothing loads.
 */
package com.welrilio.messenger

import androidx.compose.runtime.ProduceStateScope
import java.util.concurrent.CancellationException

class SettingsNumberLoader(
    private val canLoad: Boolean,
    private val activity: MainActivity
) {
    suspend fun load(producer: ProduceStateScope<String>) {
        if (!canLoad) return
        try {
            val number = activity.chatViewModel.cachedShumNumber(activity.deviceIdentity.id)?.number
                ?: activity.chatViewModel.loadShumNumber(activity.deviceIdentity.id).number
            producer.value = number
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failed lookup leaves the number unset.
        }
    }
}
