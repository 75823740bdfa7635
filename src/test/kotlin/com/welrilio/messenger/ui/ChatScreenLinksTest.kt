/*
 * Robolectric tests of what the chat screen passes on. Setup creates Боря on the local server and
 * keeps his device id and an HTTP transport signed with his credential, so a test can later act as
 * him. The video test closes the joined app, then launches MainActivity with a share intent and
 * expects the video sheet in the chosen chat. The group test has Боря create a group that includes
 * this phone, mentions him, and follows the mention's link to his direct chat.
 */
package com.welrilio.messenger.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrilio.messenger.joinWith
import com.welrilio.messenger.launchApp
import com.welrilio.messenger.settleSyncs
import org.junit.After
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.MainActivity
import com.welrilio.messenger.network.ChatDevice
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.HttpMessageTransport
import com.welrilio.messenger.network.InviteClient
import com.welrilio.messenger.network.NetworkConfig
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the chat screen hands on: a shared video's draft, and a group mention that opens the direct chat. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenLinksTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Set inside join. Reading it before join runs throws.
     */
    private lateinit var peer: HttpMessageTransport
    /**
     * Set inside join and used to build the mention tags.
     */
    private lateinit var peerId: String

    private fun waitFor(matcher: SemanticsMatcher, unmerged: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher, unmerged).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matching by substring lets a row whose text holds more than the title still match. onFirst
     * picks the first such row.
     */
    private fun open(title: String, list: String) = compose.onAllNodes(hasText(title, substring = true) and hasAnyAncestor(hasTestTag(list))).onFirst()

    /** Боря invites this phone; it joins through the welcome and lands on the chat list. */
    private fun join(): ActivityScenario<Activity> {
        // Runs first, before any invite is made or the app launches.
        ChatDevice.separateAccounts(context)
        val config = NetworkConfig.fromBuild()
        val code = runBlocking {
            val credential = InviteClient(config, UUID.randomUUID().toString()).redeem(server.bootstrapInvite, "Боря", BuiltInAvatars.all[1].id).credential
            peerId = credential.deviceId
            peer = HttpMessageTransport(config) { credential.authorizationHeader }
            InviteClient(config, peerId) { credential.authorizationHeader }.create(false).code
        }
        // Returns the scenario still open, so the caller must close it, by use or close.
        return launchApp().also {
            compose.joinWith(code)
            waitFor(hasText("Боря") and hasAnyAncestor(hasTestTag("social-chat-list")))
        }
    }

    /** A closed app's last sync passes end before the next test: see settleSyncs. */
    @After fun settle() = settleSyncs()

    @Test
    fun sharedVideoOpensItsDraftInTheChosenChat() {
        // Only the joined state is kept. The share intent then starts a new activity.
        join().close()
        val video = Uri.parse("content://10@media/external/video/media/1")
        // An explicit intent to MainActivity carrying a video/mp4 stream, as another app's share
        // would send.
        val share = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, video)
        ActivityScenario.launch<Activity>(share).use {
            // Picks Боря as the target in the forward list.
            open("Боря", "forward-message").performClick()
            compose.onNodeWithText("Отправить в приложение").performClick()
            waitFor(hasTestTag("video-send-sheet"))
        }
    }

    @Test
    fun groupMentionOpensTheDirectChat() = join().use {
        // Sent directly as Боря. The operation id is random on each run, the only member listed is
        // this phone's device, and the response is not checked.
        peer.request("POST", "/v2/social/operations", JSONObject().put("operationId", UUID.randomUUID().toString()).put("command",
            JSONObject().put("kind", "create").put("title", "Семья").put("memberDeviceIds", JSONArray().put(DeviceIdentity(context).id))).toString())
        waitFor(hasText("Семья") and hasAnyAncestor(hasTestTag("social-chat-list")))
        open("Семья", "social-chat-list").performClick()
        // Typing "@" offers members to mention. Each choice's tag ends with that member's device
        // id.
        compose.onNodeWithTag("composer").performTextInput("@")
        waitFor(hasTestTag("mention-choice-$peerId"))
        compose.onNodeWithTag("mention-choice-$peerId").performClick()
        compose.onNodeWithTag("send").performClick()
        // The second argument selects the unmerged tree, where the bubble's text node carries its
        // own tag.
        waitFor(hasTestTag("bubble-message-text"), true)
        // Clicks the first link in the sent bubble's text, which here is the mention.
        compose.onAllNodes(hasTestTag("bubble-message-text"), true).onFirst().performFirstLinkClick()
        // Боря's name in the chat header shows the direct chat opened.
        waitFor(hasText("Боря") and hasAnyAncestor(hasTestTag("chat-header")))
    }

    companion object {
        /**
         * One server, shared as a class rule, serves both tests. server reads stub on each access.
         */
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub
    }
}
