package com.welrilio.messenger.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrilio.messenger.ui.theme.uzelMessageFontFamily

object ModernChats {
    /**
     * Colors are getters, so each read picks up the current AppAppearance tokens and follows theme
     * switches without rebuilding this object.
     */
    val background: Color get() = AppAppearance.tokens.background
    val card: Color get() = AppAppearance.tokens.card
    val text: Color get() = AppAppearance.tokens.text
    val secondary: Color get() = AppAppearance.tokens.secondary
    val kind: Color get() = AppAppearance.tokens.metadata
    val utility: Color get() = AppAppearance.tokens.utility

    val contacts: Color get() = AppAppearance.tokens.contacts
    /**
     * Several aliases share one token. For example, contactsInk and ink both read text, and advice
     * and adviceBorder both read advice.
     */
    val contactsInk: Color get() = AppAppearance.tokens.text
    val newGroup: Color get() = AppAppearance.tokens.strong
    val onStrong: Color get() = AppAppearance.tokens.onStrong
    val advice: Color get() = AppAppearance.tokens.advice
    val adviceBorder: Color get() = AppAppearance.tokens.advice
    val adviceIcon: Color get() = AppAppearance.tokens.warning
    val sheet: Color get() = AppAppearance.tokens.background

    val jade: Color get() = AppAppearance.tokens.chat.accent
    val ink: Color get() = AppAppearance.tokens.text
    val inkSecondary: Color get() = AppAppearance.tokens.secondary

    val online: Color get() = AppAppearance.tokens.online
    val connecting: Color get() = AppAppearance.tokens.warning
    val error: Color get() = AppAppearance.tokens.error
    val errorSurface: Color get() = AppAppearance.tokens.errorSurface

    val unread: Color get() = AppAppearance.tokens.strong
    val onUnread: Color get() = AppAppearance.tokens.onStrong
    val disabledAction: Color get() = AppAppearance.tokens.utility
    val disabledContent: Color get() = AppAppearance.tokens.secondary
    /**
     * Unlike the colors above, coral and the sizes are fixed values that do not change with the
     * theme.
     */
    val coral = Color(0xFFCB755E)
    val actionSize = 56.dp
    val actionIconSize = 32.dp
    val actionShape = RoundedCornerShape(16.dp)
    val font: FontFamily = uzelMessageFontFamily

    val colors: ColorScheme
        get() = AppAppearance.tokens.colors

    /**
     * Built once, when the object is first used, and it keeps the font read at that moment.
     */
    val typography = Typography(
        headlineLarge = type(36, 44, true),
        headlineMedium = type(26, 36, true),
        titleLarge = type(24, 32, true),
        titleMedium = type(18, 24, true),
        titleSmall = type(16, 22, true),
        bodyLarge = type(16, 22),
        bodyMedium = type(14, 20),
        bodySmall = type(12, 18),
        labelLarge = type(16, 22, true),
        labelMedium = type(14, 20),
        labelSmall = type(12, 18)
    )

    /**
     * For example, type(16, 22) gives 16.sp text with a 22.sp line height. The color is left
     * unspecified so it comes from the surrounding content color.
     */
    private fun type(size: Int, height: Int, bold: Boolean = false) = TextStyle(
        color = Color.Unspecified,
        fontSize = size.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        fontFamily = font,
        lineHeight = height.sp
    )
}
