package com.welrilio.messenger.media

internal suspend fun PhotoFiles.withViewOnce(
    photo: Photo,
    enabled: Boolean,
): Photo {
    // Already in the wanted mode, so no re-encryption.
    if (photo.viewOnce == enabled) return photo
    val original = photo.decrypt(server, bytes(photo))
    try {
        val (updated, key) = Photo.encrypt(
            server,
            photo.conversationId,
            photo.sender,
            photo.messageId,
            original,
            photo.width,
            photo.height,
            photo.mime,
            enabled,
            photo.original,
        )
        save(updated, key)
        return updated.copy(caption = photo.caption)
    } finally {
        // Decrypted bytes are zeroed even if encrypting or saving throws.
        original.fill(0)
    }
}
