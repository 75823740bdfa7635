package com.welrilio.messenger.ui

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.welrilio.messenger.internetRoute
import com.welrilio.messenger.joinWith
import com.welrilio.messenger.launchApp
import com.welrilio.messenger.settleSyncs
import com.welrilio.messenger.waitRunningMain
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.LocalVkMusic
import com.welrilio.messenger.media.MusicPlaybackService
import com.welrilio.messenger.media.VkTrack
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performImeAction
import com.welrilio.messenger.advice.DailyAdvice
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.MessageStatus
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.HttpMessageTransport
import com.welrilio.messenger.network.InviteClient
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.SocialMessageTransport
import com.welrilio.messenger.network.SyncScheduler
import com.welrilio.messenger.network.TestKeyStore
import com.welrilio.stubadvice.AdviceFeed
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/** The chat jobs, from the launcher through the welcome to a contact's chat, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val peers = mutableListOf<Phone>()

    private data class Phone(val id: String, val authorization: () -> String, val transport: SocialMessageTransport)

    init {
        // The peers' stand-in phones keep their own files on this test device.
        context.getSharedPreferences("account_storage_v1", 0).edit().putString("layout", JSONObject().put("version", 1)
            .put("legacyOwner", UUID.randomUUID().toString()).put("archives", JSONObject()).toString()).commit()
    }

    /** A stand-in phone that redeems [code] as [name] and keeps its own files on this test device. */
    private suspend fun phone(code: String, name: String): Phone {
        val config = NetworkConfig.fromBuild()
        val id = UUID.randomUUID().toString()
        val credential = InviteClient(config, id).redeem(code, name, BuiltInAvatars.all[1].id).credential
        val authorization = { credential.authorizationHeader }
        return Phone(id, authorization, SocialMessageTransport(HttpMessageTransport(config, authorization),
            MessageDatabase(context, id), id, config.encryptionServerId)).also { peers += it }
    }

    /**
     * The peers' phones take their part in setting up the chats' protection, as their own sync passes would; then this
     * phone is told the server changed, as a push would tell it.
     */
    private fun peerSync() = runBlocking {
        peers.forEach { (_, _, peer) ->
            peer.prepareSync()
            peer.database.socialSnapshot()?.conversations.orEmpty().filter { !it.isGroup && !it.isSelf }
                .forEach { runCatching { peer.prepareOutbox(it.conversationId) } }
        }
        SyncScheduler.serverChanged()
    }

    /** Боря writes [texts] in his chat with this phone, through his own transport. */
    private fun peerSends(vararg texts: String) = runBlocking {
        val (id, _, peer) = peers.first()
        val chat = peer.database.socialSnapshot()!!.conversations.first { !it.isGroup && !it.isSelf }
        texts.forEach {
            peer.send(Message(UUID.randomUUID().toString(), it, System.currentTimeMillis(), MessageStatus.PENDING, id,
                conversationId = chat.conversationId, sendRevision = chat.sendRevision), id)
        }
    }

    private fun waitFor(matcher: SemanticsMatcher, unmerged: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher, unmerged).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

    private fun inChat(text: String) = hasText(text) and hasAnyAncestor(hasTestTag("message-list"))

    private fun tagged(prefix: String) =
        SemanticsMatcher(prefix) { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }

    /** Боря invites this phone; it joins through the welcome and lands on the chat list. */
    private fun join(then: () -> Unit) {
        TestKeyStore.install()
        internetRoute()
        val code = runBlocking { phone(server.bootstrapInvite, "Боря").let { InviteClient(NetworkConfig.fromBuild(), it.id, it.authorization).create(true).code } }
        launchApp().use {
            compose.joinWith(code)
            waitFor(chatRow("Боря"))
            then()
        }
    }

    private fun chatRow(name: String) = hasText(name) and hasAnyAncestor(hasTestTag("social-chat-list"))

    /** Opens [name]'s chat by the row's click action, wherever the small test screen has scrolled the row. */
    private fun openChat(name: String) = compose.onAllNodes(chatRow(name)).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** Opens Боря's chat and sends [text]; it shows in the chat, then the server takes it. */
    private fun chatAndSend(text: String, then: () -> Unit = {}) = join { send(text); then() }

    /** Opens Боря's chat and types [text] into the composer, once the chat may send. */
    private fun draft(text: String) {
        openChat("Боря")
        // The chat takes messages once both phones have set up its protection.
        val protectedChat = hasTestTag("direct-encryption") and hasStateDescription("Сквозное шифрование включено")
        compose.waitUntil(20_000) { peerSync(); compose.onAllNodes(protectedChat).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("composer").performTextInput(text)
        // The button takes the text once the chat may send (no pending rights change).
        waitFor(hasTestTag("send") and isEnabled())
    }

    private fun send(text: String) {
        draft(text)
        compose.onNodeWithTag("send").performClick()
        waitFor(inChat(text))
        val sent = SemanticsMatcher("sent") { it.config.getOrNull(SemanticsProperties.TestTag) in SENT }
        compose.waitUntil(20_000) { peerSync(); compose.onAllNodes(sent, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun messageAction(text: String, action: String) {
        compose.onAllNodes(inChat(text)).onFirst().performTouchInput { longClick() }
        compose.onNodeWithText(action).performClick()
    }

    /** Selects the message showing [text] and picks [action] from the selection's actions. */
    private fun selectionAction(text: String, action: String) {
        messageAction(text, "Выбрать")
        compose.onNodeWithTag("selection-actions").performClick()
        compose.onNodeWithText(action).performClick()
    }

    /** A closed app's last sync passes end before the next test: see settleSyncs. */
    @After fun settle() = settleSyncs()

    @Test
    fun sentMessageShowsInChat() = chatAndSend("Привет, Боря")

    @Test
    fun textStyleEditorRewritesTheDraft() = join {
        draft("привет. как дела?")
        compose.onNodeWithTag("send").performTouchInput { longClick() }
        // The stand-in offers its styles; the editor's first choice, "friendly", stays chosen.
        waitFor(hasTestTag("text-style-generate") and isEnabled())
        compose.onNodeWithTag("text-style-generate").performClick()
        waitFor(hasTestTag("text-style-apply") and isEnabled())
        compose.onNodeWithTag("text-style-apply").performClick()
        // The stand-in's friendly rule: each sentence starts with a capital and ends with "!".
        waitFor(hasTestTag("composer") and hasText("Привет! Как дела!"))
    }

    @Test
    fun replyQuotesMessage() = chatAndSend("Как дела?") {
        messageAction("Как дела?", "Ответить")
        compose.onNodeWithTag("composer").performTextInput("Отвечаю")
        compose.onNodeWithTag("send").performClick()
        waitFor(tagged("reply-quote-"), unmerged = true)
    }

    @Test
    fun editReplacesText() = chatAndSend("Опечтака") {
        messageAction("Опечтака", "Изменить")
        compose.onNodeWithTag("composer").performTextClearance()
        compose.onNodeWithTag("composer").performTextInput("Опечатка")
        compose.onNodeWithTag("send").performClick()
        waitFor(inChat("Опечатка"))
        gone(inChat("Опечтака"))
    }

    @Test
    fun deleteForEveryoneTakesMessageBack() = chatAndSend("Лишнее") {
        messageAction("Лишнее", "Забрать свои слова обратно")
        gone(inChat("Лишнее"))
    }

    @Test
    fun deleteForMeRemovesItHere() = chatAndSend("Только мне") {
        selectionAction("Только мне", "Удалить у себя")
        gone(inChat("Только мне"))
    }

    @Test
    fun selectionRecallAsksAboutTheCount() = chatAndSend("Забери") {
        selectionAction("Забери", "Забрать слова и дела")
        waitFor(hasText("Забрать сообщений: 1?"))
    }

    @Test
    fun reactionShowsOnMessage() = chatAndSend("Нравится?") {
        compose.onAllNodes(inChat("Нравится?")).onFirst().performTouchInput { longClick() }
        compose.onNodeWithTag("message-action-like").performClick()
        waitFor(tagged("reaction-authors-"), unmerged = true)
    }

    @Test
    fun copyAndBookmark() = chatAndSend("Запомни") {
        messageAction("Запомни", "Копировать")
        assertEquals("Запомни", context.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text.toString())
        messageAction("Запомни", "На карандаше")
        waitFor(tagged("bookmarked-"), unmerged = true)
    }

    @Test
    fun searchFindsMessage() = chatAndSend("Иголка в стоге") {
        compose.onNodeWithTag("chat-search").performClick()
        compose.onNodeWithTag("conversation-search-query").performTextInput("Иголка")
        waitFor(hasText("Найдено: 1"))
    }

    @Test
    fun replyFromPeerShowsInChat() = chatAndSend("Ты где?") {
        peerSends("Уже иду")
        waitFor(inChat("Уже иду"))
    }

    @Test
    fun forwardSendsToAnotherChat() = join {
        // Вера joins on this phone's invite, so the two share a chat.
        val own = DeviceIdentity(context).id
        runBlocking { phone(InviteClient(NetworkConfig.fromBuild(), own) { DeviceCredentialStore(context).load(own)!!.authorizationHeader }.create(false).code, "Вера") }
        compose.waitUntil(20_000) { peerSync(); compose.onAllNodes(chatRow("Вера")).fetchSemanticsNodes().isNotEmpty() }
        send("Передай Вере")
        selectionAction("Передай Вере", "Переслать")
        compose.onNode(hasText("Вера") and tagged("forward-recipient-")).performClick()
        compose.onNodeWithText("Переслать").performClick()
        gone(hasTestTag("forward-message"))
        compose.onNodeWithTag("chat-back").performClick()
        openChat("Вера")
        waitFor(inChat("Передай Вере"))
    }

    @Test
    fun earlierMessagesLoadAtTop() = chatAndSend("Пиши") {
        // More than the 80 messages a chat first shows.
        peerSends(*Array(85) { "Письмо ${it + 1}" })
        val list = compose.onNodeWithTag("message-list")
        compose.waitUntil(30_000) { runCatching { list.performScrollToNode(inChat("Письмо 85")) }.isSuccess }
        compose.waitUntil(20_000) { list.performScrollToIndex(0); compose.onAllNodes(inChat("Письмо 1")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Flips the daily advice switch in the settings and comes back to the chat list. */
    private fun adviceSetting() {
        compose.onNodeWithTag("open-settings").performClick()
        compose.onNodeWithTag("advice-enabled").performScrollTo().performClick()
        compose.onNodeWithTag("number-back").performClick()
        waitFor(hasTestTag("social-chat-list"))
    }

    @Test
    fun dailyAdviceGoesToChatDraftAndLeavesWhenOff() {
        // The feed's stand-in on this machine, as the build's adviceUrl setting names it.
        val feed = AdviceFeed.start(0)
        System.setProperty("messenger.adviceUrl", feed.url + "/advice/today")
        try {
            join {
                val today = AdviceFeed.text(LocalDate.now(AdviceFeed.ZONE))
                adviceSetting()
                compose.onNodeWithTag("daily-advice-card").performClick()
                waitFor(hasTestTag("advice-quote") and hasText(today))
                compose.onNodeWithTag("advice-share").performScrollTo().performClick()
                compose.onNode(hasText("Боря") and tagged("advice-recipient-")).performClick()
                waitFor(hasTestTag("composer") and hasText(today, substring = true))
                compose.onNodeWithTag("chat-back").performClick()
                adviceSetting()
                gone(hasTestTag("daily-advice-card"))
            }
        } finally {
            System.clearProperty("messenger.adviceUrl")
            feed.stop()
        }
    }

    @Test
    fun trackFoundInThePickerReachesTheContact() = chatAndSend("Лови трек") {
        compose.onNodeWithTag("attach-photo").performClick()
        compose.onNodeWithTag("noise-music").performClick()
        val query = compose.onNodeWithTag("music-query")
        // A query of only spaces starts no search.
        query.performTextInput("   ")
        query.performImeAction()
        compose.onNodeWithText("Начни вводить — подскажем треки").assertExists()
        query.performTextClearance()
        query.performTextInput("высокий свист")
        query.performImeAction()
        waitFor(hasTestTag("music-result--7_5"))
        // Its preview plays the stand-in's stream: the tone reaches the audio output (under Robolectric it plays out
        // within milliseconds, too soon to see the pause glyph every time).
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        compose.onNode(hasContentDescription("Послушать трек") and hasAnyAncestor(hasTestTag("music-result--7_5"))).performClick()
        // Idling lets the clock that the player runs on move on.
        compose.waitUntil(20_000) { compose.waitForIdle(); played.get() > 0 }
        compose.onNode(hasText("Высокий свист") and hasAnyAncestor(hasTestTag("music-result--7_5"))).performClick()
        gone(hasTestTag("music-picker"))
        val (_, _, peer) = peers.first()
        val chat = runBlocking { peer.database.socialSnapshot()!! }.conversations.first { !it.isGroup && !it.isSelf }
        compose.waitRunningMain(20_000) {
            runBlocking { peer.sync(chat.conversationId, 0).messages }.any { VkTrack.parse(it.payload)?.title == "Высокий свист" }
        }
        // This chat shows it by its title and artist, not its raw body; a tap plays it in the player the system starts.
        waitFor(inChat("Высокий свист") and hasText("Генератор"))
        played.set(0)
        compose.onNode(inChat("Генератор")).performClick()
        val player = Robolectric.buildService(MusicPlaybackService::class.java, shadowOf(context).nextStartedService).create()
        compose.waitUntil(20_000) { compose.waitForIdle(); played.get() > 0 }
        player.destroy()
    }

    @Test
    fun adviceWithoutSourceLinkAddsNoNullLine() = runBlocking<Unit> {
        // A feed entry with no link sends its sourceUrl as JSON null.
        val entry = JSONObject().put("day", LocalDate.now(AdviceFeed.ZONE).toString()).put("zone", AdviceFeed.ZONE.id)
            .put("text", "Совет").put("source", "Стенд").put("sourceUrl", JSONObject.NULL).toString().toByteArray()
        val feed = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        feed.createContext("/advice/") { exchange ->
            exchange.sendResponseHeaders(200, entry.size.toLong())
            exchange.responseBody.use { it.write(entry) }
        }
        feed.start()
        System.setProperty("messenger.adviceUrl", "http://127.0.0.1:${feed.address.port}/advice/today")
        try {
            val advice = DailyAdvice(context, UUID.randomUUID().toString())
            advice.refresh()
            assertEquals("Совет\n— Стенд", advice.cached()?.draft())
        } finally {
            System.clearProperty("messenger.adviceUrl")
            feed.stop(0)
        }
    }

    companion object {
        @get:ClassRule @JvmStatic val vk = LocalVkMusic()
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub
        private val SENT = listOf("SENT", "DELIVERED", "READ").map { "message-status-$it" }
    }
}
