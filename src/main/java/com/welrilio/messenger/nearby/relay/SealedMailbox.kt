/*
 * Validates and exchanges JSON messages with a sealed relay mailbox through a pluggable Wire. Each
 * public operation builds a JSON body and sends it through call, which enforces per-operation size
 * limits and runs the caller's current callback before sending and after receiving. The reply must
 * then have exactly the expected keys before it is decoded. Inbox pages use a cursor: the caller
 * passes the last seen permit id as after, and reuses the returned next value to get the following
 * page.
 */
package com.welrilio.messenger.nearby.relay

import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SealedMailbox(private val wire: Wire) {
    fun transfer(upload: SealedInternetUpload, current: () -> Unit): UploadResult {
        val v = call(Operation.TRANSFER, upload.encode(), current)
        // The reply's state picks the result, and each branch also rejects any key beyond the ones
        // it reads.
        return when (v["state"]) {
            "stored" -> { v.exact("state"); UploadResult.Stored }
            "cancelled" -> { v.exact("state"); UploadResult.Cancelled }
            "receipt" -> { v.exact("state", "receipt"); UploadResult.Receipt(SealedRelayReceipt.decode(v.bytes("receipt", SealedRelayReceipt.MAX_BYTES))) }
            else -> error("Unknown sealed upload response")
        }
    }

    fun inbox(after: String = "", current: () -> Unit): Page {
        // An empty cursor asks for the first page; any other cursor must be a permit id in the HEX
        // format.
        require(after.isEmpty() || SealedRelayPermit.HEX.matches(after))
        val query = JSONObject().put("after", after).toString()
        val v = call(Operation.INBOX, query, current)
        v.exact("items", "next")
        val values = v["items"] as? JSONArray ?: error("Invalid sealed inbox")
        // A page carries at most eight items.
        require(values.length() <= 8)
        // Permits must arrive in strictly increasing order after the cursor.
        var last = after
        val items = (0 until values.length()).map { index ->
            val o = values[index] as? JSONObject ?: error("Invalid sealed inbox item")
            o.exact("permit", "chat", "context", "revision", "parcel")
            val id = o.string("permit", 64)
            // Ids are compared as strings, so the order is lexicographic; an id that repeats or
            // falls below the previous one fails.
            require(SealedRelayPermit.HEX.matches(id) && id > last)
            val chat = o.string("chat", 36).uuid()
            val context = o.string("context", 36).uuid()
            val revision = o["revision"]
            // The number's text must be plain digits with no leading zeros, so 7 passes while 07
            // or a double such as 1.0 fails.
            require(revision is Number && Regex("0|[1-9][0-9]{0,15}").matches(revision.toString()))
            val parsedRevision = revision.toString().toLong()
            // Largest integer a JSON number can carry exactly (2^53 - 1).
            require(parsedRevision <= 9_007_199_254_740_991L)
            val parcel = SealedRelayParcel.decode(o.bytes("parcel", 26735))
            // The permit sealed inside the parcel must carry the same id as the listing, which
            // ties the chat, context and revision fields to that parcel.
            require(SealedRelayPermit.decode(parcel.permit).permit.id == id)
            last = id
            Item(id, SealedCredentialVault.Route(chat, context, parsedRevision), parcel)
        }
        // A JSON null next ends paging; otherwise the cursor must move past after and must not
        // fall behind the last returned item.
        val next = if (v["next"] == JSONObject.NULL) null else v.string("next", 64).also {
            require(SealedRelayPermit.HEX.matches(it) && it > after && it >= last)
        }
        return Page(items, next)
    }

    fun receipt(item: Item, proof: SealedRelayReceipt, current: () -> Unit) {
        // Rejects a proof made for a different parcel, or an item whose permit does not match its
        // parcel, before anything is sent.
        require(item.permit == SealedRelayPermit.decode(item.parcel.permit).permit.id && proof.parcelId == item.parcel.id())
        val value = JSONObject()
            .put("permit", item.permit)
            .put("receipt", proof.encode().b64())
        val result = call(Operation.RECEIPT, value.toString(), current)
        result.exact("state")
        require(result["state"] == "stored")
    }

    fun cancel(proof: SealedControl.Cancel, current: () -> Unit) {
        val result = call(Operation.CANCEL, JSONObject().put("cancel", proof.encode().b64()).toString(), current)
        result.exact("state")
        require(result["state"] == "cancelled")
    }

    /**
     * Byte caps on the UTF-8 request body and on the raw response for each endpoint; call enforces
     * them.
     */
    enum class Operation(val path: String, val requestBytes: Int, val responseBytes: Int) {
        TRANSFER("transfer", 44_000, 37_200),
        INBOX("inbox", 100, 300_000),
        RECEIPT("receipt", 37_200, 100),
        CANCEL("cancel", 2_000, 100),
    }

    sealed interface UploadResult {
        data object Stored : UploadResult
        data object Cancelled : UploadResult
        class Receipt(val proof: SealedRelayReceipt) : UploadResult
    }

    data class Page(val items: List<Item>, val next: String?)
    data class Item(val permit: String, val route: SealedCredentialVault.Route, val parcel: SealedRelayParcel)

    interface Wire {
        fun post(operation: Operation, body: String, current: () -> Unit): String
    }

    class Failure(
        val status: Int?,
        val retryable: Boolean,
        val authenticationRequired: Boolean = false,
        val code: String? = null,
        cause: Throwable? = null,
    ) : Exception("Sealed mailbox request failed", cause)

    /**
     * An oversized body fails before the wire is touched; a reply shorter than two bytes, which
     * cannot hold a JSON object, or longer than the cap is rejected before parsing.
     */
    private fun call(operation: Operation, body: String, current: () -> Unit): JSONObject {
        require(body.toByteArray(Charsets.UTF_8).size <= operation.requestBytes)
        current()
        val raw = wire.post(operation, body, current)
        current()
        require(raw.toByteArray(Charsets.UTF_8).size in 2..operation.responseBytes)
        return JSONObject(raw)
    }

    companion object {
        /**
         * Requires the object's key set to equal the named set, so a missing key and an extra key
         * both fail.
         */
        private fun JSONObject.exact(vararg names: String) = require(keys().asSequence().toSet() == names.toSet())
        /**
         * Non-string values fail, and a string must be 1 to max characters long.
         */
        private fun JSONObject.string(name: String, max: Int): String = (this[name] as? String ?: error("Invalid sealed response field")).also { require(it.length in 1..max) }
        /**
         * Caps the Base64 text at the encoded length of max bytes; for 26735 bytes that is 26737/3
         * = 8912 groups, times 4, giving 35648 characters.
         */
        private fun JSONObject.bytes(name: String, max: Int): ByteArray = StrangerRelayPermit.base64(string(name, (max + 2) / 3 * 4), max)
        private fun ByteArray.b64(): String = Base64.getEncoder().encodeToString(this)
        /**
         * A round trip through UUID accepts only the canonical lowercase form, so uppercase input
         * fails.
         */
        private fun String.uuid(): String = UUID.fromString(this).also { require(it.toString() == this) }.toString()
    }
}
