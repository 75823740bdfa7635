/*
 * Bundles a photo, its previous and next photos, and an error flag.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.Photo

internal data class PhotoNeighbours(
    val current: Photo?,
    val previous: Photo?,
    val next: Photo?,
    val error: Boolean = false
)
