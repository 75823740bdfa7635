package com.welrilio.messenger.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Token set of a theme. [colors] is derived from the tokens, so screens can keep
 * reading MaterialTheme.colorScheme while the values come from the chosen palette.
 */
data class AppThemeTokens(
    val chat: ChatPalette,
    val dark: Boolean,
    /** Canvas of the application shell behind cards and screen sections. */
    val background: Color,
    /** Raised application panels, forms, items and dialogs. */
    val card: Color,
    val text: Color,
    val secondary: Color,
    /** Audit-only data kept visibly subordinate to normal reading. */
    val metadata: Color,
    val utility: Color,
    /** Trusted-contact identity hue. */
    val contacts: Color,
    /** Encryption and cryptographic state. */
    val strong: Color,
    val onStrong: Color,
    /** Safety guidance without alarm or destructive meaning. */
    val advice: Color,
    val warning: Color,
    val online: Color,
    val error: Color,
    val errorSurface: Color,
    /** Selection indication; defaults to the chat accent. */
    val navigationSelection: Color = chat.accent,
    val onNavigationSelection: Color = if (dark) background else Color(0xFFFFFAF0),
) {
    /**
     * Built once per instance from the constructor values, so copy() with changed tokens yields a
     * matching scheme. It is not a constructor parameter, so it is left out of equals and
     * hashCode. Roles not overridden keep the Material light or dark defaults. A transparent
     * surfaceTint keeps elevated surfaces at their token colour rather than tinting them toward
     * primary.
     */
    val colors: ColorScheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = chat.accent,
        onPrimary = if (dark) background else Color(0xFFFFFAF0),
        primaryContainer = chat.outgoingBubble,
        onPrimaryContainer = chat.outgoingText,
        secondary = warning,
        onSecondary = if (dark) background else Color(0xFFFFFAF0),
        secondaryContainer = contacts,
        onSecondaryContainer = text,
        tertiary = online,
        onTertiary = if (dark) background else Color(0xFFFFFAF0),
        tertiaryContainer = advice,
        onTertiaryContainer = text,
        // Screen background and ordinary surfaces.
        background = background,
        onBackground = text,
        surface = chat.chrome,
        onSurface = text,
        surfaceVariant = utility,
        onSurfaceVariant = secondary,
        surfaceTint = Color.Transparent,
        inverseSurface = text,
        inverseOnSurface = background,
        error = error,
        onError = if (dark) background else Color.White,
        errorContainer = errorSurface,
        onErrorContainer = error,
        outline = metadata,
        outlineVariant = metadata.copy(alpha = 0.4f),
        surfaceBright = chat.chrome,
        surfaceDim = background,
        surfaceContainer = card,
        surfaceContainerHigh = chat.chrome,
        surfaceContainerHighest = card,
        surfaceContainerLow = utility,
        surfaceContainerLowest = chat.chrome,
    )
}
