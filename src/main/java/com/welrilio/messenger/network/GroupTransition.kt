/*
 * Checks and hashes group membership transitions, where each group state is a JSON object with a
 * roster, a leader and a generation. validate confirms that one state follows from its predecessor
 * by a single add, remove or leave, and chain applies it step by step across fetched predecessors.
 * The binding functions build the byte strings a transition proof is checked against, and
 * verifyBindings accepts a proof if any candidate verifies.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.objects
import com.welrilio.messenger.media.Photo
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object GroupTransition {
    /**
     * validate requires the transition object to carry exactly these keys, no more and no fewer.
     */
    private val KEYS = setOf("contextId", "operationId", "actor", "action", "targetDeviceId", "revision", "proof")
    /**
     * Pairs of deviceId and joinedPosition, sorted by deviceId so comparisons and hashes do not
     * depend on the order of the members array.
     */
    private fun JSONObject.roster() = getJSONArray("members").objects().map { it.getString("deviceId") to it.getLong("joinedPosition") }.sortedBy { it.first }
    /**
     * A fixed-order array of the state's identifying fields plus its sorted roster, used inside
     * every binding.
     */
    private fun JSONObject.header() = JSONArray(listOf(getString("conversationId"), getString("contextId"), getLong("generation"), getLong("cutoverSequence"), getString("leader"), JSONArray(roster().map { JSONArray(listOf(it.first, it.second)) })))
    /**
     * Rewrites every solidus, whether escaped in the input or not, as \/ when escaped is true and
     * as a bare / otherwise, leaving other escape sequences untouched; for example "a\/b/c"
     * becomes "a/b/c" with escaped false.
     */
    private fun solidusEncoding(json: String, escaped: Boolean): String = buildString {
        var index = 0
        while (index < json.length) {
            val char = json[index++]
            if (char == '\\' && index < json.length) {
                val escape = json[index++]
                if (escape == '/') {
                    if (escaped) append('\\')
                    append('/')
                } else append('\\').append(escape)
            } else if (char == '/') {
                if (escaped) append('\\')
                append('/')
            } else append(char)
        }
    }
    /**
     * Builds text from the old header, each member's offer publicKey in roster order, a purpose
     * tag and details, and returns the tag, a colon and Photo.digest of that text; legacyWeb keeps
     * trailing slashes on the server and leaves solidi unescaped.
     */
    private fun binding(server: String, old: JSONObject, purpose: String, details: JSONArray, legacyWeb: Boolean = false): ByteArray {
        val identities = JSONArray(old.roster().map { (deviceId, _) -> JSONArray(listOf(deviceId, old.getJSONObject("offers").getJSONObject(deviceId).getString("publicKey"))) })
        val display = if (legacyWeb) server else server.trimEnd('/')
        val canonical = solidusEncoding(JSONArray(listOf("shumim-group-transition-v1", display, old.header(), identities, purpose, details)).toString(), !legacyWeb)
        return "shumim-group-transition-v1:${Photo.digest(canonical.toByteArray(Charsets.UTF_8))}".toByteArray(Charsets.UTF_8)
    }
    fun approvalBinding(server: String, old: JSONObject, transition: JSONObject) = binding(server, old, "membership", JSONArray(listOf(transition.getString("operationId"), transition.getString("actor"), transition.getString("action"), transition.getString("targetDeviceId"), transition.getLong("revision"))))
    fun offerBinding(server: String, old: JSONObject, next: JSONObject, who: String, offer: JSONObject) = binding(server, old, "offer", JSONArray(listOf(next.header(), who, offer.getString("publicKey"), Photo.digest(offer.getString("keyPackage").toByteArray(Charsets.UTF_8)))))
    /**
     * Holds the default and the legacyWeb forms, so a proof made over either one is still
     * accepted.
     */
    fun approvalVerificationBindings(server: String, old: JSONObject, transition: JSONObject) = listOf(
        approvalBinding(server, old, transition),
        binding(server, old, "membership", JSONArray(listOf(transition.getString("operationId"), transition.getString("actor"), transition.getString("action"), transition.getString("targetDeviceId"), transition.getLong("revision"))), legacyWeb = true),
    )
    fun offerVerificationBindings(server: String, old: JSONObject, next: JSONObject, who: String, offer: JSONObject) = listOf(
        offerBinding(server, old, next, who, offer),
        binding(server, old, "offer", JSONArray(listOf(next.header(), who, offer.getString("publicKey"), Photo.digest(offer.getString("keyPackage").toByteArray(Charsets.UTF_8)))), legacyWeb = true),
    )
    /**
     * Returns at the first binding verify accepts; if all fail, the last error is rethrown, and an
     * empty list raises IllegalStateException.
     */
    fun verifyBindings(bindings: List<ByteArray>, verify: (ByteArray) -> Unit) {
        var last: Exception? = null
        for (binding in bindings) { try { verify(binding); return } catch (error: Exception) { last = error } }
        throw last ?: IllegalStateException("Group transition proof is missing")
    }
    fun validate(old: JSONObject, next: JSONObject): JSONObject {
        val transition = next.getJSONObject("transition")
        require(transition.keys().asSequence().toSet() == KEYS)
        require(transition.getString("contextId") == old.getString("contextId") && next.getString("contextId") != old.getString("contextId"))
        // The next state must be the very next generation of the same conversation with an
        // unchanged cutoverSequence; addExact throws rather than wrapping.
        require(next.getString("conversationId") == old.getString("conversationId") && next.getLong("generation") == Math.addExact(old.getLong("generation"), 1L) && next.getLong("cutoverSequence") == old.getLong("cutoverSequence"))
        val current = old.roster(); val actor = transition.getString("actor"); val target = transition.getString("targetDeviceId")
        // The round trip through UUID must give back the same string, so only canonical UUID text
        // passes.
        require(actor in current.map { it.first }); UUID.fromString(transition.getString("operationId")).also { require(it.toString() == transition.getString("operationId")) }
        // Revision may not be below any joinedPosition; with members joined at 0 and 3 and
        // revision 5, an added device joins at 6.
        val revision = transition.getLong("revision"); require(revision in 0 until 9007199254740991L && current.all { it.second <= revision })
        val replacement = when (transition.getString("action")) {
            "remove" -> { require(target != actor && current.any { it.first == target }); current.filter { it.first != target } }
            "add" -> { require(target != actor && current.none { it.first == target }); (current + (target to revision + 1)).sortedBy { it.first } }
            "leave" -> { require(target == actor); current.filter { it.first != actor } }
            else -> error("Not an authorized membership delta")
        }
        // The new roster must match exactly, joinedPosition included, and a change that empties
        // the group is rejected.
        require(replacement.isNotEmpty() && next.roster() == replacement)
        // The actor keeps leadership while still a member; otherwise the smallest deviceId leads.
        val leader = if (replacement.any { it.first == actor }) actor else replacement.first().first
        require(next.getString("leader") == leader)
        return transition
    }
    /**
     * Device ids present in both rosters with the same joinedPosition.
     */
    fun retained(old: JSONObject, next: JSONObject) = (old.roster().toSet() intersect next.roster().toSet()).map { it.first }
    /**
     * Walks back from latest through each transition's contextId, validating every step, and
     * returns the states after old, oldest first; with old at generation 5 and latest at 8 it
     * fetches 7 and 6, checks old against 6 and gives 6, 7, 8.
     */
    fun chain(old: JSONObject, latest: JSONObject, fetch: (String) -> JSONObject): List<JSONObject> {
        val distance = latest.getLong("generation") - old.getLong("generation")
        require(distance in 1..<33) { "Group transition chain is unavailable" }
        val newestFirst = mutableListOf(latest); var cursor = latest
        while (cursor.getLong("generation") > old.getLong("generation") + 1) {
            val contextId = cursor.getJSONObject("transition").getString("contextId")
            UUID.fromString(contextId).also { require(contextId == it.toString()) }
            cursor = fetch(contextId).also { require(it.getString("contextId") == contextId) }
            validate(cursor, newestFirst.last()); newestFirst.add(cursor)
        }
        validate(old, cursor); return newestFirst.asReversed()
    }
}
