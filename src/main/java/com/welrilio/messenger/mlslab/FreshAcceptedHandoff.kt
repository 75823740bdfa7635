/*
 * Finalizes a stored outgoing message when a server acceptance permit arrives, after proving the
 * row still matches the old wire frame that the permit carries. apply decodes that frame and
 * passes it to linked or legacy, chosen by the source kind, for field-by-field comparison. It then
 * re-reads the row, the queued writer intents and the social_metadata markers. Only after every
 * check and the permit's recheck does it write, recording the receipt last, and it zeroes the
 * frame bytes on every exit.
 */
package com.welrilio.messenger.mlslab

import android.content.ContentValues

import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.ReadReceipt
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.network.BrowserDeviceContext
import com.welrilio.messenger.network.StructuredContent

import java.nio.ByteBuffer

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

internal object FreshAcceptedHandoff {
  /**
   * Needs an open write transaction for the account stored as "identity". Every check that can
   * throw runs before the first write.
   */
  fun apply(
    database: MessageDatabase,
    ordinary: FreshOrdinaryStore,
    permit: FreshCutoverStore.AcceptedHandoff,
  ): FreshOrdinaryStore.AcceptedReceipt {
    val writable = database.writableDatabase
    val proposal = permit.proposal
    check(writable.inTransaction() && database.socialValue("identity") == proposal.account) { "fresh_ordinary_writer_required" }
    // A receipt already recorded for this permit is returned without rechecking or writing
    // anything.
    ordinary.completedAccepted(permit)?.let { return it }
    val frame = permit.frame()
    try {
      val old = decode(permit.evidence.id, frame)
      val m = database.storedMessage(permit.evidence.id, proposal.conversation)
        ?: error("fresh_accepted_projection_missing")
      // A null sender device passes; otherwise it must equal the proposal's device.
      check(!m.localProtectionFailed && !m.unverifiedLegacy && m.isOwn &&
        (m.senderDeviceId == null || m.senderDeviceId == proposal.device)) { "fresh_accepted_projection_changed" }
      check(!m.body.startsWith("shumim-personal-note-v1:")) { "fresh_accepted_private_control_pending" }
      val linked = permit.evidence.source.kind == "linked"
      if (linked) linked(database, permit, old, m) else legacy(permit, old, m)
      // Reads columns that Message does not carry. The value returned is body_protection, which
      // must be non-null.
      val stored = writable.rawQuery(
        "SELECT body_protection,device_context,is_control,status FROM messages WHERE client_id=? AND conversation_id=?",
        arrayOf(m.clientId, proposal.conversation),
      ).use {
        check(it.moveToFirst() && !it.isNull(0)) { "fresh_accepted_projection_changed" }
        // Linked rows must store exactly the source context, and legacy rows must store none.
        val context = if (linked) it.getString(1) == permit.evidence.source.context else it.isNull(1)
        check(context) { "fresh_accepted_projection_changed" }
        // is_control must be 1 exactly when ReadReceipt.from recognizes the message, and 0
        // otherwise.
        check(it.getInt(2) == if (ReadReceipt.from(m) != null) 1 else 0) { "fresh_accepted_control_changed" }
        check(it.getString(3) in setOf("PENDING", "FAILED", "SENT", "DELIVERED", "READ")) { "fresh_accepted_projection_changed" }
        it.getString(0)
      }
      // For legacy sources the locator is the hash of the stored body_protection, so any later
      // change to it fails here.
      if (!linked) check(FreshCutoverStore.hash(stored.toByteArray()) == permit.evidence.source.locator) {
        "fresh_accepted_projection_changed"
      }
      val cursor = FreshOrdinaryWriter.acceptedSnapshot(writable, proposal.account, proposal)
      check(cursor.phase == "PREPARING") { "fresh_ordinary_terminal" }
      // Queued intents for this message may only hide this exact current frame and protected body;
      // any other intent conflicts with acceptance.
      val hidden = fullFrame(proposal.account, m)
      cursor.intents.filter { it.target == m.clientId }.forEach {
        check(it.kind == "hide" && it.frame == hidden && it.scope == stored) { "fresh_accepted_action_conflict" }
      }
      val replacement = database.socialValue("fresh-outgoing:" + m.clientId)
      check(replacement == null || replacement == proposal.conversation) { "fresh_accepted_projection_changed" }
      val deviceAck = if (linked) database.socialValue("device-accepted:" + m.clientId) else null
      check(deviceAck == null || deviceAck == permit.evidence.source.context) { "fresh_accepted_projection_changed" }
      permit.recheck()
      // Only PENDING or FAILED rows move to SENT, so DELIVERED and READ rows keep their status.
      // Zero rows updated is accepted here.
      writable.update("messages", ContentValues().apply { put("status", "SENT") }, "client_id=? AND conversation_id=? AND status IN ('PENDING','FAILED')", arrayOf(m.clientId, proposal.conversation))
      // Legacy rows take the accepted sequence, while linked rows were required to have none.
      // Exactly one row must then match the update.
      val wireVerified = ContentValues().apply {
        put("wire_verified", 1)
        if (!linked) put("server_sequence", permit.acceptedSequence)
      }
      check(writable.update("messages", wireVerified, "client_id=? AND conversation_id=?", arrayOf(m.clientId, proposal.conversation)) == 1) {
        "fresh_accepted_projection_changed"
      }
      // Written only when absent, because an existing value was already checked to equal the
      // context.
      if (linked && deviceAck == null) writable.insertOrThrow("social_metadata", null, ContentValues().apply {
        put("key", "device-accepted:" + m.clientId)
        put("value", permit.evidence.source.context)
      })
      if (replacement != null) check(writable.delete("social_metadata", "key=? AND value=?", arrayOf("fresh-outgoing:" + m.clientId, proposal.conversation)) == 1) {
        "fresh_accepted_projection_changed"
      }
      // The receipt is recorded last, so a throw above leaves nothing for the early return to
      // find.
      return ordinary.recordAccepted(permit)
    } finally {
      frame.fill(0)
    }
  }

  /**
   * Nine values in fixed order, with absent references as JSON null and sendRevision as a string.
   * Intents are matched against it by exact string equality.
   */
  private fun fullFrame(owner: String, m: Message): String =
    JSONArray().put(owner).put(m.conversationId).put(m.clientId).put(m.body)
      .put(m.replyToClientMessageId ?: JSONObject.NULL)
      .put(m.editOf ?: JSONObject.NULL)
      .put(m.deleteOf ?: JSONObject.NULL)
      .put(m.createdAtMillis)
      .put(m.sendRevision?.toString() ?: JSONObject.NULL)
      .toString()

  // Layout: version (int), id length (ushort), id bytes, body length (int), UTF-8 JSON body.
  private fun decode(id: String, raw: ByteArray): JSONObject {
    // 11 is the smallest possible frame: a 4-byte version, a 2-byte id length, one id byte and a
    // 4-byte body length.
    if (raw.size !in 11 until 16523) error("fresh_old_frame_invalid")
    val input = ByteBuffer.wrap(raw)
    if (input.int != 1) error("fresh_old_frame_invalid")
    // Read unsigned, so 0xffff becomes 65535 and fails the range check instead of going negative.
    val idLength = input.short.toInt() and 0xffff
    if (idLength !in 1..128 || input.remaining() < idLength + 4) error("fresh_old_frame_invalid")
    val encodedId = ByteArray(idLength).also(input::get)
    // The declared body length must equal the bytes left exactly. For example, a 20-byte frame
    // with a 3-byte id leaves 11 bytes after the id, so the length field must read 7.
    if (!encodedId.contentEquals(id.toByteArray()) || input.int != input.remaining()) error("fresh_old_frame_invalid")
    val encodedText = ByteArray(input.remaining()).also(input::get)
    return try {
      val text = String(encodedText, Charsets.UTF_8)
      // Malformed UTF-8 does not survive the round trip.
      if (!text.toByteArray(Charsets.UTF_8).contentEquals(encodedText)) error("fresh_old_frame_invalid")
      JSONObject(text)
    } finally {
      // Only these local copies are wiped; the returned JSONObject still holds the text.
      encodedId.fill(0)
      encodedText.fill(0)
    }
  }

  /**
   * Absent and JSON null both give null. A present non-string value fails instead of being
   * coerced.
   */
  private fun optional(v: JSONObject, key: String): String? {
    if (!v.has(key) || v.isNull(key)) return null
    return v.get(key) as? String ?: error("fresh_accepted_projection_changed")
  }

  private fun linked(db: MessageDatabase, permit: FreshCutoverStore.AcceptedHandoff, f: JSONObject, m: Message) {
    val proposal = permit.proposal
    val source = permit.evidence.source
    val descriptor = db.socialValue("device-context:" + source.context)
      ?: error("fresh_accepted_context_missing")
    val context = BrowserDeviceContext(JSONObject(descriptor).getJSONObject("descriptor"))
    // Version 3 descriptors store the contact revision negated, so contactRevision 5 expects
    // sendRevision -5. The row must not have a server sequence yet.
    check(
      context.digest == source.binding &&
        context.contextId == source.context &&
        context.conversationId == proposal.conversation &&
        context.server == permit.origin() &&
        m.sendRevision == (if (context.version == 3) -context.contactRevision else context.contactRevision) &&
        m.serverSequence == null,
    ) { "fresh_accepted_projection_changed" }
    check(
      f.getString("id") == m.clientId &&
        f.getString("senderAccount") == proposal.account &&
        f.getString("senderDevice") == proposal.device &&
        f.getString("binding") == source.binding &&
        f.getString("body") == m.body,
    ) { "fresh_accepted_projection_changed" }
    // Version 1 has no meta, so the row can carry no reply, edit or delete. Version 2 must carry
    // validated meta that matches those references and createdAt.
    when (f.getInt("version")) {
      1 -> {
        check(
          !f.has("meta") && m.replyToClientMessageId == null &&
            m.editOf == null && m.deleteOf == null,
        ) { "fresh_accepted_projection_changed" }
      }
      2 -> {
        val meta = f.getJSONObject("meta").also(DeviceChatContent::validateMetadata)
        check(
          meta.getLong("createdAt") == m.createdAtMillis &&
            optional(meta, "replyTo") == m.replyToClientMessageId &&
            optional(meta, "editOf") == m.editOf && optional(meta, "deleteOf") == m.deleteOf,
        ) { "fresh_accepted_projection_changed" }
      }
      else -> error("fresh_old_frame_invalid")
    }
  }

  private fun legacy(permit: FreshCutoverStore.AcceptedHandoff, f: JSONObject, m: Message) {
    val proposal = permit.proposal
    val source = permit.evidence.source
    val direct = source.kind == "legacy-direct"
    // Direct frames carry contactRevision, which is stored as is. Other frames carry generation,
    // which is stored negated, so generation 7 expects sendRevision -7.
    check(
      f.getString("id") == m.clientId &&
        f.getString("sender") == proposal.account &&
        f.getString("conversationId") == proposal.conversation &&
        f.getString("contextId") == source.context &&
        f.getString("server") == permit.origin() &&
        m.sendRevision == if (direct) f.getLong("contactRevision") else -f.getLong("generation"),
    ) { "fresh_accepted_projection_changed" }
    // An existing sequence must equal the accepted one, which apply then writes.
    check(m.serverSequence == null || m.serverSequence == permit.acceptedSequence) {
      "fresh_accepted_projection_changed"
    }
    // The row's body is re-rendered with StructuredContent.write, and each content key must be
    // present in both or neither and be equal. onEach returns the key set itself.
    val body = StructuredContent.write(JSONObject(), m.body).let { expected ->
      setOf("body", "contentVersion", "content").onEach { key ->
        check(expected.has(key) == f.has(key) && (!expected.has(key) || expected.get(key) == f.get(key))) {
          "fresh_accepted_projection_changed"
        }
      }
    }
    check(
      optional(f, "reply") == m.replyToClientMessageId &&
        optional(f, "edit") == m.editOf && optional(f, "delete") == m.deleteOf,
    ) { "fresh_accepted_projection_changed" }
    // Direct frames may also hold version, contactRevision and recipient, and other frames type
    // and generation. Any other key makes the frame invalid.
    val allowed = (if (direct) {
      setOf("version", "server", "conversationId", "contextId", "contactRevision", "id", "sender", "recipient")
    } else {
      setOf("type", "server", "conversationId", "contextId", "generation", "id", "sender")
    }) + body + setOf("reply", "edit", "delete")
    f.keys().forEach { if (it !in allowed) error("fresh_old_frame_invalid") }
  }
}
