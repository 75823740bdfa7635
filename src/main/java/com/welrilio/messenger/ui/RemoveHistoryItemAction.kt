/*
 * Adapts removing one entry into a suspend change that returns the list remove gives back.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.MusicSearchHistory

internal class RemoveHistoryItemAction(private val history: MusicSearchHistory, private val item: String) : suspend () -> List<String> {
    override suspend fun invoke(): List<String> = history.remove(item)
}
