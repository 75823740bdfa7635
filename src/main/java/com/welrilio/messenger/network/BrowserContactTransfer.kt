/*
 * Fetches pending browser contact requests and answers each one that matches this account's
 * current signed roster with a signed contact grant. For each request it checks the fields and
 * confirms the requesting browser device is authorized until the request expires. It then syncs
 * the contact's device rosters through syncBrowserContactDevices and posts the grant. A failure on
 * one request counts it as deferred instead of stopping the batch, except for transport errors
 * that require authentication. The result reports how many requests were answered and how many
 * were deferred.
 */
package com.welrilio.messenger.network

import org.json.JSONException
import org.json.JSONObject

internal fun answerBrowserContactRequests(
    encryption: DirectEncryption,
    controller: BrowserLinkController,
    transport: (String, String, String?) -> String,
    checkAccess: () -> Unit,
    now: () -> Long = System::currentTimeMillis,
): BrowserContactTransferResult {
    fun JSONObject.text(name: String) = BrowserDeviceRoster.string(this, name)

    checkAccess()
    // Requests are matched against controller.current(), so no requests are answered while a
    // roster change is pending.
    if (controller.pending() != null) throw IllegalStateException("account_roster_pending")
    val page = JSONObject(transport("GET", "/v3/link/contact-requests", null))
    checkAccess()
    BrowserDeviceRoster.exact(page, "requests")
    val array = page.getJSONArray("requests")
    // More than 64 requests aborts the whole call instead of deferring each request.
    if (array.length() > 64) throw IllegalStateException("contact_request_batch_too_large")
    var answered = 0
    var deferred = 0
    for (index in 0 until array.length()) {
        checkAccess()
        try {
            val request = array.getJSONObject(index)
            BrowserDeviceRoster.exact(
                request,
                "server", "ownerId", "deviceId", "deviceKey", "ownGeneration", "ownDigest",
                "peerId", "challenge", "createdAt", "expiresAt", "conversationId",
            )
            val conversationId = BrowserDeviceRoster.uuid(request.text("conversationId"))
            val deviceId = BrowserDeviceRoster.uuid(request.text("deviceId"))
            val accountId = BrowserDeviceRoster.uuid(request.text("peerId"))
            val challenge = BrowserDeviceRoster.key(request.text("challenge"), 32)
            val createdAt = BrowserDeviceRoster.integer(request.get("createdAt"))
            val expiresAt = BrowserDeviceRoster.integer(request.get("expiresAt"))
            // checkNotNull throws IllegalStateException, so a missing signed roster defers the
            // request.
            val signed = checkNotNull(controller.current())
            // The request must match this account's current roster and be valid for at most five minutes.
            if (request.text("server") != controller.server || request.text("ownerId") != controller.owner ||
                accountId == controller.owner || request.text("ownDigest") != signed.body.digest ||
                BrowserDeviceRoster.integer(request.get("ownGeneration")) != signed.body.generation || expiresAt <= createdAt ||
                expiresAt - createdAt > 5 * 60_000L || createdAt > now() + 60_000 || expiresAt <= now()
            ) throw IllegalStateException("contact_request_mismatch")
            // A listed browser whose own expiresAt is null, or earlier than the request's
            // expiresAt, is not authorized.
            if (signed.body.devices.none { it.id == deviceId && it.kind == "browser" && it.key == request.text("deviceKey") && (it.expiresAt ?: 0L) >= expiresAt }) {
                throw IllegalStateException("browser_not_authorized")
            }
            val bridge = encryption.browserAccountBridge(conversationId!!, controller.server, controller)
            // The contact's rosters must sync before a grant is made; a false result means the
            // server has no bridge yet, so the request is deferred.
            if (!syncBrowserContactDevices(encryption, conversationId, controller.server, bridge, transport, checkAccess)) {
                deferred += 1
                continue
            }
            checkAccess()
            val grant = encryption.browserContactGrant(conversationId, controller.server, controller, deviceId!!, challenge!!, now())
            // Checks again after building the grant, because the sync and the time it took may
            // have changed the pin or digest or let the request expire.
            if (grant.body.pin.accountId != accountId || grant.body.ownDigest != request.text("ownDigest") || expiresAt <= now()) {
                throw IllegalStateException("contact_request_changed")
            }
            transport("POST", "/v3/link/contact-requests/$deviceId/$challenge", JSONObject().put("grant", grant.json()).toString())
            answered += 1
        } catch (error: TransportException) {
            // An authentication failure stops the whole batch; any other transport error only
            // defers this request.
            if (error.authenticationRequired) throw error
            deferred += 1
        } catch (_: IllegalArgumentException) {
            deferred += 1
        } catch (_: IllegalStateException) {
            deferred += 1
        } catch (_: JSONException) {
            deferred += 1
        }
        checkAccess()
    }
    checkAccess()
    return BrowserContactTransferResult(answered, deferred)
}
