package com.welrilio.messenger.mlslab

import com.welrilio.messenger.network.StructuredContent
import org.json.JSONObject

/** Chat content a linked device can show, and the metadata sent along with it. */
object DeviceChatContent {
    /** Plain text, or a structured body with a text fallback, of at most 4000 characters. */
    @JvmStatic
    fun validate(body: String) {
        require(body.isNotBlank() && body.length <= 4000) { "invalid_device_content" }
        StructuredContent.write(JSONObject(), body)
    }

    /** Absent links are left out; createdAt is the message's own creation time. */
    @JvmStatic
    fun metadata(createdAt: Long, replyTo: String?, editOf: String?, deleteOf: String?): JSONObject {
        require(createdAt > 0) { "invalid_device_metadata" }
        return JSONObject().put("createdAt", createdAt).also { meta ->
            replyTo?.let { meta.put("replyTo", it) }
            editOf?.let { meta.put("editOf", it) }
            deleteOf?.let { meta.put("deleteOf", it) }
        }
    }

    /** Metadata as metadata() writes it: a positive createdAt and, where present, text links. */
    @JvmStatic
    fun validateMetadata(meta: JSONObject) {
        val links = listOf("replyTo", "editOf", "deleteOf")
        require((meta.opt("createdAt") as? Number)?.toLong()?.let { it > 0 } == true &&
            meta.keys().asSequence().all { it == "createdAt" || it in links } &&
            links.all { !meta.has(it) || meta.isNull(it) || meta.get(it) is String }) { "invalid_device_metadata" }
    }
}
