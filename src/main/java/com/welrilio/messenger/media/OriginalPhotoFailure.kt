/*
 * Reasons an original photo is rejected: size, format, dimensions.
 */
package com.welrilio.messenger.media

internal enum class OriginalPhotoFailure { TOO_LARGE, FORMAT, DIMENSIONS }
