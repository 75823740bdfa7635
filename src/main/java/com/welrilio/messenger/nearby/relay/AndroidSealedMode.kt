/*
 * Builds the state the sealed Nearby screen shows and applies its actions: enabling, preparing a
 * chat route, disabling, and cancelling a queued message. Each public call goes through use, which
 * checks the device identity, authenticates the account guard and opens the message database. It
 * also builds a DirectEncryption whose setup requests always throw, and opens the sealed
 * credentials only when they are already prepared or the caller asks for it. The credentials are
 * closed when the block ends. read combines vault status, enrollments, routes and the spool's
 * pending items into one View.
 */
package com.welrilio.messenger.nearby.relay

import android.content.Context
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.socialConversations
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.photoPreview
import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.nearby.NearbyChatReadiness
import com.welrilio.messenger.nearby.NearbyHelperReadiness
import com.welrilio.messenger.nearby.NearbyRelayPanel
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.ui.NearbyChatChoice

// Android adapter for the sealed Nearby mode.
// It authenticates one account, opens its message database and sealed
// credentials, and builds the relay and readiness state shown by the UI.
class AndroidSealedMode(
    private val context: Context,
    private val config: NetworkConfig = NetworkConfig.fromBuild(),
) {

    /**
     * chat is null when no chat is selected, custody holds ids of helper-held messages in that
     * chat, and recheckAfter is milliseconds until the next expiry (at least 1), or null when
     * nothing expires.
     */
    data class View(
        val owner: String,
        val panel: NearbyRelayPanel,
        val helper: NearbyHelperReadiness,
        val chat: NearbyChatReadiness?,
        val choices: List<NearbyChatChoice>,
        val custody: Set<String>,
        val recheckAfter: Long?,
    )

    data class Custody(val messages: Set<String>, val recheckAfter: Long?)

    // When an expected account is given it must be the current one, so a
    // stale screen fails instead of reading a different account.
    fun read(chat: String?, expected: String? = null): View = use(expected) { owner, database, encryption, credentials ->
        val choices = database.socialConversations(conversations = emptyList()).choices()
        /**
         * status is null when credentials were not opened, so every check below reads as disabled.
         */
        val status = credentials?.vault?.status()
        val helperCode = if (status?.enabled == true && status.clockBlocked == false) {
            // status is non-null here, so credentials was non-null; the identity comes from the
            // last ready enrollment.
            credentials!!.vault.enrollments().lastOrNull { it.ready }?.let { credentials.vault.identity(it.ticket) }
        } else {
            null
        }
        /**
         * The helper identity's expiry is one of the candidates for nextEvent.
         */
        val expires = helperCode?.let { SealedHelperIdentity.decode(it).identity.expires }
        /**
         * Checks run in order: disabled, then clock-blocked, and only then a missing helper code
         * gives NEEDS_INTERNET.
         */
        val helper = when {
            status?.enabled != true -> NearbyHelperReadiness(NearbyHelperReadiness.State.DISABLED)
            status.clockBlocked -> NearbyHelperReadiness(NearbyHelperReadiness.State.BLOCKED)
            helperCode == null -> NearbyHelperReadiness(NearbyHelperReadiness.State.NEEDS_INTERNET)
            else -> NearbyHelperReadiness(NearbyHelperReadiness.State.READY)
        }
        /**
         * A route lookup that throws becomes null, which also leaves capacity null.
         */
        val route = chat?.let { runCatching { credentials?.access?.route(it) }.getOrNull() }
        val capacity = route?.takeIf {
            status?.enabled == true && status.clockBlocked == false
        }?.let(credentials!!.vault::capacity)
        // Direct readiness is evaluated for the selected chat only.
        val direct = chat?.let {
            // A chat outside the filtered choices is UNAVAILABLE without any encryption probe.
            if (choices.none { choice -> choice.id == it }) NearbyChatReadiness.Direct.UNAVAILABLE
            else when {
                // Each probe is wrapped, so a throw falls through to the next case.
                runCatching { encryption.nearbyRoute(it) }.isSuccess -> NearbyChatReadiness.Direct.READY
                runCatching { encryption.status(it).canVerify }.getOrDefault(false) ->
                    NearbyChatReadiness.Direct.VERIFY_CODE
                else -> NearbyChatReadiness.Direct.SETUP_REQUIRED
            }
        }
        val sealView = credentials?.source?.localView()
        val own = sealView?.own.orEmpty()
            .filter { database.nearbyStillPending(it.source.message, it.source.chat) }
        val chatOwn = own.filter { it.source.chat == chat }
        /**
         * This is the earliest of helper expiry, capacity expiry and this chat's earliest item
         * expiry, or null if none exist.
         */
        val nextEvent = listOfNotNull(
            expires,
            capacity?.expires,
            chatOwn.minOfOrNull(SealedRelaySpool.LocalItem::expires),
        ).minOrNull()
        val chatReadiness = direct?.let {
            val relay = when {
                status?.enabled != true -> NearbyChatReadiness.Relay.DISABLED
                helper.state == NearbyHelperReadiness.State.BLOCKED -> NearbyChatReadiness.Relay.BLOCKED
                it != NearbyChatReadiness.Direct.READY -> NearbyChatReadiness.Relay.CHAT_NOT_READY
                // Zero or missing capacity is tolerated if this chat already has queued items;
                // with remaining 0 and one queued item the relay is READY.
                helper.state != NearbyHelperReadiness.State.READY ||
                    ((capacity?.remaining ?: 0) == 0 && chatOwn.isEmpty()) ->
                    NearbyChatReadiness.Relay.NEEDS_INTERNET
                else -> NearbyChatReadiness.Relay.READY
            }
            NearbyChatReadiness(it, relay, nextEvent)
        }
        /**
         * now is read once, so minute rounding and recheckAfter use the same instant.
         */
        val now = System.currentTimeMillis()
        val ownViews = own.mapNotNull { state ->
            val item = database.storedMessage(state.source.message, state.source.chat) ?: return@mapNotNull null
            NearbyRelayPanel.Item(
                id = state.source.message,
                recipient = choices.firstOrNull { it.id == state.source.chat }?.title
                    ?: uiText(R.string.copy_7c7307a6e69d, "Личный чат"),
                courier = if (state.held) {
                    uiText(R.string.copy_42fad3b5c143, "Принял помощник")
                } else {
                    uiText(R.string.copy_aeacbf712365, "Ожидает встречи")
                },
                preview = photoPreview(item.body).take(240),
                state = when {
                    state.state == SealedRelaySpool.State.RECEIPT ->
                        uiText(R.string.copy_819de4805629, "Проверяем подтверждение")
                    state.held -> uiText(R.string.copy_0eadcc84eec7, "Передано помощнику")
                    else -> uiText(R.string.copy_321597765387, "Готово к передаче")
                },
                // Remaining time rounded up to whole minutes.
                remainingMinutes = ((state.expires - now).coerceAtLeast(0L) + 59_999L) / 60_000L,
                canCancel = true,
            )
        }
        View(
            owner = owner,
            panel = NearbyRelayPanel(
                enabled = status?.enabled == true,
                storedBytes = credentials?.source?.status()?.reservedBytes ?: 0L,
                carrying = sealView?.carrying ?: 0,
                returning = sealView?.returning ?: 0,
                own = ownViews,
            ),
            helper = helper,
            chat = chatReadiness,
            choices = choices,
            custody = chatOwn.filter(SealedRelaySpool.LocalItem::held).map { it.source.message }.toSet(),
            recheckAfter = listOfNotNull(nextEvent, own.minOfOrNull(SealedRelaySpool.LocalItem::expires))
                .minOrNull()?.minus(now)?.coerceAtLeast(1L),
        )
    }

    // Messages of this chat that a helper holds and that are still pending.
    fun custody(chat: String, expected: String): Custody = use(expected) { _, database, _, credentials ->
        val state = credentials?.source?.localView()?.own.orEmpty()
            .filter { it.held && it.source.chat == chat && database.nearbyStillPending(it.source.message, it.source.chat) }
        // Same timing rule as read: the earliest expiry minus now, at least 1 ms, or null if no
        // item qualifies.
        Custody(state.map { it.source.message }.toSet(), state.minOfOrNull(SealedRelaySpool.LocalItem::expires)?.minus(System.currentTimeMillis())?.coerceAtLeast(1L))
    }

    fun prepare(chat: String?, expected: String) {
        // openClosed forces the credentials open even when they are not yet prepared.
        use(expected, openClosed = true) { _, _, _, credentials ->
            requireNotNull(credentials)
            // A blocked device clock disables the source queue before the
            // credentials are enabled again.
            if (credentials.vault.status().clockBlocked) credentials.source.disable()
            // Enabling comes before the helper call, and both run before any route work.
            credentials.credentials.enable()
            credentials.credentials.helper()
            chat?.let {
                // Unlike read, a failing route lookup propagates to the caller here.
                val route = credentials.access.route(it)
                // A batch is submitted only when the vault returns a prepared result for the
                // route.
                credentials.vault.prepareRoute(route)?.let { prepared ->
                    credentials.credentials.submitBatch(prepared, route)
                }
            }
        }
    }

    fun disable(expected: String) {
        // Without opened credentials this does nothing.
        use(expected) { _, _, _, credentials ->
            credentials?.source?.disable()
        }
    }

    fun cancel(id: String, expected: String) {
        use(expected) { _, database, _, credentials ->
            val state = credentials?.source?.localView()?.own?.singleOrNull { it.source.message == id } ?: return@use
            // Records a local cancellation marker naming the item's chat.
            credentials.access.current(null) { putSocialValue(database, "relay-cancelled:$id", state.source.chat) }
            // The marker is written first, then the spool item is cancelled.
            credentials.source.cancel(state.source)
        }
    }

    private fun <T> use(
        expected: String?,
        openClosed: Boolean = false,
        block: (String, MessageDatabase, DirectEncryption, AndroidSealedCredentials?) -> T,
    ): T {
        val owner = DeviceIdentity(context).id
        // A mismatch throws IllegalStateException before the database is opened.
        check(expected == null || expected == owner)
        return NearbyAccountGuard.authenticated(context, owner) { }.use { guard ->
            MessageDatabase(context).use { database ->
                val encryption = DirectEncryption(
                    database = database,
                    server = config.encryptionServerId,
                    owner = owner,
                    request = { _, _, _ -> throw IllegalStateException("No MLS setup from Nearby UI") },
                )
                // Preparedness is read inside both the guard scope and the account's social
                // identity scope.
                val available = guard.current {
                    database.forSocialIdentity(owner) {
                        AndroidSealedCredentials.isPrepared(database, config)
                    }
                }
                val credentials = if (openClosed || available) {
                    AndroidSealedCredentials.open(context, database, encryption, owner, config)
                } else {
                    null
                }
                // The finally block closes the credentials even if the block throws; the database
                // and guard are closed by their use calls.
                try {
                    if (openClosed) {
                        // One more account check before the block runs
                        // outside the social identity scope.
                        guard.current { }
                        block(owner, database, encryption, credentials)
                    } else {
                        // The normal path runs the block inside the guard and the social identity
                        // scope, like the availability check.
                        guard.current { database.forSocialIdentity(owner) { block(owner, database, encryption, credentials) } }
                    }
                } finally {
                    credentials?.close()
                }
            }
        }
    }

    /**
     * Groups, hidden, locally deleted and unsendable conversations are excluded.
     */
    private fun Iterable<SocialConversation>.choices(): List<NearbyChatChoice> = mapNotNull { conversation ->
        if (conversation.isGroup || conversation.hidden || conversation.locallyDeleted || !conversation.canSend) return@mapNotNull null
        // A missing or inactive peer also excludes the conversation.
        if (conversation.peer?.active != true) return@mapNotNull null
        NearbyChatChoice(conversation.conversationId, conversation.title)
    }
}
