/*
 * Drives the library from Shumoteka.get through adds and playlists. It then reads the store back
 * through ShumotekaStorage and checks that library.bin does not contain a track's text in plain
 * form. The second test exports a playlist to a document file, deletes the playlist and imports
 * the document again, expecting the same name and tracks.
 */
package com.welrilio.messenger.media

import android.net.Uri
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.TestKeyStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The music library as the music screens change it: tracks and playlists are kept encrypted, playlists travel as archives. */
@RunWith(RobolectricTestRunner::class)
class ShumotekaLibraryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun addedTracksAndPlaylistsAreStoredEncrypted() = runBlocking {
        // Installed before the library is first reached in each test.
        TestKeyStore.install()
        val library = Shumoteka.get(context)
        val track = MusicSelection(vk = VkTrack(-5, 1, "Кино", "Группа крови", 200))
        // The label comes back trimmed and without the control character. The second add of the
        // same track leaves one entry that keeps this first label.
        library.add(track, " Из чата\u0007 ")
        library.add(track)
        // createPlaylist returns the id that addToPlaylists and the transfer calls take.
        val list = library.createPlaylist("В дорогу")
        library.addToPlaylists(listOf(track.key), setOf(list))
        assertEquals(listOf(track.key to "Из чата"), library.entries.value.map { it.key to it.sourceLabel })
        // What the next start reads back, from a file that holds no plain names.
        val stored = ShumotekaStorage(context, library.owner, NetworkConfig.fromBuild().encryptionServerId)
        // A separate storage built for the same owner and server id reads the playlist with its
        // one track key.
        assertEquals(listOf(listOf(track.key)), stored.read().playlists.map { it.trackKeys })
        assertFalse(File(stored.directory, "library.bin").readText().contains("Кино"))
    }

    @Test
    fun exportedPlaylistComesBackFromItsDocument() = runBlocking {
        TestKeyStore.install()
        val library = Shumoteka.get(context)
        val track = MusicSelection(vk = VkTrack(-5, 2, "Кино", "Звезда", 200))
        library.add(track)
        val list = library.createPlaylist("В дорогу")
        library.addToPlaylists(listOf(track.key), setOf(list))
        val document = Uri.fromFile(File(context.cacheDir, "road.shumplaylist"))
        // The export is written to a file Uri in the cache directory before the playlist is
        // deleted, so the import can only rebuild it from the document.
        PlaylistTransfer.export(context, library, list, document)
        library.deletePlaylist(list)
        val imported = PlaylistTransfer.importArchive(context, library, document)
        // playlistSnapshot of the imported id gives the same name and the full track selection.
        assertEquals(PlaylistManifest("В дорогу", listOf(track)), library.playlistSnapshot(imported))
    }
}
