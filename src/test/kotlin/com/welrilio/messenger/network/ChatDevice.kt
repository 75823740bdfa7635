package com.welrilio.messenger.network

import android.content.Context
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.data.DraftStore
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialSnapshot
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** One account's chat stack as the app builds it: database, transport with its encryption, repository. */
internal class ChatDevice(context: Context, code: String, phone: String = UUID.randomUUID().toString()) {
    private val config = NetworkConfig.fromBuild()
    /**
     * runBlocking is needed because redeem suspends and a property initializer cannot, so building
     * a ChatDevice blocks on a server round trip; by default each device redeems under a fresh
     * random phone id.
     */
    val credential = runBlocking { InviteClient(config, phone).redeem(code, "Аня", "fox").credential }
    val id = credential.deviceId
    /**
     * The authorization header comes from a lambda that reads this device's credential.
     */
    val http = HttpMessageTransport(config) { credential.authorizationHeader }
    /**
     * The database is keyed by device id, so two devices built on one Context keep separate
     * message stores.
     */
    val database = MessageDatabase(context, id)
    /**
     * The repository below is given this transport's encryption and groupEncryption objects, so
     * setup done through either one changes the same state.
     */
    val transport = SocialMessageTransport(http, database, id, config.encryptionServerId)
    val repository = ChatRepository(database, DraftStore(context, id), syncEngine = SyncEngine(database, transport, id),
        directEncryption = transport.encryption, groupEncryption = transport.groupEncryption, changesLoader = transport::awaitChanges)

    /**
     * prepareSync is awaited before load; apply returns the device itself, so a call can be
     * chained as ChatDevice(...).sync().
     */
    fun sync() = apply { runBlocking { transport.prepareSync(); repository.load() } }

    companion object {
        /** Two accounts on one test device, each with its own files. */
        fun separateAccounts(context: Context) = context.getSharedPreferences("account_storage_v1", 0).edit().putString("layout",
            JSONObject().put("version", 1).put("legacyOwner", UUID.randomUUID().toString()).put("archives", JSONObject()).toString()).commit()

        /**
         * This phone (or [phone]) and the contact it invited (on [contact] as [contactPhone]), with their direct chat
         * protected and open on both.
         */
        fun protectedPair(context: Context, invite: String, phone: String = DeviceIdentity(context).id, contact: Context = context,
            contactPhone: String = UUID.randomUUID().toString()): Triple<ChatDevice, ChatDevice, String> = runBlocking {
            // The layout is written before either device creates its storage.
            separateAccounts(context)
            val a = ChatDevice(context, invite, phone).sync()
            // The second device redeems an invite that the first device created with its own id
            // and header, and with canInvite = false.
            val b = ChatDevice(contact, InviteClient(NetworkConfig.fromBuild(), a.id) { a.credential.authorizationHeader }.create(canInvite = false).code,
                contactPhone).sync()
            // The first device syncs again after the second has joined, so its snapshot holds the
            // new chat; single() throws unless exactly one conversation is neither a group nor
            // self.
            a.sync()
            val chat = a.database.socialSnapshot()!!.conversations.single { !it.isGroup && !it.isSelf }.conversationId
            // Only the first device starts protection, with no code and no restart token.
            a.repository.configureEncryption(chat, null, null, false)
            // Three rounds of refreshes alternate between the second device and the first, so each
            // side picks up what the other has just published.
            repeat(3) { b.transport.encryption.refresh(chat); a.transport.encryption.refresh(chat) }
            // Both repositories are made visible with the chat selected, so the chat counts as
            // open on both.
            listOf(a, b).forEach { it.repository.setAppVisible(true); it.repository.selectConversation(chat) }
            Triple(a, b, chat)
        }
    }
}
