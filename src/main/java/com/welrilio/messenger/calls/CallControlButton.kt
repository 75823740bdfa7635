/*
 * Draws the in-call control buttons and the tray that arranges them. CallControl builds one round
 * button: it picks a size and a surface from the glyph, then layers an icon, an optional slash and
 * an optional selection ring, and shrinks slightly while pressed. CallLabeledControl puts a
 * caption under any control. CallControlsPanel turns a CallUi into a grid of microphone, audio
 * route, gesture and optional camera buttons inside a tray, then places the hang-up button beneath
 * it. Each button is given enabled false when call.live is false.
 */
package com.welrilio.messenger.calls

import android.animation.ValueAnimator
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.ui.KitArt
import com.welrilio.messenger.ui.CallKitFont

/**
 * Renders one circular call button whose look comes mostly from icon: HANGUP gets the danger
 * surface and the largest size, CAMERA_OFF a plain grey circle, and every other glyph the kit
 * surface. The default tag turns the glyph name into a test tag, so CallGlyph.HANGUP yields
 * "call-control-hangup". The default for compact is computed from icon, so the expand, collapse,
 * minimize and switch-camera glyphs become small buttons unless a caller overrides it.
 */
@Composable
internal fun CallControl(
    icon: CallGlyph,
    label: String,
    onClick: () -> Unit,
    fill: Color = CallInk,
    tint: Color = CallPaper,
    large: Boolean = false,
    state: String? = null,
    modifier: Modifier = Modifier,
    tag: String = "call-control-${icon.name.lowercase()}",
    artwork: String? = null,
    enabled: Boolean = true,
    selected: Boolean = false,
    compact: Boolean = icon in setOf(CallGlyph.EXPAND, CallGlyph.COLLAPSE, CallGlyph.MINIMIZE, CallGlyph.SWITCH_CAMERA),
) {
    // warning marks the hang-up button. slashed covers the two "off" glyphs, though only MUTED
    // actually receives the slash overlay below.
    val warning = icon == CallGlyph.HANGUP
    val slashed = icon == CallGlyph.MUTED || icon == CallGlyph.CAMERA_OFF
    // Size takes the first match: large or hang-up gives 72dp, compact gives 48dp, and anything
    // else gives 64dp. The inner content is 4dp smaller, so a regular button draws its art at 60dp
    // inside a 64dp touch target.
    val size = if (large || warning) 72.dp else if (compact) 48.dp else 64.dp
    val contentSize = size - 4.dp
    // The interaction source is remembered so that one instance feeds both clickable and the
    // pressed state across recompositions.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // While pressed, the content shrinks to 96% over 70ms and returns over 110ms. When the system
    // has animators disabled, areAnimatorsEnabled is false and the target stays 1, so no scaling
    // happens.
    val scale by animateFloatAsState(
        targetValue = if (pressed && ValueAnimator.areAnimatorsEnabled()) 0.96f else 1f,
        animationSpec = tween(durationMillis = if (pressed) 70 else 110),
        label = "call-control-press",
    )
    // The outer box owns the fixed size, click handling and accessibility. Indication is null, so
    // there is no ripple and the scale animation is the only press feedback. A disabled button is
    // dimmed to 42% alpha and stops receiving clicks.
    Box(
        modifier
            .size(size)
            .alpha(if (enabled) 1f else 0.42f)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                contentDescription = label
                // stateDescription is set only when a state string was given, so buttons without
                // one expose just their label.
                state?.let { stateDescription = it }
            }
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // Scaling is applied through graphicsLayer on this inner box only, so the pressed shrink
        // changes neither the layout nor the touch area of the outer box.
        Box(
            Modifier
                .size(contentSize)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                },
            contentAlignment = Alignment.Center,
        ) {
            if (warning) {
                Image(
                    painter = painterResource(R.drawable.shumim_call_surfaces_danger),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                )
            } else if (icon == CallGlyph.CAMERA_OFF) {
                // CAMERA_OFF uses a flat grey circle instead of the kit surface. Its glyph is then
                // drawn in CallPaper so it stays visible on that circle.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0xFF566056), CircleShape),
                )
            } else {
                // The kit surface is looked up by key with a 192 size cap, and the lambda passed
                // to it draws a plain CallInk circle.
                KitArt(
                    key = "call-controls/surface",
                    modifier = Modifier.fillMaxSize(),
                    maximum = 192,
                ) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(CallInk, CircleShape),
                    )
                }
            }
            // Icon art is resolved below in a fixed order: CAMERA_OFF first, then a kit asset
            // name, then a bundled vector, then CallIcon. MICROPHONE and MUTED share the
            // microphone asset and differ only by the slash overlay.
            val assetName = when (icon) {
                CallGlyph.MICROPHONE, CallGlyph.MUTED -> "microphone"
                CallGlyph.TOUCH -> "touch"
                CallGlyph.SWITCH_CAMERA -> "switch-camera"
                else -> null
            }
            // CAMERA and CAMERA_OFF share a vector, but CAMERA_OFF never reaches it because its
            // own branch is taken first.
            val vector = when (icon) {
                CallGlyph.PHONE -> R.drawable.shumim_call_glyphs_earpiece
                CallGlyph.HANGUP -> R.drawable.shumim_call_glyphs_hangup
                CallGlyph.SPEAKER -> R.drawable.shumim_call_glyphs_speaker
                CallGlyph.HEADSET -> R.drawable.shumim_call_glyphs_headphones
                CallGlyph.BLUETOOTH -> R.drawable.shumim_call_glyphs_bluetooth
                CallGlyph.CAMERA, CallGlyph.CAMERA_OFF -> R.drawable.shumim_call_glyphs_camera
                CallGlyph.EXPAND -> R.drawable.shumim_call_glyphs_fullscreen
                CallGlyph.COLLAPSE -> R.drawable.shumim_call_glyphs_restore
                CallGlyph.MINIMIZE -> R.drawable.shumim_call_glyphs_minimize
                else -> null
            }
            // Icon sizes follow the same first-match order: HANGUP 40dp, compact 30dp, glyphs
            // without a kit asset 38dp, kit assets 40dp. For example, SPEAKER gets 38dp and
            // MICROPHONE 40dp, while SWITCH_CAMERA has an asset but is compact by default and gets
            // 30dp.
            val iconSize = when {
                warning -> 40.dp
                compact -> 30.dp
                assetName == null -> 38.dp
                else -> 40.dp
            }
            if (icon == CallGlyph.CAMERA_OFF) {
                CallIcon(icon, CallPaper, Modifier.size(iconSize))
            } else if (assetName != null) {
                KitArt(
                    key = "call-controls/$assetName",
                    modifier = Modifier.size(iconSize),
                    maximum = 192,
                )
            } else if (vector != null) {
                // Vector images carry no content description because the outer box's semantics
                // already describe the button.
                Image(painterResource(vector), null, Modifier.size(iconSize))
            } else {
                // Any glyph that matches neither table is drawn by CallIcon in CallInk.
                CallIcon(icon, CallInk, Modifier.size(iconSize))
            }
            // The slash is drawn after the icon so it sits on top of it. Because CAMERA_OFF is
            // excluded, this applies only to MUTED.
            if (slashed && icon != CallGlyph.CAMERA_OFF) {
                Image(
                    painter = painterResource(R.drawable.shumim_call_overlays_slash),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The selected ring also appears whenever fill is CallLime, even when selected is
            // false.
            if (selected || fill == CallLime) {
                // The ring is drawn last, at full content size, so it overlays the surface, icon
                // and slash.
                Image(
                    painter = painterResource(R.drawable.shumim_call_overlays_selected),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

/**
 * Stacks a control above a centred 13sp caption, with 4dp between them. The caption's semantics
 * are cleared, so screen readers hear only the control's own label and state, not the caption as
 * well.
 */
@Composable
fun CallLabeledControl(
    caption: String,
    modifier: Modifier = Modifier,
    control: @Composable () -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        control()
        Text(
            text = caption,
            modifier = Modifier.clearAndSetSemantics { },
            color = CallPaper,
            fontSize = 13.sp,
            fontFamily = CallKitFont,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Builds the in-call controls from a CallUi snapshot. Every action goes to the passed callbacks,
 * and the panel itself holds no state.
 */
@Composable
fun CallControlsPanel(
    call: CallUi,
    onMute: () -> Unit,
    onRoute: () -> Unit,
    onEnd: () -> Unit,
    onToggleCamera: () -> Unit,
    onTouch: (() -> Unit)?,
    touchActive: Boolean = false,
) {
    // secondary holds the tray buttons as composable lambdas, so they can be counted and split
    // into rows before any of them is composed. It always has microphone, audio route and
    // gestures, plus camera when that is shown, so its size is 3 or 4.
    val secondary = buildList<@Composable () -> Unit> {
        add {
            CallLabeledControl(uiText(R.string.call_screen_microphone, "Микрофон")) {
                // The mic icon, label and state all flip on call.muted: the label names the action
                // a tap performs, while state names the current condition.
                CallControl(
                    icon = if (call.muted) CallGlyph.MUTED else CallGlyph.MICROPHONE,
                    label = if (call.muted) uiText(R.string.copy_d29f9881f890, "Включить микрофон") else uiText(R.string.copy_d11b94e2ddb0, "Выключить микрофон"),
                    state = if (call.muted) uiText(R.string.copy_007591dab14e, "Микрофон выключен") else uiText(R.string.copy_3ba07e500137, "Микрофон включён"),
                    onClick = onMute,
                    enabled = call.live,
                )
            }
        }
        add {
            CallLabeledControl(
                when (call.route) {
                    CallAudioRoute.EARPIECE -> uiText(R.string.call_screen_earpiece, "Телефон")
                    CallAudioRoute.SPEAKER -> uiText(R.string.call_screen_speaker, "Динамик")
                    CallAudioRoute.HEADSET -> uiText(R.string.call_screen_headset, "Наушники")
                    CallAudioRoute.BLUETOOTH -> "Bluetooth"
                },
            ) {
                // The route button's state comes straight from call.route.label and its icon from
                // call.route.glyph.
                CallControl(
                    icon = call.route.glyph,
                    label = uiText(R.string.copy_5b0945d4f6ac, "Выбрать вывод звука"),
                    state = call.route.label,
                    onClick = onRoute,
                    tag = "call-audio-route",
                    enabled = call.live,
                )
            }
        }
        add {
            CallLabeledControl(uiText(R.string.call_screen_gestures, "Жесты")) {
                // Gestures are disabled when no onTouch handler is given, and the safe call makes
                // a click a no-op in that case.
                TouchCallButton(
                    enabled = call.live && onTouch != null,
                    selected = touchActive,
                    action = { onTouch?.invoke() },
                )
            }
        }
        // The camera button is shown if any of these four flags holds, but it is enabled only when
        // videoSupported is also true. It can therefore appear dimmed, for example when
        // call.video.remote is set but videoSupported is false.
        if (call.videoSupported || call.videoCall || call.video.remote || call.cameraWanted) {
            add {
                CallLabeledControl(uiText(R.string.call_screen_camera, "Камера")) {
                    CallControl(
                        icon = if (call.cameraWanted) CallGlyph.CAMERA else CallGlyph.CAMERA_OFF,
                        label = if (call.cameraWanted) uiText(R.string.copy_eea6845d4c5f, "Выключить камеру") else uiText(R.string.copy_e27e9e513741, "Включить камеру"),
                        state = if (call.cameraWanted) uiText(R.string.copy_c662a3fcce4e, "Камера включена") else uiText(R.string.copy_8d4755b0dc1f, "Камера выключена"),
                        tag = "toggle-call-camera",
                        selected = call.cameraWanted,
                        enabled = call.live && call.videoSupported,
                        onClick = onToggleCamera,
                    )
                }
            }
        }
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Two columns when the controls don't fit in one row (76dp each plus 16dp) or the font is scaled up.
        val columns = if (maxWidth < (76 * secondary.size + 16).dp || LocalDensity.current.fontScale >= 1.5f) 2 else secondary.size
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The tray is a translucent rounded panel that holds only the secondary buttons. The
            // hang-up button sits outside it, below.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(CallTray.copy(alpha = .88f), RoundedCornerShape(28.dp))
                    .border(
                        width = 1.dp,
                        color = CallPaper.copy(alpha = .06f),
                        shape = RoundedCornerShape(28.dp),
                    )
                    .padding(horizontal = 8.dp, vertical = 14.dp)
                    .testTag("call-controls-tray"),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // chunked splits the list into rows of the chosen column count. Four controls in
                // two columns make two rows of two, while three controls give a row of two and a
                // row of one.
                secondary.chunked(columns).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each cell takes an equal weight of its row, so a lone control in the
                        // last row is centred across the full width rather than aligned to the
                        // first column.
                        row.forEach { control ->
                            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { control() }
                        }
                    }
                }
            }
            // The hang-up button is always rendered, 18dp below the tray, and like the others it
            // is disabled when the call is not live.
            CallLabeledControl(uiText(R.string.call_screen_end, "Завершить")) {
                CallControl(
                    icon = CallGlyph.HANGUP,
                    label = uiText(R.string.copy_69d141da0301, "Завершить звонок"),
                    onClick = onEnd,
                    enabled = call.live,
                )
            }
        }
    }
}
