package com.welrilio.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrilio.messenger.R
import com.welrilio.messenger.data.ConnectionState
import com.welrilio.messenger.i18n.uiText

private object ModernChats {
    val actionSize = 50.dp
    val actionShape = RoundedCornerShape(19.dp)
    val background = Color(0xFFFFFDF9)
    val surface = Color(0xFFF6EEE5)
    val surfaceRaised = Color(0xFFFFFFFF)
    val border = Color(0xFFE4D6CA)
    val text = Color(0xFF17120F)
    val muted = Color(0xFF6F6259)
    val mintInk = Color(0xFF145F43)
    val mintContainer = Color(0xFF2B9A69)
    val utility = Color(0xFFF0E4D7)
    /**
     * aqua, amber and online all share mintInk, so they always render as one colour.
     */
    val aqua = mintInk
    val amber = mintInk
    val coral = Color(0xFF174030)
    val online = mintInk
    val incoming = Color(0xFFFFFFFF)
    val outgoing = Color(0xFFE6F3E6)
    val colors = lightColorScheme(
        primary = mintContainer,
        onPrimary = Color.White,
        primaryContainer = mintInk,
        onPrimaryContainer = Color(0xFFDEF5EB),
        secondary = coral,
        onSecondary = Color.White,
        tertiary = utility,
        onTertiary = text,
        background = background,
        onBackground = text,
        surface = surface,
        onSurface = text,
        surfaceVariant = surface,
        onSurfaceVariant = muted,
        outline = border,
        error = Color(0xFFB73B35)
    )
    val typography = Typography(
        headlineLarge = TextStyle(fontWeight = FontWeight(800), fontSize = 36.sp, lineHeight = 39.sp, letterSpacing = (-0.7).sp),
        titleLarge = TextStyle(fontWeight = FontWeight(800), fontSize = 24.sp, lineHeight = 29.sp),
        titleMedium = TextStyle(fontWeight = FontWeight(700), fontSize = 17.sp, lineHeight = 22.sp),
        bodyMedium = TextStyle(fontWeight = FontWeight(400), fontSize = 14.sp, lineHeight = 20.sp)
    )
}

@Composable
fun ModernChatsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ModernChats.colors,
        typography = ModernChats.typography,
        content = content
    )
}

@Composable
fun ModernUnderline(modifier: Modifier = Modifier) {
    // With a null content description, accessibility services skip this purely decorative mark.
    Icon(
        painter = painterResource(R.drawable.shumim_modern_underline),
        contentDescription = null,
        modifier = modifier.size(60.dp, 6.dp),
        tint = ModernChats.coral
    )
}

@Composable
fun ModernChatHeader(
    connection: ConnectionState,
    onCalls: () -> Unit,
    nearby: (@Composable () -> Unit)? = null,
    menu: @Composable () -> Unit
) {
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("social-header")
    ) {
        // Local composables let both layouts reuse the exact same title and action content.
        @Composable
        fun title(modifier: Modifier = Modifier) {
            Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Column {
                    Text(
                        uiText(R.string.copy_b5121e526dd9, "Чаты"),
                        color = ModernChats.text,
                        style = ModernChats.typography.headlineLarge
                    )
                    // The 48dp start padding shifts the underline right under the title, not flush
                    // with its start.
                    ModernUnderline(Modifier.padding(start = 48.dp))
                }
                // Unlimited lines let the connection status wrap instead of being cut off in a
                // narrow header.
                ConnectionIndicator(
                    connection,
                    style = ModernChats.typography.bodyMedium,
                    maxLines = Int.MAX_VALUE,
                    color = ModernChats.online
                )
            }
        }

        @Composable
        fun actions() {
            // When nearby is null, nothing is emitted here, and actionCount drops to 2 to match.
            nearby?.invoke()
            IconButton(
                onClick = onCalls,
                modifier = Modifier
                    .size(ModernChats.actionSize)
                    .background(ModernChats.utility, ModernChats.actionShape)
                    .testTag("open-call-history")
            ) {
                Icon(Icons.Filled.Call, contentDescription = null, tint = ModernChats.text)
            }
            menu()
        }

        // Stack the actions under the title when the title (scaled with the font) and all buttons don't fit in one row.
        val actionCount = if (nearby != null) 3 else 2
        // Only the title estimate grows with the font scale; the buttons stay fixed. At scale 1.0
        // with nearby present, the row needs 112 + 3 × (50 + 8) = 286dp. At scale 1.3 the title
        // alone takes 145.6dp.
        val titleWidth = 112.dp * LocalDensity.current.fontScale
        // Each action is counted as one action-sized button plus its 8dp gap. The count covers
        // nearby (when present), the call button and the menu.
        val requiredWidth = titleWidth + (ModernChats.actionSize + 8.dp) * actionCount
        if (maxWidth < requiredWidth) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                title()
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
                ) {
                    actions()
                }
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The weight makes the title take the leftover width, which pushes the actions to
                // the row's end.
                title(Modifier.weight(1f))
                actions()
            }
        }
    }
}

@Composable
fun ModernSettingsButton(onClick: () -> Unit) {
    // This matches the call-history button's size, shape and background, so it sits evenly beside
    // it.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(ModernChats.actionSize)
            .background(ModernChats.utility, ModernChats.actionShape)
            .testTag("open-settings")
    ) {
        Icon(Icons.Filled.Settings, contentDescription = null, tint = ModernChats.text)
    }
}
