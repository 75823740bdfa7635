package com.welrilio.messenger.media

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The music library's rules: playlists hold only library tracks, keep their order, and survive encoding. */
class ShumotekaCatalogTest {
    private fun record(id: Long) = ShumotekaRecord(ShumotekaEntry(MusicSelection(vk = VkTrack(-5, id, "Кино", "Трек $id", 200)), addedAt = id))

    @Test
    fun playlistsFollowTheLibrary() {
        val tracks = (1L..3L).map(::record)
        val list = UUID.randomUUID().toString()
        var catalog = ShumotekaCatalog(tracks).create("  В дорогу ", list)
        catalog = catalog.addTracks(tracks.map { it.entry.key }, setOf(list))
        catalog = catalog.moveTrack(list, "vk:-5_3", "vk:-5_1")
        assertEquals(listOf("vk:-5_3", "vk:-5_1", "vk:-5_2"), catalog.playlists.single().trackKeys)
        assertEquals("В дорогу", catalog.playlists.single().name)
        // Removing a track from the library takes it out of every playlist.
        catalog = catalog.withRecords(tracks.drop(1))
        assertEquals(listOf("vk:-5_3", "vk:-5_2"), catalog.playlists.single().trackKeys)
        assertEquals(catalog, ShumotekaCatalog.decode(catalog.encode()))
        assertThrows(IllegalArgumentException::class.java) { catalog.create("\u0000") }
        assertThrows(IllegalArgumentException::class.java) { ShumotekaRecord.decode(ShumotekaRecord.encode(tracks + tracks.first())) }
    }
}
