/*
 * Supplies the paper-and-ink kit of the number screens: colours, shapes, a theme, a full-screen
 * dialog, a page scaffold, and cards, buttons, notes, rules and symbols. The colours are getters
 * that read AppAppearance.tokens on every access, so they follow the current appearance instead of
 * keeping the first value. NumberPage wraps itself in NumberDesign, so its content gets the kit's
 * Material colours, typography and ink as default content colour. The other pieces read the colour
 * getters directly. Symbols are vector paths whose points lie between 0 and 24, and NumberSymbol
 * tints them with ink.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welrilio.messenger.data.formatShumNumber

/** Number-kit colours follow the selected appearance on every read. */
val numberBackground: Color get() = AppAppearance.tokens.background
/**
 * Paper takes the chat chrome colour of the appearance.
 */
val numberPaper: Color get() = AppAppearance.tokens.chat.chrome
val numberInk: Color get() = AppAppearance.tokens.text
/**
 * Blue takes the outgoing bubble colour, so filled buttons and the number plate match own-message
 * bubbles.
 */
val numberBlue: Color get() = AppAppearance.tokens.chat.outgoingBubble
val numberMuted: Color get() = AppAppearance.tokens.secondary
val numberButterChiffon: Color get() = AppAppearance.tokens.advice

/**
 * Radii run 12, 9, 12 and 8dp from top start clockwise. NumberButton, NumberDigits and NumberInfo
 * share this shape.
 */
object NumberShapes {
    val Small = RoundedCornerShape(12.dp, 9.dp, 12.dp, 8.dp)
}

/**
 * Uses slightly different radii from NumberShapes.Small; only NumberCard uses it.
 */
private val CardShape = RoundedCornerShape(21.dp, 17.dp, 21.dp, 16.dp)

/** Theme of the number screens: paper, ink and the kit typography. */
@Composable
fun NumberDesign(content: @Composable () -> Unit) {
    // Starts from the appearance's colour scheme and replaces only background, surface and their
    // on-colours with kit colours.
    MaterialTheme(
        colorScheme = AppAppearance.tokens.colors.copy(
            background = numberBackground,
            onBackground = numberInk,
            surface = numberPaper,
            onSurface = numberInk,
        ),
        typography = ModernChats.typography,
    ) {
        // Text and icons with no explicit colour draw in ink.
        CompositionLocalProvider(LocalContentColor provides numberInk, content = content)
    }
}

/** Full-screen dialog that hosts a number page. */
@Composable
fun NumberDialog(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog span the whole width. decorFitsSystemWindows
    // = false lets it draw under the system bars, which is why NumberPage adds status and
    // navigation bar padding itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        content = content,
    )
}

/**
 * A page with a back arrow, a title and scrolling content. The scroll position starts over when
 * [animKey] changes, so each step of a flow opens at its top.
 */
@Composable
fun NumberPage(
    title: String,
    onBack: (() -> Unit)?,
    backEnabled: Boolean = true,
    animKey: Any? = null,
    backVisible: Boolean = true,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A new animKey creates a fresh ScrollState at 0. With the default null key the position is
    // kept for as long as the page stays composed.
    val scroll = remember(animKey) { ScrollState(0) }
    NumberDesign {
        Surface(Modifier.fillMaxSize(), color = numberBackground, contentColor = numberInk) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth().background(chatHeaderPaper).statusBarsPadding()
                        .heightIn(min = 56.dp).padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The arrow needs both onBack and backVisible; backEnabled only turns its
                    // clicks off.
                    if (onBack != null && backVisible) {
                        IconButton(onClick = onBack, enabled = backEnabled, modifier = Modifier.testTag("number-back")) {
                            NumberSymbol(NumberSymbolKind.Back, Modifier.size(24.dp))
                        }
                    }
                    Text(
                        title,
                        Modifier.weight(1f).padding(horizontal = 8.dp),
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 2,
                    )
                    // Actions run in the header's RowScope, after the title, which takes the
                    // remaining width through weight(1f).
                    actions?.invoke(this)
                }
                // weight(1f) gives the body the height left under the header, so verticalScroll
                // has a bounded viewport. The insets and padding come after the scroll modifier,
                // so they scroll with the content. The content is capped at 560dp and centred.
                Column(
                    Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).navigationBarsPadding()
                        .padding(20.dp).widthIn(max = 560.dp).align(Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    content = content,
                )
            }
        }
    }
}

/** A paper card; envelopes get a flap, folded sheets a turned corner and tags a punched hole. */
@Composable
fun NumberCard(
    kind: NumberPaperKind = NumberPaperKind.Sheet,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Read once here, so the drawBehind lambda captures the colour of this composition.
    val ink = numberInk
    Surface(
        modifier.fillMaxWidth(),
        shape = CardShape,
        color = numberPaper,
        contentColor = ink,
        shadowElevation = 2.dp,
        border = BorderStroke(1.5.dp, ink),
    ) {
        Column(
            Modifier.drawBehind {
                // Every mark uses a 1.5dp stroke at 35% of the ink alpha.
                val line = Stroke(1.5.dp.toPx())
                val faint = ink.copy(alpha = 0.35f)
                when (kind) {
                    // The flap is a V from both top corners down to a point 36dp below the top
                    // centre. The 44dp vertical padding keeps content below it.
                    NumberPaperKind.Envelope -> drawPath(Path().apply {
                        moveTo(0f, 0f); lineTo(size.width / 2f, 36.dp.toPx()); lineTo(size.width, 0f)
                    }, faint, style = line)
                    NumberPaperKind.Folded -> {
                        // Marks a 22dp square at the top end corner with two edges of a turned
                        // fold.
                        val fold = 22.dp.toPx()
                        drawPath(Path().apply {
                            moveTo(size.width - fold, 0f); lineTo(size.width - fold, fold); lineTo(size.width, fold)
                        }, faint, style = line)
                    }
                    // A 6dp-radius ring centred horizontally, 14dp below the top edge.
                    NumberPaperKind.Tag -> drawCircle(faint, 6.dp.toPx(), Offset(size.width / 2f, 14.dp.toPx()), style = line)
                    NumberPaperKind.Sheet -> Unit
                }
            }.padding(horizontal = 20.dp, vertical = if (kind == NumberPaperKind.Envelope) 44.dp else 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}

/**
 * Paper button of the number screens. Filled ones take the blue paper, secondary ones keep only a
 * faint frame; [asset] or [symbol] draws a picture before the text, and loading shows the tape.
 */
@Composable
fun NumberButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    secondary: Boolean = false,
    loading: Boolean = false,
    fullWidth: Boolean = true,
    filled: Boolean = false,
    symbol: NumberSymbolKind? = null,
    asset: String? = null,
) {
    // Disabled buttons are dimmed to 45% alpha. Loading also turns off clicks, but without
    // dimming.
    Surface(
        onClick = onClick,
        modifier = (if (fullWidth) modifier.fillMaxWidth() else modifier).heightIn(min = 52.dp)
            .alpha(if (enabled) 1f else 0.45f),
        enabled = enabled && !loading,
        shape = NumberShapes.Small,
        color = when {
            // Filled wins over secondary when both are set.
            filled -> numberBlue
            secondary -> Color.Transparent
            else -> numberPaper
        },
        contentColor = numberInk,
        border = BorderStroke(if (secondary) 1.dp else 1.5.dp, if (secondary) numberMuted else numberInk),
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Picture, symbol and loading tape can all appear together, in this order, before the
            // text.
            if (asset != null) KitArt(asset, Modifier.size(56.dp), 256)
            if (symbol != null) NumberSymbol(symbol, Modifier.size(24.dp))
            if (loading) InlineSignalTape()
            Text(text, fontWeight = FontWeight.Bold, fontSize = 17.sp, textAlign = TextAlign.Center)
        }
    }
}

/** A shum-number set large, in its grouped form. */
@Composable
fun NumberDigits(number: String, modifier: Modifier = Modifier) {
    // The number is shown through formatShumNumber on a blue plate the width of its container.
    Text(
        formatShumNumber(number),
        modifier.fillMaxWidth().background(numberBlue, NumberShapes.Small).padding(vertical = 12.dp),
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 2.sp,
        textAlign = TextAlign.Center,
    )
}

/** A note on the page; emphasized notes sit on butter paper with a warning mark. */
@Composable
fun NumberInfo(text: String, emphasized: Boolean = false) {
    Row(
        Modifier.fillMaxWidth()
            .background(if (emphasized) numberButterChiffon else Color.Transparent, NumberShapes.Small)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The warning mark appears only on emphasized notes.
        if (emphasized) NumberSymbol(NumberSymbolKind.Warning, Modifier.size(22.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Strong rules are 1.5dp at 60% of the ink alpha; plain ones are 1dp at 20%.
 */
@Composable
fun NumberRule(strong: Boolean = false) {
    HorizontalDivider(
        thickness = if (strong) 1.5.dp else 1.dp,
        color = numberInk.copy(alpha = if (strong) 0.6f else 0.2f),
    )
}

/**
 * A round bow from two curves between x 3 and 11, a shaft out to x 21 and two teeth of different
 * lengths.
 */
private val KeySymbol = outline("Key") {
    moveTo(11f, 12f); curveTo(11f, 17.3f, 3f, 17.3f, 3f, 12f); curveTo(3f, 6.7f, 11f, 6.7f, 11f, 12f); close()
    moveTo(11f, 12f); lineTo(21f, 12f); moveTo(17f, 12f); lineTo(17f, 15f); moveTo(20f, 12f); lineTo(20f, 14f)
}
/**
 * A circle made of two curves, with a check mark inside it.
 */
private val RestoredSymbol = outline("Restored") {
    moveTo(21f, 12f); curveTo(21f, 24f, 3f, 24f, 3f, 12f); curveTo(3f, 0f, 21f, 0f, 21f, 12f); close()
    moveTo(7.5f, 12f); lineTo(10.5f, 15f); lineTo(16.5f, 9f)
}
/**
 * A triangle with an upright stroke and a dot drawn as a segment 0.1 long.
 */
private val WarningSymbol = outline("Warning") {
    moveTo(12f, 3f); lineTo(22f, 20f); lineTo(2f, 20f); close()
    moveTo(12f, 9f); lineTo(12f, 14f); moveTo(12f, 17f); lineTo(12f, 17.1f)
}
/**
 * Two arcs and a dot, crossed by a diagonal slash from corner to corner.
 */
private val OfflineSymbol = outline("Offline") {
    moveTo(2f, 9f); curveTo(7.5f, 4f, 16.5f, 4f, 22f, 9f)
    moveTo(5.5f, 12.5f); curveTo(9f, 9.5f, 15f, 9.5f, 18.5f, 12.5f)
    moveTo(12f, 18f); lineTo(12f, 18.1f)
    moveTo(3f, 3f); lineTo(21f, 21f)
}
/**
 * A closed front sheet and the open visible edge of a sheet behind it.
 */
private val CopySymbol = outline("Copy") {
    moveTo(8f, 8f); lineTo(20f, 8f); lineTo(20f, 21f); lineTo(8f, 21f); close()
    moveTo(5f, 16f); lineTo(4f, 16f); lineTo(4f, 3f); lineTo(16f, 3f); lineTo(16f, 4f)
}

/** Ink symbols of the number screens. */
@Composable
fun NumberSymbol(kind: NumberSymbolKind, modifier: Modifier = Modifier) {
    // With no else branch, this when must cover every NumberSymbolKind, so a new kind does not
    // compile until it is mapped here.
    val vector: ImageVector = when (kind) {
        NumberSymbolKind.Key -> KeySymbol
        NumberSymbolKind.Lock -> ShumIcons.Lock
        NumberSymbolKind.Envelope -> ShumIcons.Envelope
        NumberSymbolKind.Restored -> RestoredSymbol
        NumberSymbolKind.Rejected -> ShumIcons.circleClose
        NumberSymbolKind.Clock -> ShumIcons.Clock
        NumberSymbolKind.Warning -> WarningSymbol
        NumberSymbolKind.Offline -> OfflineSymbol
        NumberSymbolKind.Back -> ShumIcons.Back
        NumberSymbolKind.Copy -> CopySymbol
    }
    // The symbols carry no content description and always draw in ink, whatever the surrounding
    // content colour.
    Icon(vector, null, modifier, tint = numberInk)
}
