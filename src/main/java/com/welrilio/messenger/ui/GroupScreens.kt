package com.welrilio.messenger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Selects the theme and content for the group screens.
@Composable
fun SocialDestinationTheme(screen: String, content: @Composable () -> Unit) {
    // Screen names outside these cases render content unwrapped, so it keeps whatever theme
    // encloses this call.
    when (screen) {
        "chats" -> MaterialTheme(
            colorScheme = ModernChats.colors,
            typography = ModernChats.typography,
            content = content,
        )
        "create", "contacts", "details" -> NumberDesign(content)
        else -> content()
    }
}
