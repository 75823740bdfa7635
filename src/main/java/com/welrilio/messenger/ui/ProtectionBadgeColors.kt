/*
 * Fixed opaque colors for the three protection states, plus Ink.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.Color

object ProtectionBadgeColors {
    val Automatic = Color(0xFF656A70)
    val Protected = Color(0xFF175C4D)
    val Attention = Color(0xFFB33D35)
    val Ink = Color(0xFFFFFAF0)
}
