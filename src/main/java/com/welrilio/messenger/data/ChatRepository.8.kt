package com.welrilio.messenger.data

import android.content.Context
import android.net.Uri
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.MusicFiles
import com.welrilio.messenger.media.MusicImportException
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PhotoCrop
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.PhotoStroke
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.media.VideoClip
import com.welrilio.messenger.media.VideoImport
import com.welrilio.messenger.media.VideoImportException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class ChatRepository(private val database: MessageDatabase) {
    val applicationContext: Context
        get() = database.applicationContext
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val presentationLock = Any()
    /**
     * Keyed by message id and read only while holding presentationLock, so concurrent coroutines
     * see a consistent set of preparations in progress.
     */
    private val preparing = LinkedHashMap<String, Message>()

    internal suspend fun prepareVideo(uri: Uri, chatId: String, status: (String) -> Unit): VideoClip {
        val owner = withContext(ioDispatcher) {
            val conversation = database.socialConversation(chatId)
            // Video needs server media support, a sendable non-self conversation with no pending
            // rights change, and a chat whose protection is set up with an e2ee scope.
            if (database.socialValue("media-supported") != "1" || conversation == null || !conversation.canSend ||
                conversation.isSelf || hasPendingRightsChange(conversation) ||
                !database.protectionRequired(chatId) ||
                database.socialValue("e2ee-scope:$chatId") == null
            ) {
                throw VideoImportException(
                    uiText(
                        R.string.media_feedback_eff7ecb8b68e,
                        "Дождись настройки защиты чата. Видео пока доступно в переписках с собеседниками."
                    )
                )
            }
            // The returned identity becomes the video's owner; a missing identity throws instead
            // of importing without one.
            requireNotNull(database.socialValue("identity"))
        }
        return VideoImport.prepare(
            applicationContext,
            uri,
            chatId,
            owner,
            status
        )
    }

    suspend fun prepareMusic(uri: Uri, chatId: String, listen: Boolean): Music =
        withContext(ioDispatcher) {
            if (database.socialValue("media-supported") != "1") {
                throw MusicImportException(uiText(R.string.copy_3c32173429e6, "Сервер пока не принимает аудиофайлы"))
            }
            val conversation = database.socialConversation(chatId)
                ?: throw MusicImportException(uiText(R.string.copy_683475e0032f, "Переписка больше недоступна"))
            if (
                !conversation.canSend ||
                hasPendingRightsChange(conversation) ||
                !database.protectionRequired(chatId) ||
                database.socialValue("e2ee-scope:$chatId") == null
            ) {
                throw MusicImportException(uiText(R.string.copy_0a9ce9da150d, "Дождись настройки защиты чата"))
            }
            // Checked after the protection checks, so a self chat still waiting on protection gets
            // the protection message first.
            if (conversation.isSelf) {
                throw MusicImportException(
                    uiText(
                        R.string.copy_7ef6db433445,
                        "Музыку пока можно отправлять в переписку с собеседником"
                    )
                )
            }
            MusicFiles.prepare(
                applicationContext,
                uri,
                chatId,
                requireNotNull(database.socialValue("identity")),
                listen
            )
        }

    suspend fun discardPhoto(photo: Photo): Unit = withContext(ioDispatcher) {
        PhotoFiles(database.applicationContext, photo.sender).remove(photo)
    }

    // Removes only our own attachment files that are neither being prepared nor stored as a message.
    suspend fun discardUnsentAttachment(attachment: ProtectedAttachment): Unit =
        withContext(ioDispatcher) {
            // Files sent by someone else are never removed here, only those whose sender matches
            // our identity.
            if (database.socialValue("identity") != attachment.sender) return@withContext
            // A message still being prepared has no stored row yet, so its files must be kept even
            // though the lookup below finds nothing.
            val activePreparation = synchronized(presentationLock) {
                preparing.containsKey(attachment.messageId)
            }
            if (activePreparation || database.storedMessage(
                    attachment.messageId,
                    attachment.conversationId
                ) != null
            ) {
                return@withContext
            }
            PhotoFiles(database.applicationContext, attachment.sender).remove(attachment)
        }

    suspend fun drawPhoto(photo: Photo, strokes: List<PhotoStroke>): Photo =
        PhotoFiles(database.applicationContext, photo.sender).draw(photo, strokes).also {
            // The original is removed only after draw returns the new photo; if draw throws, the
            // original stays.
            discardPhoto(photo)
        }

    suspend fun cropPhoto(photo: Photo, area: PhotoCrop): Photo =
        PhotoFiles(database.applicationContext, photo.sender).crop(photo, area)

    suspend fun enqueuePhoto(
        photo: Photo,
        caption: String,
        reply: String?,
        viewOnce: Boolean = false
    ): Boolean = withContext(NonCancellable) {
        enqueuePhotoTask(photo, caption, viewOnce, reply)
    }

}
