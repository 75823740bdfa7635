/*
 * Checks and records the negative handoff of an own message that the local database still holds as
 * unsent, and projects its later acceptance. Every public entry point first calls current, which
 * needs an open transaction and the account's identity. It decodes the permit's evidence frame and
 * checks it, field by field, against the stored message row, its metadata markers and the ordinary
 * writer's snapshot. The store calls run only after that check passes. They record the negative
 * result, check a stored claim, or mark the message sent and wire-verified before applying
 * receipts. The evidence frame is zero-filled after every check, whether it passed or failed.
 */
package com.welrilio.messenger.mlslab

import android.content.ContentValues
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.ReadReceipt
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.network.BrowserDeviceContext
import com.welrilio.messenger.network.StructuredContent
import java.nio.ByteBuffer
import org.json.JSONObject

/** Validates and records the negative handoff of a locally stored own message that was not accepted. */
object FreshNegativeHandoff {
  /**
   * A negative result that was already recorded is returned unchanged. Only when completedNegative
   * returns null is the lambda invoked: it checks the current content, rechecks the permit, and
   * records the body, metadata, writer snapshot, scope and full local frame.
   */
  fun apply(
    database: MessageDatabase,
    ordinary: FreshOrdinaryStore,
    permit: FreshCutoverStore.NotAcceptedHandoff,
  ) = ordinary.completedNegative(permit) ?: { current(database, permit).let { c ->
    permit.recheck()
    ordinary.recordNegative(permit, c.message.body, c.meta, c.writer, c.scope, fullFrame(permit.proposal.account, c.message))
  } }()

  fun claim(
    database: MessageDatabase,
    ordinary: FreshOrdinaryStore,
    permit: FreshCutoverStore.NotAcceptedHandoff,
  ) = ordinary.negativeClaim(permit).also {
    // Once the permit holds a target claim, the returned claim goes back unchecked. Otherwise its
    // retained frame and scope must still equal the current message's, and requireFirst runs only
    // after they match.
    if (!permit.hasTargetClaim()) {
      current(database, permit).let { c ->
        if (it.retainedLocalFrame() != fullFrame(permit.proposal.account, c.message) ||
          it.retainedScope() != c.scope
        ) throw IllegalStateException("fresh_negative_action_conflict")
      }
      it.requireFirst()
    }
  }

  fun requireAppend(
    database: MessageDatabase,
    ordinary: FreshOrdinaryStore,
    permit: FreshCutoverStore.NotAcceptedHandoff,
  ) {
    // Runs the same frame and scope match as claim, but always, even when a target claim exists,
    // and returns nothing.
    val claim = ordinary.negativeClaim(permit)
    current(database, permit).let { c ->
      if (claim.retainedLocalFrame() != fullFrame(permit.proposal.account, c.message) ||
        claim.retainedScope() != c.scope
      ) throw IllegalStateException("fresh_negative_action_conflict")
    }
    claim.requireFirst()
  }

  fun applyTargetProjection(
    database: MessageDatabase,
    ordinary: FreshOrdinaryStore,
    target: FreshCutoverStore.TargetClaim,
  ): FreshOrdinaryStore.TargetProjectionReceipt {
    // When a projection is already recorded, receipts are still applied before returning it, so a
    // repeated call never skips them.
    ordinary.completedTargetProjection(target)?.let {
      applyTargetReceipts(database, ordinary, target)
      return it
    }
    // Historical mode accepts statuses up to READ and skips the visibility check, because this
    // method itself moves the row to SENT.
    val c = current(database, target.negative, historical = true)
    if (target.localFrame() != fullFrame(target.negative.proposal.account, c.message) ||
      target.localScope() != c.scope
    ) throw IllegalStateException("fresh_target_projection_changed")
    val projection = target.projection()
    target.requireProjection(projection)
    val writable = database.writableDatabase
    val proposal = target.negative.proposal
    val client = c.message.clientId
    // Only PENDING or FAILED rows move to SENT; a row already DELIVERED or READ keeps its status,
    // and the row count here is not checked.
    writable.update("messages", ContentValues().apply {
      put("status", "SENT")
    }, "client_id=? AND conversation_id=? AND status IN ('PENDING','FAILED')",
      arrayOf(client, proposal.conversation))
    // Exactly one row must be marked wire-verified; zero or several matches abort the projection.
    if (writable.update("messages", ContentValues().apply {
        put("wire_verified", 1)
      }, "client_id=? AND conversation_id=?", arrayOf(client, proposal.conversation)) != 1) {
      throw IllegalStateException("fresh_target_projection_changed")
    }
    // The outgoing marker is deleted only if present, and then exactly one row with this key and
    // conversation must go; current already rejected a marker naming another conversation.
    if (socialValue(database, "fresh-outgoing:$client") != null &&
      writable.delete("social_metadata", "key=? AND value=?",
        arrayOf("fresh-outgoing:$client", proposal.conversation)) != 1) {
      throw IllegalStateException("fresh_target_projection_changed")
    }
    return ordinary.recordTargetProjection(target, projection).also {
      applyTargetReceipts(database, ordinary, target)
    }
  }

  private fun applyTargetReceipts(
    database: MessageDatabase,
    ordinary: FreshOrdinaryStore,
    target: FreshCutoverStore.TargetClaim,
  ) {
    val readers = target.receiptReaders()
    // With no receipt readers there is nothing to project.
    if (readers.isEmpty()) return
    val proposal = target.negative.proposal
    val message = target.negative.evidence.id
    // One placeholder per reader: with three readers the clause becomes "?,?,?", and the arguments
    // are conversation, message id, then the readers in order.
    val placeholders = readers.joinToString(",") { "?" }
    val live = database.readableDatabase.rawQuery(
      "SELECT 1 FROM device_message_receipts WHERE conversation_id=? AND message_id=? " +
        "AND reader_id IN ($placeholders) AND stage IN (1,2) LIMIT 1",
      (listOf(proposal.conversation, message) + readers).toTypedArray()
    ).use { it.moveToFirst() }
    // The receipt projection runs only if at least one receipt from these readers is at stage 1 or
    // 2.
    if (live) EpochTargetReceiptProjection.apply(database, target.acceptedHistory(ordinary), readers)
  }

  private data class Content(
    val message: Message,
    val scope: String,
    val writer: FreshOrdinaryWriter.Snapshot,
    val meta: JSONObject?,
  )

  private fun current(
    database: MessageDatabase,
    permit: FreshCutoverStore.NotAcceptedHandoff,
    historical: Boolean = false,
  ): Content {
    val writable = database.writableDatabase
    val proposal = permit.proposal
    /**
     * Callers must already hold a transaction on the writable database, and the stored identity
     * must equal the proposal's account.
     */
    if (!writable.inTransaction() || socialValue(database, "identity") != proposal.account) {
      throw IllegalStateException("fresh_ordinary_writer_required")
    }
    val frame = permit.frame()
    try {
      val evidence = decode(permit.evidence.id, frame)
      val message = database.storedMessage(permit.evidence.id, proposal.conversation)
        ?: throw IllegalStateException("fresh_negative_projection_missing")
      // A null sender device is accepted; a non-null one must equal the proposal's device, since
      // && binds tighter than ||.
      if (message.localProtectionFailed || message.unverifiedLegacy || !message.isOwn ||
        message.senderDeviceId != null && message.senderDeviceId != proposal.device
      ) throw IllegalStateException("fresh_negative_projection_changed")
      // A body carrying this prefix is refused as pending, not treated as a changed projection.
      if (message.body.startsWith("shumim-personal-note-v1:")) {
        throw IllegalStateException("fresh_negative_private_control_pending")
      }
      // Protected attachments pass only when DevicePhotoBody can read their content.
      if (ProtectedAttachment.parse(message.body) != null &&
        DevicePhotoBody.content(message.body) == null) {
        throw IllegalStateException("fresh_negative_media_pending")
      }
      // Only the kind "linked" takes the linked path; every other kind is checked as legacy
      // evidence.
      val linked = permit.evidence.source.kind == "linked"
      if (linked) linked(database, permit, evidence, message) else legacy(permit, evidence, message)
      // The non-null body_protection value becomes the scope that later frame and intent checks
      // compare against.
      val scope = writable.rawQuery(
        "SELECT body_protection,device_context,is_control,status,locally_visible " +
          "FROM messages WHERE client_id=? AND conversation_id=?",
        arrayOf(message.clientId, proposal.conversation)
      ).use { row ->
        if (!row.moveToFirst() || row.isNull(0)) {
          throw IllegalStateException("fresh_negative_projection_changed")
        }
        // Linked rows must carry the source's device context, and legacy rows must carry none.
        if (if (linked) row.getString(1) != permit.evidence.source.context else !row.isNull(1)) {
          throw IllegalStateException("fresh_negative_projection_changed")
        }
        // is_control must be 1 exactly when the message parses as a read receipt, and 0 otherwise.
        if (row.getInt(2) != if (ReadReceipt.from(message) != null) 1 else 0) {
          throw IllegalStateException("fresh_negative_control_changed")
        }
        val statuses = if (historical) setOf("PENDING", "FAILED", "SENT", "DELIVERED", "READ") else {
          setOf("PENDING", "FAILED")
        }
        if (row.getString(3) !in statuses) {
          throw IllegalStateException("fresh_negative_projection_changed")
        }
        if (!historical && row.getInt(4) != 1) {
          throw IllegalStateException("fresh_negative_hidden_pending")
        }
        row.getString(0)
      }
      // For legacy evidence the UTF-8 hash of the scope must equal the source locator.
      if (!linked && FreshCutoverStore.hash(scope.toByteArray(Charsets.UTF_8)) !=
        permit.evidence.source.locator) {
        throw IllegalStateException("fresh_negative_projection_changed")
      }
      val snapshot = FreshOrdinaryWriter.acceptedSnapshot(writable, proposal.account, proposal)
      // Any writer phase other than PREPARING is treated as terminal.
      if (snapshot.phase != "PREPARING") {
        throw IllegalStateException("fresh_ordinary_terminal")
      }
      val row = fullFrame(proposal.account, message)
      // Having no intent for this message is fine; any existing one must be a hide with the same
      // frame and scope.
      snapshot.intents.filter { it.target == message.clientId }.forEach { item ->
        if (item.kind != "hide" || item.frame != row ||
          item.scope != scope
        ) {
          throw IllegalStateException("fresh_negative_action_conflict")
        }
      }
      socialValue(database, "fresh-outgoing:${message.clientId}")
        ?.takeIf { it != proposal.conversation }
        ?.let { throw IllegalStateException("fresh_negative_projection_changed") }
      // A device-accepted marker for this message means it can no longer be handed off negatively.
      if (socialValue(database, "device-accepted:${message.clientId}") != null) {
        throw IllegalStateException("fresh_negative_projection_changed")
      }
      // Version 2 linked evidence supplies its own metadata; all other cases rebuild it from the
      // message's own fields.
      val meta = if (linked && evidence.getInt("version") == 2) {
        evidence.getJSONObject("meta")
      } else DeviceChatContent.metadata(
        message.createdAtMillis,
        message.replyToClientMessageId,
        message.editOf,
        message.deleteOf,
      )
      permit.validateContent(message.body, meta)
      return Content(message, scope, snapshot, meta)
    } finally {
      // The array returned by frame() is zero-filled on success and on failure.
      frame.fill(0)
    }
  }

  private fun fullFrame(owner: String, message: Message) =
    EpochTargetReceiptProjection.localFrame(owner, message)

  // Frame layout: int prefix, unsigned short id length, id bytes, int body length, UTF-8 JSON body.
  private fun decode(id: String, raw: ByteArray): JSONObject {
    // The lower bound of 11 is the smallest possible frame: a 4-byte prefix, a 2-byte length, one
    // id byte and a 4-byte body length.
    if (raw.size !in 11 until 16523) {
      throw IllegalStateException("fresh_old_frame_invalid")
    }
    val buffer = ByteBuffer.wrap(raw)
    if (buffer.int != FRAME_PREFIX) throw IllegalStateException("fresh_old_frame_invalid")
    // Masking reads the length as unsigned, so bytes FF FF give 65535 rather than -1, and the
    // range check then rejects it.
    val size = buffer.short.toInt() and 0xffff
    if (size !in 1..128 || buffer.remaining() < size + 4) {
      throw IllegalStateException("fresh_old_frame_invalid")
    }
    val wireId = ByteArray(size).also(buffer::get)
    // The body length is read only if the id matches. It must equal the bytes left exactly: id
    // "m1" with a 5-byte body gives a 17-byte frame, and any trailing byte fails.
    wireId.contentEquals(id.toByteArray(Charsets.UTF_8)) &&
      buffer.int == buffer.remaining() || throw IllegalStateException("fresh_old_frame_invalid")
    val body = ByteArray(buffer.remaining()).also(buffer::get)
    try {
      val text = String(body, Charsets.UTF_8)
      // Decoding replaces malformed UTF-8, so a round trip that changes the bytes exposes invalid
      // input.
      if (!text.toByteArray(Charsets.UTF_8).contentEquals(body)) {
        throw IllegalStateException("fresh_old_frame_invalid")
      }
      return JSONObject(text)
    } finally {
      // Both copies are wiped even when JSON parsing throws.
      wireId.fill(0)
      body.fill(0)
    }
  }

  /**
   * Absent and JSON-null fields both read as null; a present value that is not a string is
   * rejected.
   */
  private fun JSONObject.optional(name: String) = when {
    !has(name) || isNull(name) -> null
    else -> get(name) as? String
      ?: throw IllegalStateException("fresh_negative_projection_changed")
  }

  private fun linked(
    database: MessageDatabase,
    permit: FreshCutoverStore.NotAcceptedHandoff,
    evidence: JSONObject,
    message: Message,
  ) {
    val proposal = permit.proposal
    val source = permit.evidence.source
    val record = socialValue(database, "device-context:${source.context}")
      ?: throw IllegalStateException("fresh_negative_context_missing")
    // The descriptor comes from the stored device-context record for the evidence's context id.
    val descriptor = BrowserDeviceContext(JSONObject(record).getJSONObject("descriptor"))
    // For version 3 descriptors the expected send revision is the negated contact revision:
    // revision 7 must be stored as -7. A message that already has a server sequence fails.
    if (descriptor.digest != source.binding || descriptor.contextId != source.context ||
      descriptor.conversationId != proposal.conversation || descriptor.server != permit.origin() ||
      message.sendRevision != descriptor.contactRevision
        .let { if (descriptor.version == 3) -it else it } || message.serverSequence != null
    ) throw IllegalStateException("fresh_negative_projection_changed")
    val exact = evidence.getString("id") == message.clientId &&
      evidence.getString("senderAccount") == proposal.account &&
      evidence.getString("senderDevice") == proposal.device &&
      evidence.getString("binding") == source.binding &&
      evidence.getString("body") == message.body
    if (!exact) throw IllegalStateException("fresh_negative_projection_changed")
    // Version 1 forbids metadata and any reply, edit or delete link. Version 2 metadata must
    // validate and match all four fields, and other versions count as invalid frames.
    when (evidence.getInt("version")) {
      1 -> if (evidence.has("meta") || message.replyToClientMessageId != null ||
        message.editOf != null || message.deleteOf != null
      ) throw IllegalStateException("fresh_negative_projection_changed")
      2 -> evidence.getJSONObject("meta").let { meta ->
        DeviceChatContent.validateMetadata(meta)
        if (meta.getLong("createdAt") != message.createdAtMillis ||
          meta.optional("replyTo") != message.replyToClientMessageId ||
          meta.optional("editOf") != message.editOf ||
          meta.optional("deleteOf") != message.deleteOf
        ) throw IllegalStateException("fresh_negative_projection_changed")
      }
      else -> throw IllegalStateException("fresh_old_frame_invalid")
    }
  }

  private fun legacy(
    permit: FreshCutoverStore.NotAcceptedHandoff,
    evidence: JSONObject,
    message: Message,
  ) {
    val proposal = permit.proposal
    val source = permit.evidence.source
    // Direct evidence carries a contact revision; other legacy evidence carries a generation,
    // stored negated, so generation 4 must appear as -4.
    val direct = source.kind == "legacy-direct"
    if (evidence.getString("id") != message.clientId ||
      evidence.getString("sender") != proposal.account ||
      evidence.getString("conversationId") != proposal.conversation ||
      evidence.getString("contextId") != source.context ||
      evidence.getString("server") != permit.origin() ||
      message.sendRevision != if (direct) evidence.getLong("contactRevision") else {
        -evidence.getLong("generation")
      } || message.serverSequence != null
    ) throw IllegalStateException("fresh_negative_projection_changed")
    // The stored body is re-encoded through StructuredContent. Each of the three content keys must
    // then be present in both objects or in neither, with equal values when present.
    val content = StructuredContent.write(JSONObject(), message.body)
    val contentKeys = setOf("body", "contentVersion", "content")
    if (contentKeys.any { content.has(it) != evidence.has(it) || content.has(it) &&
        content.get(it) != evidence.get(it)
      }
    ) throw IllegalStateException("fresh_negative_projection_changed")
    if (evidence.optional("reply") != message.replyToClientMessageId ||
      evidence.optional("edit") != message.editOf ||
      evidence.optional("delete") != message.deleteOf
    ) throw IllegalStateException("fresh_negative_projection_changed")
    val allowed = (if (direct) {
      setOf("version", "server", "conversationId", "contextId", "contactRevision", "id", "sender", "recipient")
    } else {
      setOf("type", "server", "conversationId", "contextId", "generation", "id", "sender")
    }) + contentKeys + setOf("reply", "edit", "delete")
    // Keys outside the allowed set make the whole frame invalid, not merely changed.
    if (evidence.keys().asSequence().any { it !in allowed }) {
      throw IllegalStateException("fresh_old_frame_invalid")
    }
  }

  /**
   * Expected value of the first int in every evidence frame.
   */
  private const val FRAME_PREFIX = 1
}
