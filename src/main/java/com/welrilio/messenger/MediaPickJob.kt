/*
 * Checks picked URIs off the main thread and, unless a newer pick has started, queues them as
 * pending media for the chat. Duplicate URIs are dropped, and each URI must use the content scheme
 * and resolve to an image or video type. A single bad URI fails the whole batch. Failures show a
 * video error only for the current generation.
 */
package com.welrilio.messenger

import android.net.Uri
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.mediaSelectionType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MediaPickJob(
    private val generation: Long,
    private val model: ChatViewModel,
    private val chat: String,
    private val uris: List<Uri>,
    private val shareType: String,
) {
    suspend fun run() {
        try {
            val picked = withContext(Dispatchers.IO) {
                uris.distinct().map { uri ->
                    if (uri.scheme != "content") {
                        throw IllegalArgumentException(uiText(R.string.media_feedback_f4a9e4a9b77e, "Выбери фото или видео из галереи"))
                    }
                    val resolvedType = runCatching { model.repository.applicationContext.contentResolver.getType(uri) }.getOrNull()
                    // The resolved type may be null, and orEmpty turns a null selection into a
                    // type that fails the check below.
                    val type = mediaSelectionType(resolvedType, shareType).orEmpty()
                    if (!type.startsWith("image/") && !type.startsWith("video/")) {
                        throw IllegalArgumentException(uiText(R.string.media_feedback_0c13ea772f00, "Поддерживаются фото и видео"))
                    }
                    // Pairs each URI with true when it is a video.
                    uri to type.startsWith("video/")
                }
            }
            // A newer pick has replaced this one.
            if (generation != model.mediaGeneration) return
            model.pendingMedia.addAll(picked)
            model.pendingMediaChat = chat
            model._videoBusy.value = false
            model.advanceMedia()
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as a failed pick.
            throw e
        } catch (_: Exception) {
            if (generation == model.mediaGeneration) {
                model._videoError.value = uiText(R.string.media_feedback_c253172680d1, "Не удалось открыть вложения. Выбери их ещё раз в исходном приложении")
                model._videoBusy.value = false
            }
        }
    }
}
