/*
 * Builds a MusicDiscoverySession backed by a Shumoteka library. The library supplies the local
 * candidates, taste snapshot and collection seeds, and a lazily built HTTP client fetches server
 * suggestions. Seeds are resolved first against library entries and then through a remote search.
 * Credentials are loaded only while the library reports itself as current, so an inactive library
 * makes requests without them.
 */
package com.welrilio.messenger.media

import android.content.Context
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.MusicDiscoveryHttp
import com.welrilio.messenger.network.NetworkConfig
import kotlinx.coroutines.CoroutineScope

internal fun MusicSelection.discoverySeed(): MusicSeed = MusicSeed(artist, title)

internal fun musicDiscovery(context: Context, library: Shumoteka, scope: CoroutineScope): MusicDiscoverySession<MusicSelection> {
    val applicationContext = context.applicationContext
    val remoteSearch = MusicSearchClient()
    val http by lazy {
        // The HTTP client is created on the first suggest call, and its credential lambda is
        // evaluated again each time it is needed.
        MusicDiscoveryHttp(NetworkConfig.fromBuild().serverUrl, {
            if (library.current()) DeviceCredentialStore(applicationContext).load(library.owner)
            else null
        })
    }
    return MusicDiscoverySession(
        scope = scope,
        current = library::current,
        metadata = MusicSelection::discoverySeed,
        local = { origin, allowProcessing ->
            val groups = library.entries.value
                .asSequence()
                .map { it.selection }
                .filter { allowProcessing || library.downloads.value[it.key]?.phase == ShumotekaDownloadPhase.SAVED }
                .filter { selection ->
                    (origin == null || musicDiscoveryWords(selection.artist) == musicDiscoveryWords(origin.artist)) &&
                        selection.discoverySeed().identity != origin?.identity
                }
                .toList()
                .groupBy { musicDiscoveryWords(it.artist) }
                .values
                .map { it.toMutableList() }
            // Take one selection per artist in turn until every group is drained.
            buildList {
                while (groups.any { it.isNotEmpty() }) {
                    for (group in groups) {
                        // groupBy keeps first-appearance order, so groups [a1, a2] and [b1] yield
                        // a1, b1, then a2.
                        if (group.isNotEmpty()) add(group.removeAt(0))
                    }
                }
            }
        },
        taste = library.taste::snapshot,
        collection = {
            library.entries.value
                .map { it.selection.discoverySeed() }
                .ifEmpty {
                    // An empty library falls back to the background track, but only if it belongs
                    // to this owner; otherwise the seed list is empty.
                    listOfNotNull(BackgroundMusic.selection
                        ?.takeIf { BackgroundMusic.ownedBy(library.owner) }
                        ?.discoverySeed())
                }
        },
        suggest = { seeds, taste, flag ->
            http.suggest(seeds, taste, flag)
        },
        resolve = { seed ->
            library.entries.value.firstOrNull {
                MusicDiscoveryRanking.matches(seed, it.selection.discoverySeed())
            }?.selection ?: run {
                // The query is capped at 160 characters.
                val query = "${seed.artist} ${seed.title}".take(160)
                // The first remote track that matches the seed is taken; with no match the result
                // is null.
                remoteSearch.search(query).tracks.firstOrNull {
                    MusicDiscoveryRanking.matches(seed, MusicSeed(it.artist, it.title))
                }?.let { MusicSelection(vk = it) }
            }
        }
    )
}
