package com.welrilio.messenger.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.welrilio.messenger.joinWith
import com.welrilio.messenger.launchApp
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.media.MusicPlaybackService
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.VkTrack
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

    /** Joins through the welcome, saves [track] to this account's library and opens the library tab. */
    private fun library(then: () -> Unit) {
        launchApp().use {
            compose.joinWith(server.createInvite(false))
            waitFor("social-chat-list")
            runBlocking { Shumoteka.get(context).add(track) }
            compose.onNodeWithTag("tab-shumoteka").performClick()
            waitFor("shumoteka-entry-${track.key}")
            then()
        }
    }

    @Test
    fun tappedTrackPlaysWithMiniPlayer() = library {
        compose.onNodeWithText("Группа крови").performClick()
        // The system starts the player service the tap asked for.
        val player = Robolectric.buildService(MusicPlaybackService::class.java, shadowOf(context).nextStartedService).create()
        waitFor("shumoteka-mini-player")
        // Stopped as the system stops it, so no track plays on into the next test's app.
        player.destroy()
    }

    companion object {
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub
    }
}
