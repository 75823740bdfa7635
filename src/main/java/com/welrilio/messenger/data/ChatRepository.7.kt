package com.welrilio.messenger.data

import android.net.Uri
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PhotoFiles
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChatRepository internal constructor(
    private val database: MessageDatabase,
    private val draftStore: DraftStore,
    private val ioDispatcher: CoroutineDispatcher,
    private val draftPersistence: DraftPersistence
) {
    private val _currentConversationId = MutableStateFlow<String?>(null)
    @Volatile private var selection: Long = 0

    internal fun isTextStyleDraftCurrent(target: TextStyleDraftTarget): Boolean {
        val conversationId = target.conversationId
        val currentSnapshot = draftSnapshots[conversationId]
        return _currentConversationId.value == conversationId &&
                conversationId !in clearedDraftVersions &&
                target.matches(currentSnapshot, selection, _draft.value) &&
                try {
                    getTextStyleIdentity().withCurrent(target.owner) {
                        draftStore.isLatestSnapshot(target.snapshot)
                    }
                } catch (_: Throwable) {
                    false
                }
    }

    internal fun replaceTextStyleDraft(target: TextStyleDraftTarget, body: String): TextStyleDraftTarget? {
        if (!isTextStyleDraftCurrent(target)) return null
        return try {
            getTextStyleIdentity().withCurrent(target.owner) {
                // A null result means the stored snapshot no longer matches the target, so
                // versions, snapshot and draft are left untouched.
                val snapshot = draftStore.compareAndReplaceSnapshot(target.snapshot, body)
                    ?: return@withCurrent null
                val conversationId = target.conversationId
                // Bumping the version lets appendSharedDraft detect this edit if it happens during
                // its flush.
                draftVersions[conversationId] = (draftVersions[conversationId] ?: 0L) + 1
                draftSnapshots[conversationId] = snapshot
                _draft.value = body
                draftPersistence.submit(conversationId, snapshot)
                TextStyleDraftTarget(snapshot, selection, target.composerGeneration)
            }
        } catch (_: Throwable) {
            null
        }
    }

    suspend fun appendSharedDraft(id: String, text: String) {
        val conversationForShare = _socialConversations.value.firstOrNull { it.conversationId == id && it.canSend }
        // Sharing requires a known conversation that can send; otherwise this throws
        // IllegalStateException.
        check(conversationForShare != null)
        val expectedShareVersion = draftVersions[id] ?: 0L
        val persistedShareBody = withContext(ioDispatcher) {
            draftPersistence.flush()
            recoverDraftSnapshot(id).text
        }
        val currentBodyForShare = if (_currentConversationId.value == id) {
            // The version was read before the flush; if it changed meanwhile, an edit landed
            // during the IO wait, so the in-memory draft wins over the persisted body.
            if ((draftVersions[id] ?: 0L) == expectedShareVersion) persistedShareBody else _draft.value
        } else {
            persistedShareBody
        }
        val currentTextForShare = MentionText.fromBody(currentBodyForShare)
        // Blank parts are dropped, e.g. "hi" and "link" become "hi\n\nlink", while an empty draft
        // yields just "link".
        val visibleTextForShare = listOf(currentTextForShare.text, text)
            .filter(String::isNotBlank)
            .joinToString("\n\n")
        val updatedBodyForShare = currentTextForShare.copy(
            text = visibleTextForShare
        ).body()
        draftVersions[id] = (draftVersions[id] ?: 0L) + 1
        if (_currentConversationId.value == id) _draft.value = updatedBodyForShare
        stageDraft(id, updatedBodyForShare)
        withContext(ioDispatcher) { draftPersistence.flush() }
        // A pending entry left after the flush means the write did not complete; the body stays
        // staged in memory and the call still throws.
        if (draftPersistence.latest(id) != null) {
            error(uiText(R.string.copy_35e217f4bdd0, "Черновик сохранён в памяти. Не закрывай приложение и повтори позже."))
        }
    }
    // Encrypted groups report the negated key generation instead of the conversation's revision.
    fun sendRevision(chat: SocialConversation?): Long? = if (chat != null && chat.isGroup && groupEncryptionRequired(database, chat.conversationId)) {
        // For example, a stored generation of 3 is reported as -3.
        socialValue(database, "g-e2ee:${chat.conversationId}")?.let { -JSONObject(it).getLong("generation") }
    } else chat?.sendRevision


    suspend fun preparePhoto(uri: Uri, conversationId: String): Photo {
        val identity = withContext(ioDispatcher) {
            if (socialValue(database, "media-supported") != "1") error(uiText(R.string.copy_fc191f7adac4, "Для фото нужно обновить сервер"))
            val conversation = socialConversation(database, conversationId)
            if (conversation == null || !conversation.canSend || !protectionRequired(database, conversationId) || socialValue(database, "e2ee-scope:$conversationId") == null) {
                error(uiText(R.string.copy_390fb0fd2840, "Сначала дождись настройки защиты чата"))
            }
            requireNotNull(socialValue(database, "identity"))
        }
        return PhotoFiles(database.applicationContext, identity).prepare(uri, conversationId)
    }

}
