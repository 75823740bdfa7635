/*
 * Runs MusicSearchClient against a fake fetch that records each query and returns a page built by
 * track and answer. It then checks which tracks are kept, that a repeated query is served from the
 * cache, and that a track body round-trips. MusicSearchHistory is checked for a capped,
 * deduplicated list of recent queries per account. VkGuestSearch.parse is checked to reject pages
 * of the wrong type or shape.
 */
package com.welrilio.messenger.media

import com.welrilio.messenger.network.DeviceIdentity
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** VK guest search as MusicSearchClient runs it (parsed, filtered by the query words, cached), and the recent queries the picker offers. */
@RunWith(RobolectricTestRunner::class)
class MusicSearchTest {
    /**
     * Builds one track row in this order: id, owner, an empty field, title, artist, seconds, then
     * eleven empty fields for indexes 6 to 16, then at index 17 the artist objects with ids
     * counting from 100.
     */
    private fun track(id: Long, owner: Long, title: String, artist: String, seconds: Int, vararg artists: String) =
        JSONArray(listOf(id, owner, "", title, artist, seconds)).apply {
            for (index in 6 until 17) put("")
            put(JSONArray(artists.mapIndexed { index, name -> JSONObject().put("id", "${100 + index}").put("name", name) }))
        }

    /**
     * Wraps the tracks in the page the parser reads: a leading "<!--", then JSON whose payload
     * holds 0 followed by an array with one object. That object carries the given type, isBlocked
     * false and the track list.
     */
    private fun answer(type: String = "search", vararg tracks: JSONArray) = "<!--" + JSONObject().put("payload", JSONArray()
        .put(0).put(JSONArray().put(JSONObject().put("ownerId", 0).put("id", "-1").put("type", type)
            .put("isBlocked", false).put("list", JSONArray(tracks.toList()))))).toString()

    @Test
    fun guestSearchKeepsMatchingTracksAndIsCached() = runBlocking {
        val asked = mutableListOf<String>()
        val client = MusicSearchClient { query, _ ->
            asked += query
            // Only the first track is expected back. The second lacks the query word. The third
            // matches the word yet is dropped as well, and it differs from the kept track by its 0
            // seconds and its empty artist list.
            answer("search", track(456, -12, "Numb &amp; Faint", "Linkin Park", 185, "Linkin Park"),
                track(789, 34, "Other song", "Somebody", 200), track(5, 6, "Linkin intro", "Linkin Park", 0))
        }
        val found = client.search("  Linkin ")
        // The key is owner, underscore, id: -12 and 456 give "-12_456".
        assertEquals(listOf("-12_456"), found.tracks.map { it.key })
        // The HTML entity in the title is decoded to a plain ampersand.
        assertEquals("Numb & Faint", found.tracks.single().title)
        assertEquals(listOf("Linkin Park"), found.hints)
        // The same words again come from the cache, without a second request.
        assertEquals(found, client.search("linkin"))
        // The query was sent trimmed as "Linkin", and the lower-case "linkin" still hit the cache,
        // so the cache key ignores case.
        assertEquals(listOf("Linkin"), asked)
        // The shared track body round-trips.
        assertEquals(found.tracks.single(), VkTrack.parse(found.tracks.single().body()))
    }

    @Test
    fun searchHistoryKeepsTwelveDistinctQueriesOfThisAccount() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val history = MusicSearchHistory(context, DeviceIdentity(context).id)
        (1..13).forEach { history.remember("песня $it") }
        // Repeating query 13 with other case and extra spaces moves it to the front with its new
        // spelling and single spaces. It leaves no duplicate, and the list stays at 12 rows.
        val rows = history.remember("  ПЕСНЯ   13 ")
        assertEquals(listOf(12, "ПЕСНЯ 13", "песня 12"), listOf(rows.size, rows[0], rows[1]))
        assertEquals(rows, history.load())
        // A different owner id sees an empty history.
        assertEquals(emptyList<String>(), MusicSearchHistory(context, UUID.randomUUID().toString()).load())
    }

    @Test
    fun blockedOrForeignAnswersAreRefused() {
        // A page whose list type is not "search" is refused, and so is text that is not the
        // expected page at all.
        assertThrows(VkMusicFailure::class.java) { VkGuestSearch.parse(answer("playlist"), "linkin") }
        assertThrows(VkMusicFailure::class.java) { VkGuestSearch.parse("<html>", "linkin") }
    }
}
