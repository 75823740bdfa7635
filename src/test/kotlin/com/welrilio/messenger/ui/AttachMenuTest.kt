/*
 * Robolectric UI tests that open Боря's chat and act in it. To set this up, a fresh device redeems
 * the local server's bootstrap invite as Боря and makes an invite from his credential; the app
 * then joins with that invite and opens his chat. chatWithBoris runs this setup once per test and
 * passes the running ActivityScenario to the test body, so every test begins inside the chat. One
 * server serves the whole class, and settleSyncs runs after each test.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.joinWith
import com.welrilio.messenger.launchApp
import com.welrilio.messenger.settleSyncs
import org.junit.After
import com.welrilio.messenger.network.ChatDevice
import com.welrilio.messenger.network.InviteClient
import com.welrilio.messenger.network.NetworkConfig
import java.util.UUID
import kotlinx.coroutines.runBlocking
import android.app.Activity
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.welrilio.messenger.MainActivity
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.gestures.GestureKind
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Боря's chat: the composer's attach button opens the attachment menu and its place draft; a refused gesture says so. */
@RunWith(RobolectricTestRunner::class)
class AttachMenuTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Polls the merged semantics tree until at least one node matches. waitUntil throws if 20
     * seconds pass with no match.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Боря invites this phone; it opens his chat. */
    private fun chatWithBoris(then: (ActivityScenario<Activity>) -> Unit) {
        ChatDevice.separateAccounts(context)
        val config = NetworkConfig.fromBuild()
        val code = runBlocking {
            // Боря's device id is a new random UUID on each run, so his account never collides
            // with one from an earlier test.
            val credential = InviteClient(config, UUID.randomUUID().toString()).redeem(server.bootstrapInvite, "Боря", BuiltInAvatars.all[1].id).credential
            // Boris's own credential signs this request through the authorization lambda. The
            // returned code is what this phone joins with.
            InviteClient(config, credential.deviceId) { credential.authorizationHeader }.create(false).code
        }
        launchApp().use {
            compose.joinWith(code)
            // Requiring an ancestor in the chat list keeps other nodes showing "Боря" from
            // matching. onFirst then picks one row if several still match.
            val chat = hasText("Боря") and hasAnyAncestor(hasTestTag("social-chat-list"))
            waitFor(chat)
            compose.onAllNodes(chat).onFirst().performClick()
            // The attach button appearing is the sign that the chat screen has opened.
            waitFor(hasTestTag("attach-photo"))
            // Runs inside use, so the app is still running while the test body acts. The scenario
            // is closed only after it returns.
            then(it)
        }
    }

    /** A closed app's last sync passes end before the next test: see settleSyncs. */
    @After fun settle() = settleSyncs()

    @Test
    fun attachOpensTheMenuAndItsPlaceDraft() = chatWithBoris {
        compose.onNodeWithTag("attach-photo").performClick()
        // The noise-hug item appearing shows that the attachment menu has opened.
        waitFor(hasTestTag("noise-hug"))
        compose.onNodeWithTag("noise-local_noise").performClick()
        waitFor(hasTestTag("place-text"))
    }

    @Test
    fun refusedGestureShowsItsErrorUntilDismissed() = chatWithBoris { scenario ->
        // Accepting a toast that Боря never offered: the repository refuses it.
        scenario.onActivity {
            // onActivity runs on the main thread. The cast gives access to the activity's
            // chatViewModel.
            val chats = (it as MainActivity).chatViewModel
            // Takes the first direct conversation. This throws if the list holds none yet.
            val chat = chats.socialConversations.value.first { c -> c.kind == "direct" }.conversationId
            // A new random gesture id and an empty callback, so the outcome is checked only
            // through the UI.
            chats.sendGesture(chat, GestureEvent(UUID.randomUUID().toString(), GestureKind.TOAST, accept = true)) {}
        }
        val error = hasText("Жест не отправлен. Проверь защиту чата и доступность приглашения.")
        waitFor(error)
        compose.onNodeWithText("Понятно").performClick()
        // The error counts as dismissed only once no node shows its text.
        compose.waitUntil(20_000) { compose.onAllNodes(error).fetchSemanticsNodes().isEmpty() }
    }

    companion object {
        /**
         * JvmStatic turns the rule into a static field that JUnit can see, so one server is
         * started for every test in the class.
         */
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub
    }
}
