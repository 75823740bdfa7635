package com.welrilio.messenger.ui

import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.welrilio.messenger.LocalVkMusic
import java.io.File
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowNetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.welrilio.messenger.joinWith
import com.welrilio.messenger.launchApp
import com.welrilio.messenger.settleSyncs
import com.welrilio.messenger.waitRunningMain
import org.junit.After
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.MusicPlaybackService
import com.welrilio.messenger.media.MusicSeed
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaDownloadPhase
import com.welrilio.messenger.media.VkTrack
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.media.PlaylistAttachment
import com.welrilio.messenger.network.ChatDevice
import com.welrilio.messenger.network.InviteClient
import com.welrilio.messenger.network.SyncScheduler
import com.welrilio.messenger.network.MusicDiscoveryHttp
import com.welrilio.messenger.network.NetworkConfig
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The library tab beside the chat list: a cassette saved from a music message, played from there. */
@RunWith(RobolectricTestRunner::class)
class ShumotekaScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val track = MusicSelection(vk = VkTrack(-5, 1, "Кино", "Группа крови", 200))

    private fun waitFor(tag: String) = compose.waitUntil(20_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** Joins through the welcome (on the invite [code] if given), saves [saved] to this account's library and opens the library tab. */
    private fun library(vararg saved: MusicSelection = arrayOf(track), code: String? = null, then: (ActivityScenario<Activity>) -> Unit) {
        launchApp().use { scenario ->
            compose.joinWith(code ?: server.createInvite(false))
            waitFor("social-chat-list")
            runBlocking { saved.forEach { Shumoteka.get(context).add(it) } }
            compose.onNodeWithTag("tab-shumoteka").performClick()
            waitFor("shumoteka-entry-${saved.last().key}")
            then(scenario)
        }
    }

    /** Creates the playlist [name] in the library tab and adds [cassettes] to it; it stays open. */
    private fun playlist(name: String, vararg cassettes: MusicSelection) {
        compose.onNodeWithTag("playlist-create").performClick()
        compose.onNodeWithTag("playlist-name").performTextInput(name)
        compose.onNodeWithTag("playlist-name-confirm").performClick()
        waitFor("playlist-opened")
        compose.onNodeWithTag("playlist-add-cassettes").performClick()
        cassettes.forEach { compose.onNodeWithTag("playlist-candidate-${it.key}").performClick() }
        compose.onNodeWithTag("playlist-add-confirm").performClick()
        waitFor("playlist-entry-${cassettes.last().key}")
    }

    /** Answers the document picker that the app started last with [uri], as the system's picker would. */
    private fun pickDocument(scenario: ActivityScenario<Activity>, uri: Uri) = scenario.onActivity {
        val shadow = shadowOf(it)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** A closed app's last sync passes end before the next test: see settleSyncs. */
    @After fun settle() = settleSyncs()

    @Test
    fun tappedTrackPlaysWithMiniPlayer() = library {
        compose.onNodeWithText("Группа крови").performClick()
        // The system starts the player service the tap asked for.
        val player = Robolectric.buildService(MusicPlaybackService::class.java, shadowOf(context).nextStartedService).create()
        waitFor("shumoteka-mini-player")
        // Stopped as the system stops it, so no track plays on into the next test's app.
        player.destroy()
    }

    @Test
    fun playerDiscoveryListsTracksOthersKeepWithIt() {
        // Another listener keeps "Группа крови" together with "Город золотой", which this library holds too.
        val golden = MusicSelection(vk = VkTrack(-5, 2, "Аквариум", "Город золотой", 180))
        runBlocking {
            val config = NetworkConfig.fromBuild()
            val listener = InviteClient(config, UUID.randomUUID().toString()).redeem(server.createInvite(false), "Боря", "owl").credential
            MusicDiscoveryHttp(config.serverUrl, { listener }).suggest(listOf(MusicSeed("Кино", "Группа крови"), MusicSeed("Аквариум", "Город золотой")), emptyList(), personal = true)
        }
        library {
            runBlocking { Shumoteka.get(context).add(golden) }
            compose.onNodeWithText("Группа крови").performClick()
            val player = Robolectric.buildService(MusicPlaybackService::class.java, shadowOf(context).nextStartedService).create()
            waitFor("shumoteka-mini-player")
            compose.onNodeWithTag("shumoteka-mini-player").performClick()
            waitFor("shumoteka-player-discovery")
            compose.onNodeWithTag("shumoteka-player-discovery").performClick()
            // Only the stand-in's pick brings another artist's track into the list for this one.
            val pick = hasText("Город золотой") and hasAnyAncestor(hasTestTag("music-discovery-list"))
            compose.waitUntil(20_000) { compose.onAllNodes(pick).fetchSemanticsNodes().isNotEmpty() }
            player.destroy()
        }
    }

    @Test
    fun playlistWithTwoCassettesIsExportedAndImportedBack() {
        val second = MusicSelection(vk = VkTrack(-5, 2, "Кино", "Звезда по имени Солнце", 230))
        library(track, second) { scenario ->
            playlist("В дорогу", track, second)
            val kept = Shumoteka.get(context).playlistEntries.value.single().trackKeys
            assertEquals(setOf(track.key, second.key), kept.toSet())
            val document = Uri.fromFile(File(context.cacheDir, "road.shumplaylist"))
            compose.onNodeWithTag("playlist-menu").performClick()
            compose.onNodeWithText("Сохранить плейлист в файл").performClick()
            pickDocument(scenario, document)
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Плейлист сохранён в файл").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("playlist-menu").performClick()
            compose.onNodeWithText("Удалить плейлист").performClick()
            waitFor("playlist-import")
            compose.waitRunningMain(20_000) { Shumoteka.get(context).playlistEntries.value.isEmpty() }
            compose.onNodeWithTag("playlist-import").performClick()
            pickDocument(scenario, document)
            // The imported playlist opens with both cassettes in their order.
            waitFor("playlist-entry-${second.key}")
            compose.onNodeWithText("В дорогу").assertExists()
            assertEquals(listOf(kept), Shumoteka.get(context).playlistEntries.value.map { it.trackKeys })
        }
    }

    @Test
    fun keyboardHidesTheTabsUntilItGoes() = library { scenario ->
        // The window's insets, dispatched at the decor view as the system reports the keyboard going up and then down.
        val keyboard = { height: Int -> scenario.onActivity {
            val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, height))
                .setVisible(WindowInsetsCompat.Type.ime(), height > 0).build()
            ViewCompat.dispatchApplyWindowInsets(it.window.decorView, insets)
        } }
        keyboard(700)
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("tab-shumoteka").fetchSemanticsNodes().isEmpty() }
        keyboard(0)
        waitFor("tab-shumoteka")
    }

    @Test
    fun cassetteFoundByTheSearchIsAddedToTheLibrary() = library {
        val found = "vk:-7_1"
        compose.onNodeWithTag("shumoteka-search").performTextInput("камертон ля")
        compose.onNodeWithTag("shumoteka-search").performImeAction()
        waitFor("shumoteka-network-$found")
        compose.onNodeWithTag("shumoteka-add-$found").performClick()
        compose.waitRunningMain(20_000) { Shumoteka.get(context).entries.value.any { it.key == found } }
        compose.onNodeWithTag("shumoteka-search").performTextClearance()
        waitFor("shumoteka-entry-$found")
    }

    /**
     * Gives the active route what a validated network has, as WorkManager's network request asks, and tells each
     * network listener of it and that it is not blocked, as the system does on registering one (Robolectric tells none:
     * WorkManager's network constraint would wait for ever).
     */
    private fun tellNetworkListeners() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also { caps ->
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED).forEach { shadowOf(caps).addCapability(it) }
        }
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities); it.onBlockedStatusChanged(network, false) }
    }

    @Test
    fun playlistIsDownloadedForOffline() {
        val tone = MusicSelection(vk = VkTrack(-7, 1, "Камертон", "Ля первой октавы", 5))
        library(tone) {
            playlist("Офлайн", tone)
            compose.onNodeWithTag("playlist-menu").performClick()
            compose.onNodeWithText("Скачать всё").performClick()
            val shelf = Shumoteka.get(context)
            // The job waits for a network and WorkManager starts its worker on the main thread, whose looper
            // this host runs only when asked.
            compose.waitRunningMain(30_000) {
                tellNetworkListeners()
                shelf.downloads.value[tone.key]?.phase == ShumotekaDownloadPhase.SAVED
            }
            assertTrue(File(shelf.storage.directory, "streams").walk().any { it.isFile && it.length() > 0 })
        }
    }

    @Test
    fun playlistIsSharedToAContactsChat() {
        // Аня invites this phone; her stand-in phone keeps its own files on this test device.
        ChatDevice.separateAccounts(context)
        val anya = ChatDevice(context, server.bootstrapInvite)
        val code = runBlocking { InviteClient(NetworkConfig.fromBuild(), anya.id) { anya.credential.authorizationHeader }.create(false).code }
        library(code = code) {
            val chat = runBlocking { anya.transport.prepareSync(); anya.database.socialSnapshot()!! }.conversations.first { !it.isGroup && !it.isSelf }.conversationId
            playlist("Для Ани", track)
            compose.onNodeWithTag("playlist-menu").performClick()
            compose.onNodeWithText("Поделиться плейлистом").performClick()
            compose.onNodeWithTag("forward-recipient-$chat").performClick()
            compose.onNodeWithText("Переслать").performClick()
            compose.waitUntil(20_000) { compose.onAllNodesWithTag("forward-message").fetchSemanticsNodes().isEmpty() }
            // The message goes once Аня's phone has taken its part in the chat's protection; this phone's sync passes
            // resume on the main looper, which this host runs only when asked.
            compose.waitRunningMain(30_000) {
                SyncScheduler.serverChanged()
                runBlocking { anya.transport.prepareSync(); runCatching { anya.transport.prepareOutbox(chat) }; anya.transport.sync(chat, 0).messages }
                    .any { PlaylistAttachment.parse(it.payload)?.name == "Для Ани" }
            }
        }
    }

    @Test
    fun playlistCardMenuDeletesThePlaylist() = library {
        playlist("Старое", track)
        compose.onNodeWithTag("playlist-back").performClick()
        compose.onNodeWithContentDescription("Действия с плейлистом").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Старое").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun playAllGoesOnToTheNextCassette() {
        val tones = listOf(MusicSelection(vk = VkTrack(-7, 1, "Камертон", "Ля первой октавы", 5)),
            MusicSelection(vk = VkTrack(-7, 2, "Камертон", "До первой октавы", 5)))
        library(*tones.toTypedArray()) {
            compose.onNodeWithTag("shumoteka-play-all").performClick()
            val player = Robolectric.buildService(MusicPlaybackService::class.java, shadowOf(context).nextStartedService).create()
            // The tones play on this host's clock, which moves as the main looper is idled for a while; when the first
            // ends, the queue goes on to the other.
            val played = mutableSetOf<String>()
            compose.waitUntil(30_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                BackgroundMusic.selection?.let { played += it.key }
                played == tones.map { it.key }.toSet()
            }
            player.destroy()
        }
    }

    companion object {
        @get:ClassRule @JvmStatic val vk = LocalVkMusic()
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub
    }
}
