/*
 * Runs the work done while the app is not shown against a local test server: the message sync
 * worker and the push handler. joined() sets up each test by bringing up a peer device, having
 * this phone redeem the peer's invite, and returning the peer with their direct chat. runWorker
 * builds and starts MessageSyncWorker through the app's own WorkManager configuration and blocks
 * until the work finishes. The first test checks the stored message and its notification; the
 * second checks that a push records a hint and schedules the unique sync.
 */
package com.welrilio.messenger.network

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import com.google.firebase.messaging.RemoteMessage
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.MessengerApplication
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.internetRoute
import com.welrilio.messenger.notifications.MessagePushHints
import com.welrilio.messenger.notifications.UzelMessagingService
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs done while the app is not shown: the background sync worker and the push handler, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val config get() = NetworkConfig.fromBuild()
    private val phone get() = DeviceIdentity(context).id
    /**
     * Lazy, and cast to MessengerApplication, so the worker gets the same factory and executors
     * the app gives WorkManager.
     */
    private val work by lazy { (context as MessengerApplication).workManagerConfiguration }

    /** A contact (a stand-in phone) invites this phone, which joins as Вера; returns the contact and their direct chat. */
    private fun joined(): Pair<ChatDevice, String> = runBlocking {
        TestKeyStore.install()
        internetRoute()
        // Called before the peer is created, so the peer and this phone keep separate accounts in
        // one context.
        ChatDevice.separateAccounts(context)
        val peer = ChatDevice(context, server.bootstrapInvite).sync()
        val code = InviteClient(config, peer.id) { peer.credential.authorizationHeader }.create(canInvite = false).code
        // Redeems the peer's invite under this phone's id and stores the credential, as joining
        // would.
        DeviceCredentialStore(context).save(InviteClient(config, phone).redeem(code, "Вера", "owl").credential)
        ActivationStore(context).markActivated("Вера", "owl")
        // A second peer sync picks up the direct chat created when this phone joined.
        peer.sync()
        // The single conversation that is neither a group nor the peer's own chat is the one with
        // this phone.
        peer to peer.database.socialSnapshot()!!.conversations.single { !it.isGroup && !it.isSelf }.conversationId
    }

    /** MessageSyncWorker created and started as WorkManager does, from the app's own WorkManager configuration. */
    private fun runWorker() {
        // queuedAt is the only input data; the progress and foreground updaters throw, so the
        // worker must finish without either.
        val parameters = WorkerParameters(UUID.randomUUID(), workDataOf("queuedAt" to System.currentTimeMillis()), emptyList(),
            WorkerParameters.RuntimeExtras(), 0, 0, work.executor, work.workerCoroutineContext, WorkManagerTaskExecutor(work.taskExecutor),
            work.workerFactory, { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
        // get() blocks until startWork completes, so each call is one full worker pass.
        work.workerFactory.createWorkerWithDefaultFallback(context, MessageSyncWorker::class.java.name, parameters).startWork().get()
    }

    @Test
    fun workerStoresAContactsMessageAndPostsItsNotification() = runBlocking<Unit> {
        val (peer, chat) = joined()
        // The peer's encryption for the chat is set before drafting, and enqueueDraft must report
        // the message as queued.
        peer.repository.configureEncryption(chat, null, null, false)
        peer.repository.selectConversation(chat)
        peer.repository.updateDraft("Ты дома?")
        assertTrue(peer.repository.enqueueDraft())
        // The worker's passes answer the contact's protection setup until the message is through.
        repeat(3) { runWorker(); peer.repository.syncNow() }
        // Read from this phone's own database: exactly one timeline entry, holding the sent text.
        assertEquals("Ты дома?", MessageDatabase(context, phone).readTimeline(chat, 1).single().body)
        // Exactly one notification must be posted, and its text is the message body.
        val notice = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Ты дома?", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun pushOfANewMessageRequestsTheBackgroundSync() {
        val (peer, chat) = joined()
        Robolectric.setupService(UzelMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("push").setData(mapOf(
            "event" to "new_message", "conversationId" to chat, "senderDeviceId" to peer.id, "recipientDeviceId" to phone)).build())
        // The push records the conversation as a hint for this phone.
        assertEquals(listOf(chat), MessagePushHints.conversations(context, phone))
        // The push schedules the unique sync work, tagged with the worker class.
        val sync = WorkManager.getInstance(context).getWorkInfosForUniqueWork("svoi-message-sync").get().single()
        assertTrue(MessageSyncWorker::class.java.name in sync.tags)
        // Cancels the scheduled sync so it does not run after the test.
        SyncScheduler.cancel(context)
    }

    companion object {
        /**
         * One server for all tests; joined() reads it through the server getter.
         */
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub
    }
}
