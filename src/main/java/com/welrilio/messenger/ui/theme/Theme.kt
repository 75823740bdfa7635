package com.welrilio.messenger.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import com.welrilio.messenger.ui.AppAppearance
import com.welrilio.messenger.ui.ChatAppearanceStore
import com.welrilio.messenger.ui.ModernChats

/** Message text face; the app ships no font resource, so it is the platform sans-serif. */
val uzelMessageFontFamily: FontFamily = FontFamily.SansSerif

/** "Свои" colours read the current appearance tokens on each access, like the other kit colours. */
val svoiEmerald: Color get() = AppAppearance.tokens.chat.accent
val svoiEmeraldDeep: Color get() = AppAppearance.tokens.contacts
val svoiMuted: Color get() = AppAppearance.tokens.secondary
val svoiSurfaceRaised: Color get() = AppAppearance.tokens.card

/** App-wide Material theme built from the selected appearance, which its store loads. */
@Composable
fun PrivateMessengerTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current.applicationContext
    remember(context) { ChatAppearanceStore(context) }
    MaterialTheme(
        colorScheme = AppAppearance.tokens.colors,
        typography = ModernChats.typography,
        content = content,
    )
}
