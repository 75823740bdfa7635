/*
 * Thin suspend wrapper that passes the query unchanged to the music search client.
 */
package com.welrilio.messenger

import com.welrilio.messenger.media.MusicSearchClient
import com.welrilio.messenger.media.MusicSearchResults

internal suspend fun shumotekaSearch(
    client: MusicSearchClient,
    query: String,
): MusicSearchResults = client.search(query)
