/*
 * Each test resets the statics of AudioCalls and TouchSessions, grants the audio and Bluetooth
 * permissions, and creates Боря on the local server. Боря gets an HttpMessageTransport signed with
 * his credential, and the app joins by his invite until his chat shows in the social chat list.
 * One test taps through the chat header's call picker and reads AudioCalls' state. The other reads
 * the direct chat id from the activity's view model and has Боря post a touch until the server
 * accepts it. settleSyncs runs after every test.
 */
package com.welrilio.messenger.calls

import android.Manifest
import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrilio.messenger.joinWith
import com.welrilio.messenger.launchApp
import com.welrilio.messenger.settleSyncs
import com.welrilio.messenger.waitRunningMain
import org.junit.After
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.MainActivity
import com.welrilio.messenger.network.HttpMessageTransport
import com.welrilio.messenger.network.InviteClient
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.ui.BuiltInAvatars
import com.welrilio.messenger.touch.TouchSessions
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Calls from a contact's chat header, and the call parts learning that the app is shown. */
@RunWith(RobolectricTestRunner::class)
class OutgoingCallTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Set inside join; reading it before join has run throws UninitializedPropertyAccessException.
     */
    private lateinit var boria: HttpMessageTransport

    /** Боря invites this phone; it joins through the welcome and lands on the chat list. */
    private fun join(then: (ActivityScenario<Activity>) -> Unit) {
        // The call parts keep the first test's Application in statics, as androidx's view-model factory does.
        listOf(AudioCalls::class.java, TouchSessions::class.java).forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
        // Granted on Robolectric's shadow application before the app launches, so the app sees
        // them from its first check.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val config = NetworkConfig.fromBuild()
        val peer = UUID.randomUUID().toString()
        val code = runBlocking {
            val credential = InviteClient(config, peer).redeem(server.bootstrapInvite, "Боря", BuiltInAvatars.all[1].id).credential
            // The header lambda supplies Боря's credential to each request this transport makes.
            boria = HttpMessageTransport(config) { credential.authorizationHeader }
            // The code Боря creates is the invite this phone joins with.
            InviteClient(config, peer) { credential.authorizationHeader }.create(false).code
        }
        launchApp().use {
            compose.joinWith(code)
            // The join counts as done only once Боря appears inside the social chat list.
            waitFor(hasText("Боря") and hasAnyAncestor(hasTestTag("social-chat-list")))
            // then receives the open scenario; use closes it when then returns.
            then(it)
        }
    }

    /**
     * Fails with ComposeTimeoutException when nothing matches within 20 s.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** A closed app's last sync passes end before the next test: see settleSyncs. */
    @After fun settle() = settleSyncs()

    @Test
    fun audioChoiceInChatHeaderStartsOutgoingCall() = join {
        compose.onAllNodes(hasText("Боря") and hasAnyAncestor(hasTestTag("social-chat-list"))).onFirst().performClick()
        // The picker button is only clicked once it is enabled, since a click on a disabled node
        // does nothing.
        waitFor(hasTestTag("call-picker-open") and isEnabled())
        compose.onNodeWithTag("call-picker-open").performClick()
        compose.onNodeWithTag("audio-call").performClick()
        // State is read right after the click; !! fails the test if no call was started.
        val call = AudioCalls.get(context).state.value!!
        assertTrue(call.name == "Боря" && !call.incoming && call.live)
        // The call is dismissed while the scenario is still open.
        AudioCalls.get(context).dismiss()
    }

    /** While the app is shown its touch presence reaches the server, so Боря can invite this phone. */
    @Test
    fun shownAppIsPresentForTouches() = join { scenario ->
        var chat = ""
        // Runs on the main thread; !! fails if the chat list has not loaded yet, and first throws
        // if it has no direct chat.
        scenario.onActivity { chat = (it as MainActivity).chatViewModel.socialChatList.value!!.first { c -> c.kind == "direct" }.conversationId }
        // One offer object is reused, and put replaces callId with a fresh id on every attempt.
        val offer = JSONObject().put("payload", "{}")
        compose.waitRunningMain(20_000) {
            // runCatching turns any refused or failed request into false, so the condition is
            // asked again until a touch is accepted or 20 s pass.
            runCatching { boria.request("POST", "/v2/direct/$chat/touch", offer.put("callId", UUID.randomUUID().toString()).toString()) }.isSuccess
        }
    }

    companion object {
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub
    }
}
