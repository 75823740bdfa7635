package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.Color

/** Chat colors for the surface, bubbles, their outlines and their text. */
data class ChatPalette(
    val background: Color,
    val chrome: Color,
    val composerField: Color,
    val incomingBubble: Color,
    val outgoingBubble: Color,
    val incomingOutline: Color,
    val outgoingOutline: Color,
    val incomingText: Color,
    val outgoingText: Color,
    val incomingMeta: Color,
    val outgoingMeta: Color,
    val replySurface: Color,
    val accent: Color,
)
