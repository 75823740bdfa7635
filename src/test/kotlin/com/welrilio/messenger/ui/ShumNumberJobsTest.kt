/*
 * Robolectric UI tests of the search by number. This phone joins; a second ChatDevice account
 * joins with its own invite, and its number is read from the server. The test types that number
 * into the search page reached from settings. joined sets up each test. peerCommand makes the peer
 * act by queueing a social operation, syncing it, and waking this phone's scheduler. Each outcome
 * is checked in this phone's UI, and the contact request and the chat are also checked in the
 * peer's synced snapshot.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.MainActivity
import com.welrilio.messenger.R
import com.welrilio.messenger.data.enqueueSocialOperation
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.joinWith
import com.welrilio.messenger.launchApp
import com.welrilio.messenger.settleSyncs
import com.welrilio.messenger.waitRunningMain
import org.junit.After
import com.welrilio.messenger.network.ChatDevice
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.ShumNumberClient
import com.welrilio.messenger.network.SyncScheduler
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Finding a person by shum-number from the profile's number page, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShumNumberJobsTest {
    // The search resumes on the rule's dispatcher and hides the keyboard: a standard (queued) test dispatcher keeps it on
    // the main thread, as the app's main dispatcher does.
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter that reads this phone's device id; the peer's snapshot refers to this phone by it.
     */
    private val phone get() = DeviceIdentity(context).id

    /**
     * Waits up to 30 s; waitUntil throws on timeout, which fails the test.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** This phone joins; another account, a stand-in phone, is no contact of it yet. */
    private fun joined(then: (MainActivity, ChatDevice) -> Unit) {
        ChatDevice.separateAccounts(context)
        launchApp().use { scenario ->
            compose.joinWith(server.createInvite(true))
            // onActivity runs its block before returning, so the activity is set by the time the
            // test body runs.
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it as MainActivity }
            // The peer is created from its own invite and synced once before the test body gets
            // it.
            then(activity, ChatDevice(context, server.createInvite(false)).sync())
        }
    }

    /** Profile, its number card, then the search page; [number] is searched. */
    private fun search(number: String) {
        compose.onNodeWithTag("open-settings").performClick()
        // The number card may lie below the visible part of the settings, so it is scrolled into
        // view first.
        compose.onNodeWithTag("settings-shum-number").performScrollTo().performClick()
        waitFor(hasTestTag("own-shum-number"))
        compose.onNodeWithTag("shum-number-search").performClick()
        compose.onNodeWithTag("shum-number-search-input").performTextInput(number)
        // Starts the search with the button whose label comes from that string resource.
        compose.onNodeWithText(context.getString(R.string.copy_11c76a0939eb)).performClick()
    }

    /**
     * Blocks the calling thread while the peer asks the server for its own number.
     */
    private fun numberOf(peer: ChatDevice) = runBlocking { ShumNumberClient(peer.http::request).own().number }

    /** The peer queues [command] and its sync pass sends it; this phone is told the server changed. */
    private fun peerCommand(peer: ChatDevice, command: JSONObject) {
        // Queued on the peer's own database; the sync right after sends it.
        peer.database.enqueueSocialOperation(command)
        peer.sync()
        // Wakes this phone's sync so it sees the peer's change.
        SyncScheduler.serverChanged()
    }

    /** A closed app's last sync passes end before the next test: see settleSyncs. */
    @After fun settle() = settleSyncs(compose)

    @Test
    fun foundPersonAcceptsTheRequestAndTheChatShowsOnBoth() = joined { activity, peer ->
        search(numberOf(peer))
        waitFor(hasText("Нашёлся свой"))
        compose.onNodeWithTag("shum-number-add-contact").performClick()
        waitFor(hasText("Запрос отправлен"))
        // After syncing, the peer must hold exactly one contact entry for this phone: the request
        // just sent.
        val request = peer.sync().database.socialSnapshot()!!.contacts.single { it.participant.deviceId == phone }
        // The request is pending and this phone made it.
        assertEquals("pending" to phone, request.status to request.requestedBy)
        // The accept command carries the request's revision as read from the peer's snapshot.
        peerCommand(peer, JSONObject().put("kind", "contact").put("action", "accept").put("peerDeviceId", phone).put("revision", request.revision))
        waitFor(hasText("Вы уже свои"))
        compose.onNodeWithText("Открыть чат").performClick()
        // The conversation whose peer is this phone, after the peer syncs once more.
        val chat = peer.sync().database.socialSnapshot()!!.conversations.single { it.peer?.deviceId == phone }.conversationId
        // The app has opened exactly that conversation.
        compose.waitRunningMain(20_000) { activity.chatViewModel.currentConversationId.value == chat }
    }

    @Test
    fun unknownNumberShowsTheDialogsError() = joined { _, _ ->
        search("000000001")
        // The error must appear inside the dialog's error node.
        waitFor(hasTestTag("shum-number-search-error") and hasText("Номер не нашёлся"))
    }

    @Test
    fun failedRequestShowsInTheChatListWithItsReasonUntilDismissed() = joined { _, peer ->
        search(numberOf(peer))
        waitFor(hasText("Нашёлся свой"))
        // The peer blocks number search for this phone after the person was found, so the request
        // below fails.
        peerCommand(peer, JSONObject().put("kind", "number-block").put("peerDeviceId", phone).put("blocked", true))
        compose.onNodeWithTag("shum-number-add-contact").performClick()
        val reason = hasText("Номер не найден или недоступен для поиска.")
        waitFor(reason)
        // Leaves the number page through settings and back, so the failure reason must then show
        // in the chat list.
        compose.onNodeWithText("Настройки").performScrollTo().performClick()
        compose.onNodeWithText("Закрыть").performScrollTo().performClick()
        compose.onNodeWithTag("number-back").performClick()
        val list = hasAnyAncestor(hasTestTag("social-chat-list"))
        waitFor(reason and list)
        // Dismisses the failure card in the chat list.
        compose.onNode(hasText("Понятно") and list).performClick()
        // The reason must be gone from every screen, not only from the list.
        compose.waitUntil(20_000) { compose.onAllNodes(reason).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun editingTheQueryClearsTheFoundPerson() = joined { _, peer ->
        search(numberOf(peer))
        waitFor(hasText("Нашёлся свой"))
        // Typing changes the query, and the found person must be cleared right away.
        compose.onNodeWithTag("shum-number-search-input").performTextInput("1")
        compose.onNodeWithTag("shum-number-add-contact").assertDoesNotExist()
    }

    companion object {
        /**
         * One LocalServer serves the whole class; it starts before the first test and stops after
         * the last.
         */
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub
    }
}
