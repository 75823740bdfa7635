/*
 * Maps a message id to a stable variant number and builds the crooked bubble shape for it.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.Shape

fun comicBubbleVariant(messageId: String): Int = CrookedBubbleGeometry.variant(messageId)

fun messageBubbleShape(
    appearance: ChatAppearance,
    isOwn: Boolean,
    variant: Int,
): Shape = CrookedBubbleShape(outgoing = isOwn, variant = variant)
