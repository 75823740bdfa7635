/*
 * Shared Compose pieces for the app's paper-and-ink look: two kinds of button, a modal panel, an
 * alert dialog, a tappable action row, a fixed-size icon, a text helper and a choice tile.
 * buttonColors turns a set of role flags into a fill and ink pair. Both buttons hand that pair to
 * KitButtonSurface, which is the one place that sets the button height, the disabled fade, the
 * frame, the label style and the centred row. The two dialogs share PanelShape and a 1.5 dp ink
 * frame. Nothing here keeps state of its own beyond the panel's scroll position, and colours are
 * read from the tokens each time a piece is composed.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.ui.theme.uzelMessageFontFamily

/** Hand-cut paper corners shared by the panels, as on the settings cards. */
private val PanelShape = RoundedCornerShape(24.dp, 18.dp, 23.dp, 19.dp)
/**
 * Smaller, uneven corners used by every kit button through KitButtonSurface. The corners are given
 * in the order top-start, top-end, bottom-end, bottom-start, as with PanelShape.
 */
private val ButtonShape = RoundedCornerShape(16.dp, 13.dp, 16.dp, 12.dp)

/**
 * Adds a test tag only when one is given, so callers can pass a nullable tag without branching. A
 * null tag returns the same modifier chain unchanged.
 */
private fun Modifier.tagged(tag: String?) = if (tag != null) testTag(tag) else this

/** Fill and ink of a kit button for its role. */
private fun buttonColors(
    primary: Boolean,
    secondary: Boolean,
    destructive: Boolean,
    neutral: Boolean,
    gold: Boolean,
): Pair<Color, Color> {
    // The tokens are read at call time, so the colours follow whatever appearance is current when
    // the button composes.
    val tokens = AppAppearance.tokens
    // The first true flag wins, checked in this order: destructive, gold, neutral, secondary,
    // primary. With secondary and primary both true, the result is paper and ink, not the accent.
    // With no flag set, the result falls back to paper and ink, the same as secondary.
    return when {
        destructive -> tokens.errorSurface to tokens.error
        gold -> tokens.advice to tokens.text
        neutral -> tokens.utility to tokens.text
        secondary -> numberPaper to numberInk
        // The accent fill is reached only when none of the earlier roles is set.
        primary -> tokens.chat.accent to tokens.colors.onPrimary
        else -> numberPaper to numberInk
    }
}

/**
 * The common body of both buttons. It has a 48 dp minimum height and fades to 45% opacity when
 * disabled. colors.first is the fill and colors.second is the ink, which is used both for the
 * content and for the optional 1.5 dp frame.
 */
@Composable
private fun KitButtonSurface(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    colors: Pair<Color, Color>,
    border: Boolean,
    padding: PaddingValues,
    content: @Composable RowScope.() -> Unit,
) {
    // The alpha fade is added on top of Surface's enabled flag. Surface stops the clicks, and the
    // fade is what makes the disabled state visible.
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp).alpha(if (enabled) 1f else 0.45f),
        enabled = enabled,
        shape = ButtonShape,
        color = colors.first,
        contentColor = colors.second,
        border = if (border) BorderStroke(1.5.dp, colors.second) else null,
    ) {
        // Plain Text inside a button picks up labelLarge in the message font unless it sets its
        // own style.
        ProvideTextStyle(MaterialTheme.typography.labelLarge.copy(fontFamily = uzelMessageFontFamily)) {
            // spacedBy with CenterHorizontally keeps the icon and label together as a centred
            // group with 8 dp between them. This matters when the row is wider than its content,
            // as in the full-width ShumButton.
            Row(
                Modifier.padding(padding),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
                content = content,
            )
        }
    }
}

/**
 * The kit's text button: full width, an optional leading icon. Filled accent unless it is secondary
 * (paper), destructive, neutral, quiet (no frame) or outline (frame on the screen colour).
 */
@Composable
fun ShumButton(
    text: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    secondary: Boolean = false,
    destructive: Boolean = false,
    testTag: String? = null,
    primary: Boolean = true,
    neutral: Boolean = false,
    quiet: Boolean = false,
    outline: Boolean = false,
) {
    // Quiet and outline buttons drop the fill: the background is transparent and the ink is the
    // error colour if destructive, else numberInk. Every other case goes through buttonColors with
    // gold off. Because primary defaults to true, a bare call gets the accent fill, while
    // secondary still overrides it because buttonColors checks secondary first.
    val colors = when {
        quiet || outline -> Color.Transparent to (if (destructive) AppAppearance.tokens.error else numberInk)
        else -> buttonColors(primary, secondary, destructive, neutral, false)
    }
    // A quiet button is never framed; otherwise a frame appears for secondary, outline or
    // destructive. For example, outline alone gives a transparent button with an ink frame, and
    // quiet plus outline gives no frame at all.
    KitButtonSurface(
        onClick, Modifier.fillMaxWidth().tagged(testTag), enabled, colors,
        border = !quiet && (secondary || outline || destructive),
        padding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // The icon has no content description, so accessibility services read only the text.
        if (icon != null) Icon(icon, null, Modifier.size(20.dp))
        Text(text, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
    }
}

/** Settings-style button with free content; paper with an ink frame unless a role is given. */
@Composable
fun ShumSettingsButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    secondary: Boolean = false,
    emphasized: Boolean = false,
    primary: Boolean = false,
    neutral: Boolean = false,
    gold: Boolean = false,
    destructive: Boolean = false,
    showChevron: Boolean = false,
    fullWidth: Boolean = false,
    compact: Boolean = false,
    text: @Composable RowScope.() -> Unit,
) {
    // emphasized and primary both select the primary role. All flags default to false, so a bare
    // call takes the else branch of buttonColors and gets paper and ink.
    val colors = buttonColors(emphasized || primary, secondary, destructive, neutral, gold)
    // The frame is shown unless the button is emphasized or primary, but secondary always brings
    // it back. For example, primary alone gives an unframed accent button, while primary with
    // secondary gives a framed paper one. Compact buttons use 12 by 6 dp padding instead of 16 by
    // 10.
    KitButtonSurface(
        onClick,
        if (fullWidth) modifier.fillMaxWidth() else modifier,
        enabled,
        colors,
        border = !(emphasized || primary) || secondary,
        padding = if (compact) PaddingValues(horizontal = 12.dp, vertical = 6.dp)
        else PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // The caller's content comes first, so the 18 dp chevron sits at the trailing end of the
        // centred group.
        text()
        if (showChevron) Icon(ProfileIcons.Chevron, null, Modifier.size(18.dp))
    }
}

/** Modal paper panel with an optional icon and title; the close button shows while it may be dismissed. */
@Composable
fun ShumPanelDialog(
    title: String?,
    onDismiss: () -> Unit,
    icon: ImageVector? = null,
    dismissEnabled: Boolean = true,
    testTag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // dismissEnabled gates all three ways out: the back press, a tap outside, and the
    // onDismissRequest call itself. When it is false, only something inside the content can close
    // the panel. Turning off usePlatformDefaultWidth lets the Surface's own width rule below take
    // effect.
    Dialog(
        onDismissRequest = { if (dismissEnabled) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = dismissEnabled,
            dismissOnClickOutside = dismissEnabled,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The 20 dp padding comes before widthIn, so the margin sits outside the 560 dp cap. The
        // surface fills the available width up to that cap.
        Surface(
            modifier = Modifier.padding(20.dp).widthIn(max = 560.dp).fillMaxWidth().tagged(testTag),
            shape = PanelShape,
            color = numberPaper,
            contentColor = numberInk,
            border = BorderStroke(1.5.dp, numberInk),
        ) {
            // The header row sits inside the scrolling column, so it scrolls away together with
            // long content. The padding is applied after verticalScroll, so the 20 dp inset
            // scrolls with the content too.
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (icon != null) Icon(icon, null, Modifier.padding(end = 10.dp).size(26.dp))
                    // A null title becomes an empty Text that still takes the weighted space,
                    // which keeps the close button pinned at the end of the row.
                    Text(
                        title.orEmpty(),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    // The close button is shown only while the panel may be dismissed, matching
                    // the Dialog's own gates. Its tag is the fixed "panel-close", whatever testTag
                    // the panel has.
                    if (dismissEnabled) IconButton(onClick = onDismiss, modifier = Modifier.testTag("panel-close")) {
                        Icon(
                            imageVector = ShumIcons.Close,
                            contentDescription = uiText(R.string.copy_a7a4033657e8, "Закрыть"),
                            modifier = Modifier.size(22.dp),
                        )
                    }
                }
                // The caller's content is placed in the same spaced column, so its direct children
                // also get 12 dp gaps between them.
                content()
            }
        }
    }
}

/** Material alert dialog dressed in the kit's paper and ink. */
@Composable
fun ShumAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    // The frame is drawn with the same PanelShape as the container so the ink line follows the
    // uneven corners. The caller's modifier comes before the border in the chain.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier.border(1.5.dp, numberInk, PanelShape),
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = PanelShape,
        containerColor = numberPaper,
        titleContentColor = numberInk,
        textContentColor = numberInk,
    )
}

/** Tappable list row: icon, title and an optional subtitle; destructive rows use the error ink. */
@Composable
fun ShumActionRow(
    title: String,
    icon: ImageVector,
    onClick: () -> Unit,
    subtitle: String? = null,
    enabled: Boolean = true,
    destructive: Boolean = false,
    testTag: String? = null,
) {
    // The error ink colours only the icon and the title; the subtitle stays muted even on a
    // destructive row.
    val ink = if (destructive) AppAppearance.tokens.error else numberInk
    // The modifier order matters. clickable comes before padding, so the whole 56 dp-minimum row,
    // padding included, is the touch target. A disabled row ignores taps and fades to 45%.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).tagged(testTag)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = ink)
        // weight(1f) gives the text column all the width left after the icon, with a 14 dp gap
        // before it.
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            if (subtitle != null) Text(subtitle, color = numberMuted, fontSize = 13.sp)
        }
    }
}

/**
 * A Material Icon with a 24 dp size chained after the caller's modifier. The tint defaults to the
 * surrounding content colour.
 */
@Composable
fun ShumIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = Icon(imageVector, contentDescription, modifier.size(24.dp), tint)

/**
 * A plain Text in the message font. The size is a whole number of sp, and every parameter must be
 * passed.
 */
@Composable
fun ShumText(text: String, size: Int, color: Color, align: TextAlign, weight: FontWeight) =
    Text(text, color = color, fontSize = size.sp, textAlign = align, fontWeight = weight, fontFamily = uzelMessageFontFamily)

/** Choice tile: ink frame when selected, a faint one otherwise. */
@Composable
fun ShumRadioTile(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(12.dp),
    content: @Composable () -> Unit,
) {
    // Uses the selectable Surface overload, so the tile reports its selected state as well as its
    // click. A selected tile gets the blue fill and a 2 dp ink frame; an unselected one gets paper
    // and a 1 dp muted frame at 42% alpha.
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        shape = NumberShapes.Small,
        color = if (selected) numberBlue else numberPaper,
        contentColor = numberInk,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) numberInk else numberMuted.copy(alpha = .42f)),
    ) {
        // The content is centred within the padding, which is 12 dp on every side by default.
        Box(Modifier.padding(contentPadding), contentAlignment = Alignment.Center) { content() }
    }
}
