/*
 * Runs one bounded sync pass between the local relay spool and the server. It first posts queued
 * cancellations, then deposits pending envelopes, then pages through the inbox and the receipts
 * feed. Each page item is validated, handed to the exchange and acknowledged. Every request goes
 * through the local `http` helper, which spends a budget shared by the whole pass and checks the
 * account before and after the call. Per-item failures are caught by `attempt`, so one bad item is
 * skipped without ending the pass. The spool stores per-entry custody and one resume cursor per
 * feed.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import com.welrilio.messenger.network.TransportException
import java.util.Base64
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * `request` takes a method, a path and an optional JSON body text, and returns the response text.
 * `carriageKeys` is required only when an inbox item carries a chain.
 */
class RelayInternetSync(
    private val spool: RelaySpool,
    private val exchange: RelayExchange,
    private val checkAccount: () -> Unit,
    private val request: (String, String, String?) -> String,
    private val received: () -> Unit = {},
    private val nanoTime: () -> Long = System::nanoTime,
    private val carriageKeys: StrangerRelayKeys? = null,
    private val identityToken: (() -> String)? = null,
) {
    // Returns true when the caller should run again: either the pass stopped early, or it made
    // progress while cancellations or deposits are still queued.
    fun run(): Boolean {
        var requests = 0
        var identity: String? = null
        val deadline = nanoTime() + 8_000_000_000
        var progressed = false
        var incomplete = false
        var deferred: TransportException? = null
        // A pass is limited to 24 requests and eight seconds.
        fun room(): Boolean = requests < 24 && nanoTime() < deadline
        // When the budget is spent, this marks the pass incomplete and throws an
        // IllegalStateException. The enclosing `attempt` treats that as a generic failure and
        // skips the item.
        fun http(method: String, path: String, body: JSONObject? = null): JSONObject {
            if (!room()) {
                incomplete = true
                error("Relay pass exhausted")
            }
            checkAccount()
            requests += 1
            val response = request(method, "/v2/nearby-relay/$path", body?.toString())
            checkAccount()
            return JSONObject(response)
        }
        // Returns true whenever the block finishes, including an early `return@attempt`. It
        // returns false only when the block throws an error that it swallows.
        fun attempt(block: () -> Unit): Boolean {
            try {
                checkAccount()
                block()
                return true
            } catch (error: TransportException) {
                // Authentication failures and revoked devices are passed on to the caller.
                if (error.authenticationRequired || error.errorCode == "device_revoked") throw error
                // Only the last retryable error is kept. Other non-authentication transport errors
                // just skip the item.
                if (error.retryable) deferred = error
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any other failure only skips this item; the account is checked again.
                checkAccount()
            }
            return false
        }

        for (cancellation in exchange.internetCancellations()) {
            if (!room()) {
                incomplete = true
                break
            }
            attempt {
                http("POST", "${cancellation.id}/cancel", JSONObject().put("expires", cancellation.expires))
                // The spool is updated only after the server accepted the cancel, so a failed post
                // leaves the cancellation queued.
                spool.internetCancelled(cancellation.id)
                progressed = true
            }
        }
        for (entry in exchange.internetPending()) {
            if (!room()) {
                incomplete = true
                break
            }
            attempt {
                // When the spool declines the attempt, the entry is skipped without a request, and
                // `attempt` still counts it as done.
                if (!spool.internetAttempt(entry)) return@attempt
                val body = JSONObject().put("envelope", encoded(entry.envelope))
                entry.authorization?.let {
                    body.put("authorization", JSONObject().put("permit", it.permit).put("signature", it.signature))
                }
                entry.chain?.let { body.put("chain", Base64.getEncoder().encodeToString(it.encode())) }
                val response = http("POST", "deposit", body)
                // Set before the state is read, so an unknown state still counts as progress even
                // though the entry is then skipped.
                progressed = true
                when (response.getString("state")) {
                    "stored" -> spool.internetStored(entry.id)
                    "cancelled" -> {
                        spool.retire(entry.id)
                        spool.internetCancelled(entry.id)
                    }
                    else -> error("Unknown relay custody")
                }
            }
        }

        // Inbox (false) is read before receipts (true), and each feed keeps its own cursor.
        for (receipts in listOf(false, true)) {
            if (!room()) {
                incomplete = true
                break
            }
            val start = spool.internetCursor(receipts)
            attempt {
                val response = http("GET", "${if (receipts) "receipts" else "inbox"}?after=$start")
                val list = response.getJSONArray("items")
                // A page with more than 16 items is rejected whole, and its cursor is not moved.
                require(list.length() <= 16)
                var cursor = start
                for (index in 0 until list.length()) {
                    if (!room()) {
                        incomplete = true
                        // The cursor already stored covers the items processed so far. `next` and
                        // `more` are not applied, so the next pass resumes right after the last
                        // processed item.
                        return@attempt
                    }
                    val item = list.getJSONObject(index)
                    val position = item.getString("position").toLong()
                    // Positions must strictly increase past the stored cursor. For example, with a
                    // cursor of 5, items at 6 then 9 pass, but a repeated 9 or a 5 fails the whole
                    // page.
                    require(position > cursor)
                    cursor = position
                    attempt {
                        val envelope = decoded(item.getString("envelope"))
                        val id = envelope.digest()
                        // Binds the server-supplied id to the envelope's own digest.
                        require(id == item.getString("id"))
                        val authorization = if (item.has("authorization")) {
                            item.getJSONObject("authorization").let {
                                require(it.keys().asSequence().toSet() == setOf("permit", "signature"))
                                StrangerRelayAuthorization(it.getString("permit"), it.getString("signature"))
                            }
                        } else null
                        val chain = if (item.has("chain")) StrangerRelayChain.decode(bounded(item.getString("chain"))) else null
                        // A chain is only accepted together with an authorization.
                        require(chain == null || authorization != null)
                        if (receipts) {
                            if (chain == null) {
                                require(!item.has("chainReceipt"))
                                exchange.receiptInternet(envelope, decoded(item.getString("receipt")), authorization)
                            } else {
                                val signedReceipt = StrangerChainReceipt.decode(bounded(item.getString("chainReceipt")))
                                require(signedReceipt.delivered.receipt == decoded(item.getString("receipt")))
                                exchange.receiptChainInternet(envelope, requireNotNull(authorization), chain, signedReceipt)
                            }
                            http("POST", "$id/seen")
                        } else {
                            val response = if (chain == null) {
                                JSONObject().put("envelope", encoded(exchange.receiveInternet(envelope, authorization)))
                            } else {
                                val keys = requireNotNull(carriageKeys)
                                // The identity is resolved at most once per pass. The order is:
                                // the cached value, then the token supplier, then an enrollment
                                // request that spends budget.
                                val recipient = identity ?: identityToken?.invoke() ?: http("POST", "identity", keys.identityEnrollment()).getString("identity")
                                identity = recipient
                                val signed = exchange.receiveChainInternet(envelope, requireNotNull(authorization), chain, recipient, keys)
                                JSONObject().put("envelope", encoded(signed.delivered.receipt))
                                    .put("chainReceipt", Base64.getEncoder().encodeToString(signed.encode()))
                            }
                            // Fires before the receipt is posted, so it runs even if that post
                            // fails.
                            received()
                            http("POST", "$id/receipt", response)
                        }
                    }
                    // Saved after every item, even one whose inner attempt failed, so that item is
                    // not fetched again on later pages.
                    spool.internetCursor(receipts, cursor)
                }
                val next = response.getString("next").toLong()
                require(next >= cursor)
                val more = response.getBoolean("more")
                // With `more`, the pass resumes at `next`. Otherwise the cursor resets to 0 and
                // the next pass starts the feed from the beginning.
                spool.internetCursor(receipts, if (more) next else 0)
                incomplete = incomplete || more
            }
        }
        // Rethrown only after all three phases have run, so the return value is lost whenever a
        // retryable error occurred.
        deferred?.let { throw it }
        // Reads as incomplete || (progressed && work still queued).
        return incomplete || progressed && (exchange.internetPending().isNotEmpty() || exchange.internetCancellations().isNotEmpty())
    }

    private fun bounded(value: String): ByteArray {
        // 5_464 is the Base64 length of 4096 bytes (1366 groups of 4 characters).
        require(value.length <= 5_464)
        val bytes = Base64.getDecoder().decode(value)
        // Re-encoding must reproduce the input exactly, which rejects any non-canonical Base64
        // text.
        require(bytes.size <= 4096 && Base64.getEncoder().encodeToString(bytes) == value)
        return bytes
    }

    private fun encoded(envelope: RelayEnvelope) = Base64.getEncoder().encodeToString(envelope.encode())
    private fun decoded(value: String): RelayEnvelope {
        // Same canonical check as `bounded`, with a larger text cap and no separate byte cap.
        require(value.length <= 33_140)
        val bytes = Base64.getDecoder().decode(value)
        require(Base64.getEncoder().encodeToString(bytes) == value)
        return RelayEnvelope.decode(bytes)
    }
}
