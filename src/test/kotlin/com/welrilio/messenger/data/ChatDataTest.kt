/*
 * Exercises the chat data layer on a Robolectric database. The init block seeds a direct
 * conversation with an accepted peer, receive() feeds incoming messages through applyRemotePage,
 * and each test drives ChatRepository for drafts, edits, deletions, likes, receipts, search and
 * social state. Peer and chat ids are random for each test instance. The owner id comes from
 * DeviceIdentity and is shared by the database, the draft store and the snapshot. A repository
 * sees changes made to the database behind it only after load(), so tests call load() again before
 * reading messages.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.data.MessageDeliveryPolicy.Surface
import com.welrilio.messenger.data.MessageDeliveryRejected.Reason
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.gestures.GestureKind
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.RemoteMessage
import java.util.UUID
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Chat jobs and their rules through ChatRepository and MessageDatabase, joined as ChatRepository.get joins them. */
@RunWith(RobolectricTestRunner::class)
class ChatDataTest {
    private val context = RuntimeEnvironment.getApplication()
    private val owner = DeviceIdentity(context).id
    private val peer = UUID.randomUUID().toString()
    private val chat = UUID.randomUUID().toString()
    private val database = MessageDatabase(context, owner)
    /**
     * Both receive() and sent() pre-increment this counter, so every page and every confirmation
     * gets the next number; the third received message has sequence 3 and createdAt 1_003.
     */
    private var sequence = 0L

    init {
        val person = { id: String, name: String -> JSONObject().put("deviceId", id).put("displayName", name) }
        // Seeds the snapshot the repository reads on load: the owner as participant, the peer as
        // an accepted contact tied to the chat, and a direct conversation with canSend true.
        database.forSocialIdentity(owner) {
            database.saveSocialSnapshot(JSONObject().put("participant", person(owner, "Я"))
                .put("contacts", JSONArray().put(person(peer, "Петя").put("status", "accepted").put("revision", 1)
                    .put("requestedBy", owner).put("conversationId", chat)))
                .put("conversations", JSONArray().put(JSONObject().put("conversationId", chat).put("kind", "direct")
                    .put("peer", person(peer, "Петя")).put("canSend", true))))
        }
        listOf("edits-supported", "deletes-supported").forEach { database.putSocialValue(it, "1") }
    }

    /**
     * Applies a one-message page from the peer whose page cursor equals its sequence, and returns
     * the random client id so a test can find that message again; scope becomes its
     * protectionScope.
     */
    private fun receive(body: String, scope: String? = null): String = UUID.randomUUID().toString().also { id ->
        database.applyRemotePage(chat, listOf(RemoteMessage(++sequence, id, peer, body, 1_000 + sequence, protectionScope = scope)), sequence, owner)
    }

    /**
     * Each call builds a new repository over the same database with a new DraftStore, so a second
     * call after flushDrafts acts as a restart.
     */
    private suspend fun openChat(): ChatRepository = ChatRepository(database, DraftStore(context, owner)).apply {
        setAppVisible(true)
        load()
        selectConversation(chat)
    }

    /** An own message as the server confirms it. */
    private suspend fun ChatRepository.sent(text: String): Message {
        updateDraft(text)
        assertTrue(enqueueDraft())
        // A one-row timeline read; single() fails unless that row exists, and the row is taken to
        // be the message just queued.
        val own = database.readTimeline(chat, 1).single()
        // Confirms the message with the next sequence, then reloads, so the returned entry (the
        // list's last) carries the sent state.
        database.markSent(own.clientId, ++sequence)
        load()
        return messages.value.last()
    }

    @Test
    fun timelineShowsTheNewestWindowAndLoadsEarlierPages() = runBlocking {
        repeat(100) { receive("сообщение $it") }
        val repository = openChat()
        // With 100 messages, only the newest 80 (indices 20 to 99) load at first; one
        // loadEarlierMessages call adds the other 20 and clears hasEarlierMessages.
        assertEquals((20 until 100).map { "сообщение $it" }, repository.messages.value.map { it.body })
        assertTrue(repository.hasEarlierMessages.value)
        repository.loadEarlierMessages()
        assertEquals(100, repository.messages.value.size)
        assertFalse(repository.hasEarlierMessages.value)
    }

    @Test
    fun draftSurvivesRestartUntilItIsSent() = runBlocking {
        openChat().apply { updateDraft("черновик"); flushDrafts() }
        val restarted = openChat()
        // A fresh repository reads the flushed draft back; once it is enqueued, a third repository
        // starts empty and the text is stored exactly once.
        assertEquals("черновик", restarted.draft.value)
        assertTrue(restarted.enqueueDraft())
        assertEquals("", openChat().draft.value)
        assertEquals(listOf("черновик"), database.readTimeline(chat, 10).map { it.body })
    }

    @Test
    fun editReplacesTheBodyOfASentMessage() = runBlocking {
        val repository = openChat()
        val original = repository.sent("опечатка")
        assertTrue(repository.enqueueEdit(original, "исправлено"))
        repository.load()
        val edited = repository.messages.value.single()
        assertEquals("исправлено", edited.body)
        assertEquals(original.clientId, edited.clientId)
    }

    @Test
    fun deleteLocallyHidesAndDeleteForEveryoneRecalls() = runBlocking {
        val repository = openChat()
        val mine = repository.sent("моё")
        val theirs = receive("чужое")
        repository.load()
        assertTrue(repository.deleteForEveryone(mine))
        // deleteLocally returns the ids it actually hid, here just the received message.
        assertEquals(setOf(theirs), repository.deleteLocally(repository.messages.value.filter { it.clientId == theirs }))
        repository.load()
        val left = repository.messages.value.single()
        assertEquals(mine.clientId, left.clientId)
        assertTrue(left.deletedForEveryone)
        // After reload only the own message is left, flagged deletedForEveryone, and the outbox
        // holds one entry for the two deletions.
        assertEquals(1, database.readDeletionOutbox(chat).size)
    }

    @Test
    fun reactionTogglesOnAndOff() = runBlocking {
        // The chat is marked as requiring end-to-end protection, and the target carries a
        // protection scope, before the likes are toggled.
        database.putSocialValue("e2ee-required:$chat", "1")
        val target = receive("лайкни", scope = "scope")
        val repository = openChat()
        assertTrue(repository.toggleLike(repository.messages.value.single()))
        assertTrue(repository.messages.value.single().likes.single { it.own }.liked)
        // The second toggle leaves the like entry in place with liked false rather than removing
        // it.
        assertTrue(repository.toggleLike(repository.messages.value.single()))
        assertFalse(repository.messages.value.single { it.clientId == target }.likes.single().liked)
    }

    @Test
    fun bookmarksAreKeptPerChat() {
        val id = receive("на карандаш")
        database.setMessageBookmark(owner, chat, id, true)
        assertEquals(listOf(id), database.readMessageBookmarks(owner, chat).map { it.clientId })
        database.setMessageBookmark(owner, chat, id, false)
        assertTrue(database.readMessageBookmarks(owner, chat).isEmpty())
    }

    @Test
    fun searchFindsTextInTheConversation() = runBlocking {
        receive("где игла?")
        val needle = receive("Игла в стоге")
        // The match ignores case and needs the whole phrase, so the first body, which has the word
        // but not the phrase, is not a hit; last() waits for the final emission, where searching
        // is false.
        val result = openChat().searchMessages(chat, "игла в") { it }.last()
        assertEquals(listOf(needle), result.hits.map { it.id })
        assertFalse(result.searching)
    }

    @Test
    fun readMessagesQueueAReceiptAndPeerReceiptsMarkOwnRead() = runBlocking {
        val incoming = receive("прочти")
        val repository = openChat()
        repository.messagesDisplayed(chat, setOf(incoming))
        assertEquals(0, repository.conversations.value.single().unreadCount)
        // Displaying the message zeroes the unread count and queues one pending message whose body
        // parses as a receipt naming it.
        val receipt = database.readPending(10, emptySet()).single()
        assertEquals(listOf(incoming), ReadReceipt.parse(receipt.body)!!.messages)
        val mine = repository.sent("ответ")
        // A receipt body that arrives from the peer as an ordinary message marks the own message
        // READ after reload.
        receive(ReadReceipt(listOf(mine.clientId)).body())
        repository.load()
        assertEquals(MessageStatus.READ, repository.messages.value.single { it.clientId == mine.clientId }.status)
    }

    @Test
    fun socialCacheKeepsConversationsContactsAndOperations() = runBlocking {
        val repository = openChat()
        assertEquals("Петя", repository.socialConversations.value.single().title)
        repository.saveContactNote(owner, peer, " сосед ")
        assertEquals("сосед", repository.socialSnapshot.value!!.contacts.single().note)
        repository.socialCommand(JSONObject().put("kind", "contact").put("action", "remove").put("peerDeviceId", peer))
        val operation = repository.socialOperations.value.single()
        // The remove command leaves one pending operation and turns off canSend at once; finishing
        // the operation in the database and dismissing it empties the list.
        assertFalse(repository.socialConversations.value.single().canSend)
        database.finishSocialOperation(operation.id, "contact_changed")
        repository.dismissOperation(operation.id)
        assertTrue(repository.socialOperations.value.isEmpty())
    }

    @Test
    fun deliveryPolicyRejectsInvalidBodiesAndKeepsAppOnlyContentOutOfTheStash() {
        val shake = GestureEvent(UUID.randomUUID().toString(), GestureKind.SHAKE).body()
        // Forwarded gesture content passes but is marked APP_ONLY; the bare gesture sent to self
        // is refused as STASH, and a blank body or one of 4,001 characters is refused as INVALID.
        assertEquals(Surface.APP_ONLY, MessageDeliveryPolicy.requireSendable(ForwardedContent(shake).body(), isSelf = false))
        val rejected = { body: String, self: Boolean ->
            assertThrows(MessageDeliveryRejected::class.java) { MessageDeliveryPolicy.requireSendable(body, self) }.reason
        }
        assertEquals(Reason.STASH, rejected(shake, true))
        assertEquals(Reason.INVALID, rejected(" ", false))
        assertEquals(Reason.INVALID, rejected("я".repeat(4_001), false))
    }

    @Test
    fun outgoingPartsKeepTheirOrderAfterEarlierOwnMessages() = runBlocking {
        val later = System.currentTimeMillis() + 3_600_000
        assertTrue(database.insertIfAbsent(Message(UUID.randomUUID().toString(), "раньше", later, MessageStatus.PENDING, conversationId = chat)))
        val repository = openChat()
        // An own pending message is stamped an hour ahead, and an 8,001-character draft splits
        // into parts of 4,000, 4,000 and 1, shown by their first letters; the parts take later +
        // 1, + 2 and + 3, so they follow it in typed order.
        repository.updateDraft("а".repeat(4_000) + "б".repeat(4_000) + "в")
        assertTrue(repository.enqueueDraft())
        val timeline = database.readTimeline(chat, 10)
        assertEquals(listOf('р', 'а', 'б', 'в'), timeline.map { it.body.first() })
        assertEquals(listOf(later, later + 1, later + 2, later + 3), timeline.map { it.createdAtMillis })
    }

    @Test
    fun moodLabelExpires() = runBlocking {
        val now = System.currentTimeMillis()
        val repository = openChat()
        repository.saveOwnMood(owner, ProfileMood("mood_056", now + 60_000))
        val mood = repository.socialSnapshot.value!!.ownMood!!
        assertEquals(getProfileMoodLabels()["mood_056"], mood.labelAt(now))
        // With expiry at now + 60,000 ms, the label shows at now and is null at the expiry instant
        // itself, so the end is exclusive.
        assertNull(mood.labelAt(now + 60_000))
    }

    @Test
    fun aQueuedDraftIsNeitherRestoredNorQueuedTwice() = runBlocking {
        openChat().apply { updateDraft("раз"); flushDrafts() }
        val store = DraftStore(context, owner)
        val snapshot = store.readRecoverableSnapshot(database, chat)
        val message = OutgoingMessageFactory().create(snapshot.text, conversationId = chat)!!
        assertEquals(DraftQueueResult.INSERTED, store.enqueueSnapshot(database, message, snapshot))
        // The second enqueue reuses the snapshot with a new clientId and is still refused as
        // ALREADY_QUEUED; the snapshot, not the id, decides.
        assertEquals(DraftQueueResult.ALREADY_QUEUED, store.enqueueSnapshot(database, message.copy(clientId = "x"), snapshot))
        assertEquals("", openChat().draft.value)
        assertEquals(listOf("раз"), database.readTimeline(chat, 10).map { it.body })
    }
}
