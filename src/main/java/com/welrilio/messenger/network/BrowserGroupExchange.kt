/*
 * Synchronizes group device trust and answers group access requests through an injected transport
 * that takes a method, a path and an optional body and returns the response text. The sync posts a
 * bridge built by the authority. For each owner in the authority's batch, it then pages through
 * device rosters from that owner's stored checkpoint and feeds each signed page to the authority.
 * Finally it pins the controller's current roster. The request handler checks each pending request
 * against the current roster, asks the authority for a grant and posts it back. checkAccess runs
 * around every network step, so a throw there stops the work midway.
 */
package com.welrilio.messenger.network

import org.json.JSONException
import org.json.JSONObject

/**
 * Returns true once the current roster is pinned, and false only when pinning fails with
 * group_device_trust_missing.
 */
internal fun syncBrowserGroupDevices(
	authority: BrowserGroupAuthority,
	id: String,
	controller: BrowserLinkController,
	transport: (String, String, String?) -> String,
	checkAccess: () -> Unit,
): Boolean {
	checkAccess()
	val bridge = authority.bridge(id, controller.server, controller)
	transport(
		"POST",
		"/v3/link/groups/$id/bridge",
		JSONObject().put("bridge", bridge.json()).toString(),
	)
	authority.batch(id, controller.server).forEach { owner ->
		checkAccess()
		// An owner with no stored checkpoint starts from cursor 0.
		var after = authority.checkpoint(id, controller.server, owner) ?: 0L
		// At most two pages are fetched per owner per sync, and a later sync resumes from the
		// saved checkpoint.
		for (pageIndex in 0 until 2) {
			val page = JSONObject(
				transport(
					"GET",
					"/v3/link/groups/$id/members/$owner/devices?after=$after",
					null,
				),
			)
			checkAccess()
			BrowserDeviceRoster.exact(page, "bridge", "rosters", "hasMore")
			// This rejects the string "true", which getBoolean alone would accept.
			check(page.get("hasMore") is Boolean)
			val more = page.getBoolean("hasMore")
			val rosters = page.getJSONArray("rosters")
			// At most 64 rosters per page, and a page announcing more is never empty.
			check(
				rosters.length() in 0..64 &&
					(!more || rosters.length() > 0),
			) { "invalid_group_roster_page" }
			// A page without a bridge carries no proof, so it is only allowed as an empty final
			// page.
			if (!page.isNull("bridge")) {
				authority.accept(
					id,
					controller.server,
					owner,
					BrowserAccountBridge.Signed.parse(page.getJSONObject("bridge")),
					List(rosters.length()) { index ->
						BrowserDeviceRoster.Signed.parse(
							rosters.getJSONObject(index),
						)
					},
					System.currentTimeMillis(),
				)
				// For example, with after = 10 and more = true, a checkpoint of 15 passes, but a
				// checkpoint still at 10 fails rather than fetching the same page again.
				checkNotNull(authority.checkpoint(id, controller.server, owner))
					.also {
						// A page announcing more must advance the checkpoint.
						check(!more || it > after) { "invalid_group_roster_cursor" }
						after = it
					}
			} else {
				check(rosters.length() == 0 && !more) { "missing_group_proof" }
				break
			}
			if (!more) break
		}
		// This also runs when the loop breaks on a page without a bridge.
		authority.advanced(id, controller.server, owner)
	}
	checkAccess()
	return try {
		authority.pin(id, controller.server, checkNotNull(controller.current()))
		true
	} catch (e: IllegalStateException) {
		// Any other IllegalStateException propagates to the caller.
		if (e.message != "group_device_trust_missing") throw e
		false
	}
}

internal fun answerBrowserGroupRequests(
	authority: BrowserGroupAuthority,
	controller: BrowserLinkController,
	transport: (String, String, String?) -> String,
	checkAccess: () -> Unit,
	now: () -> Long = System::currentTimeMillis,
): BrowserContactTransferResult {
	fun JSONObject.text(name: String): String = BrowserDeviceRoster.string(this, name)

	checkAccess()
	// Requests are answered only when the controller reports nothing pending.
	check(controller.pending() == null)
	val envelope = JSONObject(transport("GET", "/v3/link/group-requests", null))
	checkAccess()
	BrowserDeviceRoster.exact(envelope, "requests")
	val requests = envelope.getJSONArray("requests")
	check(requests.length() <= 64)
	var granted = 0
	var rejected = 0
	repeat(requests.length()) { index ->
		checkAccess()
		// A failing request is counted as rejected and the remaining requests are still answered.
		granted += try {
			val request = requests.getJSONObject(index)
			BrowserDeviceRoster.exact(
				request,
				"server",
				"ownerId",
				"deviceId",
				"deviceKey",
				"ownGeneration",
				"ownDigest",
				"groupId",
				"challenge",
				"createdAt",
				"expiresAt",
			)
			val group = BrowserDeviceRoster.uuid(request.text("groupId"))
			val device = BrowserDeviceRoster.uuid(request.text("deviceId"))
			val challenge = BrowserDeviceRoster.key(request.text("challenge"), 32)
			val created = BrowserDeviceRoster.integer(request.get("createdAt"))
			val expires = BrowserDeviceRoster.integer(request.get("expiresAt"))
			val own = checkNotNull(controller.current())
			val self = own.body
			// For example, created = 1000 allows expires up to 301000, and 301001 is rejected. A
			// device whose expiresAt is null never matches, because expires must already be later
			// than now.
			if (
				request.text("server") != controller.server ||
				request.text("ownerId") != controller.owner ||
				request.text("ownDigest") != self.digest ||
				BrowserDeviceRoster.integer(request.get("ownGeneration")) != self.generation ||
				expires <= created ||
				expires - created > 300000L ||
				created > now() + 60000 ||
				expires <= now() ||
				self.devices.none {
					it.id == device &&
						it.kind == "browser" &&
						it.key == request.text("deviceKey") &&
						(it.expiresAt ?: 0L) >= expires
				}
			) throw IllegalStateException("Check failed.")
			val grant = authority.grant(
				group,
				controller.server,
				controller,
				device,
				challenge,
				now(),
			)
			// The request must still be unexpired and the grant must match the requested digest.
			if (
				expires <= now() ||
				grant.body.ownDigest != request.text("ownDigest")
			) throw IllegalStateException("Check failed.")
			checkAccess()
			transport(
				"POST",
				"/v3/link/group-requests/$device/$challenge",
				JSONObject().put("grant", grant.json()).toString(),
			)
			1
		} catch (e: TransportException) {
			if (e.authenticationRequired) throw e
			null
		} catch (_: IllegalStateException) {
			null
		} catch (_: IllegalArgumentException) {
			null
		} catch (_: JSONException) {
			null
		} ?: 0.also { rejected += 1 }
		checkAccess()
	}
	return BrowserContactTransferResult(granted, rejected)
}
