/*
 * Stages chain grants for pending outgoing messages so a given stranger peer can carry them,
 * paging through the spool's outbox cursor. Each stage call fetches one page, then handles each
 * message in its own guarded step. That step rechecks the account, policy and stranger switch,
 * tests whether the message still qualifies, prepares a chain for the peer and advances the cursor
 * past it. The scanned and staged counters live on the instance and are never reset here, so one
 * outbox stops after 256 scanned or 32 staged in total.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.network.DirectEncryption
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Stages chain grants for pending outgoing messages so that a stranger peer can
 * carry them.
 *
 * Scanning follows the spool's outbox cursor and is capped per window: at most
 * 256 messages scanned and 32 grants staged, with at most 8 staged per call.
 */
class StrangerOutbox(
    private val database: MessageDatabase,
    private val encryption: DirectEncryption,
    private val owner: String,
    private val spool: RelaySpool,
    private val account: NearbyAccountGuard,
    private val credentials: StrangerCredentials,
    private val exchange: RelayExchange,
    private val checkPolicy: () -> Unit,
) {
    data class Progress(val staged: Int, val more: Boolean)

    private val preparation = StrangerPreparation(
        database = database,
        encryption = encryption,
        owner = owner,
        spool = spool,
        account = account,
        credentials = credentials,
    )
    private var scanned = 0
    private var staged = 0

    /**
     * Every database or spool step runs under the account guard and the owner's social identity,
     * and fails when strangers are disabled or the policy check throws.
     */
    private fun <T> current(block: () -> T): T = account.current {
        forSocialIdentity(database, owner) {
            checkPolicy()
            check(spool.strangersEnabled())
            block()
        }
    }

    fun stage(peer: String): Progress {
        // The peer must already be in UUID.toString form, so uppercase or unpadded forms fail, and
        // it may not be the owner.
        require(UUID.fromString(peer).toString() == peer && peer != owner)
        if (scanned >= 256 ||
            staged >= 32
        ) return Progress(0, false)
        val page = current {
            // The page shrinks near the scan cap: with 240 already scanned, at most 16 messages
            // are fetched.
            database.nearbyPending(
                after = spool.outboxCursor(),
                limit = minOf(
                    32,
                    256 - scanned,
                ),
            )
        }
        if (page.messages.isEmpty()) {
            // An empty page passes null to the spool's outbox cursor and reports no more work.
            current { spool.advanceOutbox(null) }
            return Progress(0, false)
        }
        var newly = 0
        // Messages past a cap, including the ninth new grant in one call, are skipped without
        // advancing the cursor, so a later call fetches them again.
        page.messages.forEach { message ->
            if (scanned >= 256 ||
                staged >= 32 ||
                newly >= 8
            ) return@forEach
            current {
                // Counted as scanned whether or not the message qualifies.
                scanned++
                try {
                    if (!message.localProtectionFailed &&
                        encryption.nearbySupported(message) &&
                        database.nearbyStillPending(message.clientId, message.conversationId) &&
                        !database.nearbyOutgoingWithdrawn(message.clientId, message.conversationId) &&
                        socialValue(database, "relay-cancelled:${message.clientId}") !=
                        message.conversationId &&
                        !spool.hasOwnSource(message.clientId)
                    ) {
                        val prepared = preparation.cached(message.conversationId)
                        // No grant is staged when nothing is prepared for the conversation or when
                        // the peer is itself the message's recipient.
                        if (prepared != null && prepared.route.recipient != peer) {
                            val stranger = checkNotNull(credentials.cached()) { "Offline credential expired" }
                            stranger.keys.prepareChain(
                                exchange,
                                message.conversationId,
                                message.clientId,
                                peer,
                                prepared.token,
                            )
                            newly++
                            staged++
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Rerunning the guards turns an error from a lost account, a failed policy
                    // check or disabled strangers into a throw that stops the loop before the
                    // cursor moves.
                    account.current { }
                    // A message that fails to stage is skipped; the cursor
                    // still advances past it once the policy checks pass.
                    checkPolicy()
                    check(spool.strangersEnabled())
                }
                spool.advanceOutbox(
                    MessageDatabase.NearbyCursor(message.createdAtMillis, message.clientId),
                )
            }
        }
        // More is reported while neither total cap is reached, even if this page came back short.
        return Progress(newly, scanned < 256 &&
            staged < 32)
    }
}
