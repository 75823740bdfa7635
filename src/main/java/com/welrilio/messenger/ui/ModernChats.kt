/*
 * Defines the chat screens' visual style and header. ModernChats exposes colors that are read from
 * AppAppearance.tokens on every access, together with fixed sizes, a shape, a font and a
 * typography set. ModernChatsTheme passes those colors and that typography to MaterialTheme.
 * ModernChatHeader uses the same values for its title, connection line and action buttons, and it
 * measures the space it has before choosing between a single row and a stacked layout.
 * ModernSettingsButton matches the header's call button.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import com.welrilio.messenger.R
import com.welrilio.messenger.data.ConnectionState
import com.welrilio.messenger.i18n.uiText

object ModernChats {
    /**
     * Each getter reads the tokens again at the moment of access, so callers get whatever
     * appearance is current, not a value captured at startup.
     */
    val background: Color get() = AppAppearance.tokens.background
    val card: Color get() = AppAppearance.tokens.card
    val text: Color get() = AppAppearance.tokens.text
    val secondary: Color get() = AppAppearance.tokens.secondary
    val kind: Color get() = AppAppearance.tokens.metadata
    val utility: Color get() = AppAppearance.tokens.utility

    val contacts: Color get() = AppAppearance.tokens.contacts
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
     * Unlike the token-backed colors, this is a fixed color; ModernUnderline tints with it.
     */
    val coral = Color(0xFFCB755E)
    val actionSize = 56.dp
    val actionIconSize = 32.dp
    val actionShape = RoundedCornerShape(16.dp)
    /**
     * Read once when the object initializes, then used by every style built in type().
     */
    val font: FontFamily = uzelMessageFontFamily

    /**
     * Read from the tokens on each access; ModernChatsTheme picks it up every time it composes.
     */
    val colors: ColorScheme
        get() = AppAppearance.tokens.colors

    /**
     * Built once at object initialization, so it does not follow later appearance changes. Each
     * entry is font size and line height in sp, e.g. headlineLarge is bold 36sp on 44sp lines.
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
     * The color is Unspecified, so the text takes the color passed to Text or the surrounding
     * content color instead of one fixed here.
     */
    private fun type(size: Int, height: Int, bold: Boolean = false) = TextStyle(
        color = Color.Unspecified,
        fontSize = size.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        fontFamily = font,
        lineHeight = height.sp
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

/**
 * A 60×6 dp decorative stroke with no content description, so accessibility services skip it.
 */
@Composable
fun ModernUnderline(modifier: Modifier = Modifier) {
    Icon(
        painter = painterResource(R.drawable.shumim_modern_underline),
        contentDescription = null,
        modifier = modifier.size(60.dp, 6.dp),
        tint = ModernChats.coral
    )
}

/**
 * Lays out the chats title, the connection state, an optional nearby slot, the call history button
 * and the caller's menu slot.
 */
@Composable
fun ModernChatHeader(
    connection: ConnectionState,
    onCalls: () -> Unit,
    nearby: (@Composable () -> Unit)? = null,
    menu: @Composable () -> Unit
) {
    // Padding is applied before the constraints are read, so maxWidth below is the width left
    // inside the 12dp side padding.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("social-header")
    ) {
        // Local so that both layouts share it; the modifier lets the row layout give it weight.
        @Composable
        fun title(modifier: Modifier = Modifier) {
            Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Column {
                    Text(
                        uiText(R.string.copy_b5121e526dd9, "Чаты"),
                        color = ModernChats.text,
                        style = ModernChats.typography.headlineLarge
                    )
                    ModernUnderline(Modifier.padding(start = 48.dp))
                }
                // An unlimited line count lets long connection text wrap instead of being limited
                // to a set number of lines.
                ConnectionIndicator(
                    connection,
                    textStyle = ModernChats.typography.bodyMedium,
                    maxLines = Int.MAX_VALUE,
                    onlineColor = ModernChats.online
                )
            }
        }

        // Emits into whichever Row calls it, in the order nearby, calls, then menu.
        @Composable
        fun actions() {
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
        // The title's width is an estimate that grows with the user's font scale, e.g. 112dp at
        // scale 1.5 gives 168dp.
        val titleWidth = 112.dp * LocalDensity.current.fontScale
        // Each action counts 56dp plus an 8dp gap. With nearby present at scale 1.5, this is 168 +
        // 64 × 3 = 360dp, so a 336dp wide header stacks.
        val requiredWidth = titleWidth + (ModernChats.actionSize + 8.dp) * actionCount
        // In the stacked layout the actions sit on their own full-width row below the title,
        // pushed to the end.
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
                // The weight gives the title all the width the actions leave, keeping the buttons
                // at the end of the row.
                title(Modifier.weight(1f))
                actions()
            }
        }
    }
}

/**
 * Uses the call button's size, shape and background, so it matches the other header actions when
 * it is passed as the menu.
 */
@Composable
fun ModernSettingsButton(onClick: () -> Unit) {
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
