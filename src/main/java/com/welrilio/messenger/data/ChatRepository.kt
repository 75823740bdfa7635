package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.network.StructuredContent

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun ChatRepository.enqueueEditBody(text: String, original: Message): Boolean {
        // The 4000 limit applies after mention normalization and trimming.
        val body = MentionText.fromBody(text).trimmed().body()
        val invalid = when {
            body.length > 4000 -> {
                _draftSaveError.value = uiText(
                    R.string.copy_ae52a6144d85,
                    "В сообщении — до 4000 символов. Сократи текст исправления."
                )
                true
            }
            // Empty or unchanged text is rejected without setting an error. Only the length limit
            // shows a message.
            body.isEmpty() || body == original.body -> true
            !original.isOwn -> true
            ProtectedAttachment.parse(original.body) != null -> true
            !StructuredContent.isEditableText(original.body) -> true
            original.deletedForEveryone || original.systemEvent -> true
            original.serverSequence == null && !original.deviceAuthenticated -> true
            original.editOf != null || original.localProtectionFailed -> true
            _editsAvailable.value != true -> true
            else -> false
        }
        if (invalid) return false
        val conversation = _socialConversations.value.find {
            it.conversationId == original.conversationId
        }
        if (conversation == null || !conversation.canSend || hasPendingRightsChange(conversation)) return false
        val queued = try {
            val edit = messageFactory.create(body, null, original.conversationId)!!.copy(
                protectionSessionId = sendRevision(conversation),
                editOf = original.clientId
            )
            withContext(ioDispatcher) { insertEdit(original, edit) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _draftSaveError.value = uiText(
                R.string.copy_55689ad84580,
                "Не удалось сохранить исправление. Текст остался в поле ввода."
            )
            false
        }
        if (queued) afterDurableMessageQueued(onSyncRequested) { reloadAfterQueue() }
        return queued
    }

suspend fun ChatRepository.reloadAfterQueue() {
        load()
    }

suspend fun ChatRepository.insertEdit(original: Message, edit: Message): Boolean {
        val current = database.storedMessage(original.clientId, original.conversationId)
        // Re-checks the stored row on the IO thread, since it may have changed after the in-memory
        // checks. A failed check throws IllegalStateException, which the caller reports as a save
        // error.
        check(
            current != null && current.isOwn &&
                (current.serverSequence != null || current.deviceAuthenticated) &&
                current.editOf == null
        )
        return database.insertIfAbsent(edit)
    }

suspend fun ChatRepository.reloadHistory() {
        loadCurrentHistory()
    }

fun ChatRepository.gestureResult(
        senderDeviceId: String,
        chatId: String,
        gesture: GestureEvent
    ): Boolean {
        val writableDatabase = database.writableDatabase
        // Every check below throws, so endTransaction runs without setTransactionSuccessful and
        // all writes roll back. The function either returns true or throws.
        writableDatabase.beginTransaction()
        try {
            check(database.socialValue("identity") == senderDeviceId)
            val conversation = database.socialConversation(chatId)
            check(conversation != null && conversation.kind == "direct")
            check(conversation.canSend)
            check(!conversation.hidden && !conversation.closed && !conversation.locallyDeleted)
            // Refuse while an unfailed operation for this chat or its peer is still queued.
            check(database.socialOperations().none { operation ->
                JSONObject(operation.command).let { command ->
                    operation.error == null &&
                        (command.optString("conversationId") == chatId ||
                            command.optString("peerDeviceId") == conversation.peer?.deviceId)
                }
            })
            check(database.protectionRequired(chatId))
            check(database.socialValue("e2ee-scope:$chatId") != null)
            // The serialized body must parse back to an equal event, so the stored body represents
            // exactly this gesture.
            check(GestureEvent.parse(gesture.body()) == gesture)

            // An acceptance targets the original gesture, and a reply targets inReplyTo. Either
            // target must be the peer's authenticated, non-accepted gesture of the same kind. With
            // no target, this step is skipped.
            val targetId = if (gesture.accept) gesture.gestureId else gesture.inReplyTo
            targetId?.let { replyId ->
                val target = database.readSelectedMessages(chatId, setOf(replyId)).singleOrNull()
                check(
                    target != null &&
                        !target.isOwn &&
                        target.senderDeviceId == conversation.peer?.deviceId &&
                        (target.serverSequence != null || target.deviceAuthenticated)
                )
                val parsed = GestureEvent.from(target)
                check(parsed != null && !parsed.accept && parsed.kind == gesture.kind)
            }

            // Acceptance ids come from chat, gesture and sender, so repeating the same acceptance
            // reaches the same row instead of inserting a duplicate.
            val messageId = if (gesture.accept) {
                GestureEvent.acceptanceId(chatId, gesture.gestureId, senderDeviceId)
            } else gesture.gestureId
            val existing = database.storedMessage(messageId, chatId)
            if (existing == null) {
                check(
                    database.insertIfAbsent(
                        Message(
                            clientId = messageId,
                            body = gesture.body(),
                            sentAtMillis = System.currentTimeMillis(),
                            status = MessageStatus.PENDING,
                            senderDeviceId = senderDeviceId,
                            conversationId = chatId,
                            protectionSessionId = sendRevision(conversation)
                        )
                    )
                )
            } else {
                // A repeat call must match the stored row exactly. A FAILED row is then requeued
                // under the current revision, and any other status is left as it is.
                check(
                    existing.isOwn &&
                        existing.senderDeviceId == senderDeviceId &&
                        existing.body == gesture.body()
                )
                if (existing.status == MessageStatus.FAILED) {
                    database.retryFailed(messageId, sendRevision(conversation))
                }
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        return true
    }

fun ChatRepository.photoDeliverySurface(
        photo: Photo,
        caption: String,
        viewOnce: Boolean
    ): MessageDeliveryPolicy.Surface = MessageDeliveryPolicy.requireSendable(
        body = photo.copy(
            caption = caption.trim(),
            viewOnce = viewOnce
        ).body(),
        isSelf = database.socialConversation(photo.conversationId)?.isSelf == true
    )
