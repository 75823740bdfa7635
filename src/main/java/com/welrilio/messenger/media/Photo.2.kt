package com.welrilio.messenger.media

import com.welrilio.messenger.R
import com.welrilio.messenger.data.ForwardedContent
import com.welrilio.messenger.data.MentionText
import com.welrilio.messenger.gestures.displayLabel
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.stickers.Sticker
import com.welrilio.messenger.stickers.displayLabel

/**
 * Each known prefix yields a short label; a body matching none is returned as raw text.
 */
fun photoPreview(body: String): String {
    // musicPreview runs first; the music prefix check below only catches bodies it could not
    // handle.
    musicPreview(body)?.let { return it }
    if (body.startsWith("shumim-music-v1:")) return uiText(R.string.copy_6e4b2d8da642, "Музыка — обнови shumIM")
    // Forwarded content is previewed recursively, so a forwarded photo gets the same label as a
    // direct one.
    if (body.startsWith("shumim-forward-v1:")) return ForwardedContent.parse(body)?.content?.let(::photoPreview) ?: uiText(R.string.copy_2602b6d461b5, "Пересланное сообщение · обнови shumIM")
    if (body.startsWith("shumim-mentions-v1:")) return MentionText.parse(body)?.text ?: uiText(R.string.copy_5e5cf6df634a, "Упоминание · обнови shumIM")
    if (body.startsWith("shumim-sticker-v1:")) return Sticker.parse(body)?.displayLabel ?: uiText(R.string.copy_1050c9112fd3, "Стикер · обнови shumIM")
    if (body.startsWith("shumim-gesture-v1:")) return GestureEvent.parse(body)?.displayLabel ?: uiText(R.string.copy_33a9eef21cc2, "Жест · обнови shumIM")
    if (body.startsWith("shumim-video-clip-v1:")) {
        return VideoClip.parse(body)
            ?.caption
            ?.takeIf(String::isNotBlank)
            ?.let { uiText(R.string.media_feedback_753e8e20f1e4, "Видео: {0}", it) }
            ?: uiText(R.string.media_feedback_f92fafb4c00a, "Видео")
    }
    if (body.startsWith("shumim-video-note-v1:")) return uiText(R.string.copy_cd8c7960eef6, "Видеодырка")
    if (body.startsWith("shumim-voice-v1:")) return uiText(R.string.copy_6e700428697d, "Голосовое сообщение")
    if (body.startsWith("shumim-place-v1:")) return uiText(R.string.copy_df9d8a5c6711, "Шум на месте · послание у точки")
    Photo.parse(body)?.let { photo ->
        when {
            // View-once wins over the caption, so a view-once photo's caption never appears in the
            // preview.
            photo.viewOnce -> uiText(R.string.copy_0323861158c8, "Фото на один просмотр")
            photo.caption.isEmpty() -> uiText(R.string.copy_45c2f1fa658e, "Фото")
            else -> uiText(R.string.copy_6c026d54e267, "Фото: {0}", photo.caption)
        }
    }?.let { return it }
    // The photo prefix matched but parsing failed.
    if (body.startsWith("shumim-photo-v1:")) return uiText(R.string.copy_b6df1a891525, "Фото недоступно")
    return body
}

/**
 * Only OriginalPhotoException yields a message; any other error returns null.
 */
fun originalPhotoError(error: Exception): String? = when ((error as? OriginalPhotoException)?.reason) {
    OriginalPhotoFailure.TOO_LARGE ->
        uiText(R.string.copy_5f03aac9e0f4, "Оригинал больше 6 МБ. Включи сжатие в настройках или выбери другой файл.")
    OriginalPhotoFailure.FORMAT ->
        uiText(R.string.copy_1b78cb518337, "Без сжатия можно отправить JPEG или PNG. Для этого формата включи сжатие в настройках.")
    OriginalPhotoFailure.DIMENSIONS ->
        uiText(R.string.copy_56cdd37fe4f5, "Оригинал слишком большой: максимум 64 Мп и 16 384 пикселя по стороне. Включи сжатие или выбери другое фото.")
    null -> null
}
