/*
 * Adapts history.clear into a suspend change that returns the resulting list, as editHistory
 * expects.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.MusicSearchHistory

internal class ClearHistoryAction(private val history: MusicSearchHistory) : suspend () -> List<String> {
    override suspend fun invoke(): List<String> = history.clear()
}
