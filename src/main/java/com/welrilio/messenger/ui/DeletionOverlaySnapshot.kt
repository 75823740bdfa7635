/*
 * Bundles a message, its Compose Rect bounds, optional sender name, and an optional reply source
 * with its sender.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.geometry.Rect

import com.welrilio.messenger.data.Message

data class DeletionOverlaySnapshot(
    val message: Message,
    val bounds: Rect,
    val senderName: String?,
    val replySource: Message?,
    val replySenderName: String?
)
