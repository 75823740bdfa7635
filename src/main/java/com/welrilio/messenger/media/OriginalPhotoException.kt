/*
 * Rejected original photo, with a message like original_photo_too_large.
 */
package com.welrilio.messenger.media

internal class OriginalPhotoException(
    val reason: OriginalPhotoFailure,
) : IllegalArgumentException("original_photo_${reason.name.lowercase()}")
