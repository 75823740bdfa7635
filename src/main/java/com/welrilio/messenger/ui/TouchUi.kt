/*
 * Draws the touch feature in Compose: an entry card with two animated fingers, and a full-screen
 * dialog that runs a live touch session. TouchOverlay collects sessions.notice, sessions.state,
 * sessions.link and calls.state with lifecycle awareness. While the session state is null it shows
 * at most the notice dialog. In the "Вы вместе" stage it hosts a TouchSurface fed by
 * sessions::points and the link's remote points, and guards the dialog window with
 * TouchWindowProtection; every other stage shows the finger animation and, for an incoming
 * invitation, accept and decline buttons. The haptics choice is kept in the "touch_preferences"
 * shared preferences.
 */
package com.welrilio.messenger.ui

import android.animation.ValueAnimator
import android.content.Context
import android.os.Vibrator
import android.view.WindowManager
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.welrilio.messenger.R
import com.welrilio.messenger.calls.AudioCalls
import com.welrilio.messenger.calls.CallControl
import com.welrilio.messenger.calls.CallGlyph
import com.welrilio.messenger.calls.VideoPreviewPosition
import com.welrilio.messenger.calls.VisibleVideoCall
import com.welrilio.messenger.calls.CallVideoPane
import com.welrilio.messenger.calls.glyph
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.touch.TouchGestureSettings
import com.welrilio.messenger.touch.TouchPalette
import com.welrilio.messenger.touch.TouchSessions
import com.welrilio.messenger.touch.TouchStage
import com.welrilio.messenger.touch.TouchSurface
import com.welrilio.messenger.touch.TouchWindowProtection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * Public so that other screens can share the touch palette; TouchPaper is also the default text
 * colour inside the overlay.
 */
val TouchPaper = Color(0xFFF4EDDA)
val TouchInk = Color(0xFF20251F)
val TouchSage = Color(0xFFA7B994)
/**
 * Private because only the spark strokes of FingerIllustration use it, alternating with TouchSage.
 */
private val TouchClay = Color(0xFFC58564)

/**
 * Entry card for the touch feature. The whole row is one click target with the Button role, and
 * active only decides whether the finger illustration animates or shows its still frame.
 */
@Composable
fun TouchChoice(active: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(TouchSage.copy(.26f))
            .clickable(role = Role.Button, onClick = onClick).testTag("touch-choice"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weights 1 and 1.12 give the illustration slightly less than half of the row's width, and
        // the text column takes the rest.
        FingerIllustration(active, Modifier.weight(1f).height(112.dp))
        Column(
            Modifier.weight(1.12f).padding(end = 8.dp).padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(uiText(R.string.copy_7de19663feb1, "Потрогать"), color = chatHeaderInk, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            Text(uiText(R.string.copy_5f1c8e997a60, "Касания вживую"), color = chatHeaderInk, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            Box(Modifier.width(60.dp).height(3.dp).background(Color(0xFF687B51), RoundedCornerShape(2.dp)))
        }
    }
}

/**
 * Animates two finger bitmaps that approach, touch with a burst of sparks and part again. Phase
 * counts milliseconds through a 4 000 ms linear loop. When active is false or system animators are
 * disabled, phase is fixed at 1 800, which falls in the touching hold: progress is 1 and bloom is
 * sin(300·π/750)² ≈ 0.90, so the still frame shows the fingers touching with sparks.
 */
@Composable
private fun FingerIllustration(active: Boolean, modifier: Modifier) {
    // kitBitmap may return null while the image is not loaded; drawFinger then skips that finger
    // instead of failing.
    val left = kitBitmap("touch/left", 850)
    val right = kitBitmap("touch/right", 850)
    val phase = if (active && ValueAnimator.areAnimatorsEnabled()) {
        rememberInfiniteTransition("fingertips").animateFloat(
            0f,
            4_000f,
            infiniteRepeatable(tween(4_000, easing = LinearEasing)),
            "finger-phase",
        ).value
    } else 1_800f
    Canvas(modifier) {
        // Timeline in milliseconds: 0–650 apart, 650–1 500 approach, 1 500–2 250 touching, 2 250–3
        // 200 parting, 3 200–4 000 apart. For example, phase 1 075 gives (1 075−650)/850 = 0.5,
        // and smooth(0.5) = 0.5, so the fingers are halfway together.
        val progress = when {
            phase < 650f -> 0f
            phase < 1_500f -> smooth((phase - 650f) / 850f)
            phase < 2_250f -> 1f
            phase < 3_200f -> 1f - smooth((phase - 2_250f) / 950f)
            else -> 0f
        }
        // Bloom is non-zero only during the hold. It rises from 0 at 1 500 to 1 at 1 875 and falls
        // back to 0 at 2 250, so the sparks pulse once for each touch.
        val bloom = if (phase in 1_500f..2_250f) sin((phase - 1_500f) * PI.toFloat() / 750f).pow(2) else 0f
        // The outer clip keeps sparks and finger images that overhang the 512×288 design box from
        // drawing outside the canvas.
        withTransform({ clipRect(0f, 0f, size.width, size.height) }) {
            // All drawing below uses a fixed 512×288 design space, stretched separately on each
            // axis to the canvas, so a canvas with another aspect ratio distorts the art instead
            // of cropping it.
            withTransform({ scale(size.width / 512f, size.height / 288f, Offset.Zero) }) {
                // At progress 0 the left anchor sits at (202, 143) and the right at (252, 163). At
                // progress 1 both reach (226–228, 148), the point the sparks radiate from.
                val separation = 24f * (1f - progress)
                drawFinger(bloom, left, 226f - separation, 148f - 5f * (1f - progress), 2f, false)
                drawFinger(bloom, right, 228f + separation, 148f + 15f * (1f - progress), 36.67f, true)
                if (bloom > 0f) {
                    // Six strokes form two fans of three. Indexes 0–2 point at −2.1, −1.72 and
                    // −1.34 rad, and indexes 3–5 get an extra 1.7 rad, giving 0.74, 1.12 and 1.5.
                    // Each stroke starts 30–40 units out as bloom grows, is 13 units long, and
                    // fades with alpha = bloom.
                    repeat(6) { index ->
                        val angle = -2.1f + index * .38f + if (index >= 3) 1.7f else 0f
                        val radius = 30f + 10f * bloom
                        val color = if (index % 2 == 0) TouchClay else TouchSage
                        drawLine(
                            color,
                            Offset(228f + cos(angle) * radius, 148f + sin(angle) * radius),
                            Offset(228f + cos(angle) * (radius + 13f), 148f + sin(angle) * (radius + 13f)),
                            4f,
                            StrokeCap.Round,
                            alpha = bloom,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Quintic smootherstep 6t⁵−15t⁴+10t³ on an input clamped to 0..1. Its slope and curvature are zero
 * at both ends, so motion eases in and out without jumps. Example: smooth(0.25) = 0.015625·6.625 ≈
 * 0.104.
 */
private fun smooth(value: Float): Float {
    val t = value.coerceIn(0f, 1f)
    return t * t * t * (t * (t * 6f - 15f) + 10f)
}

/**
 * Draws one finger around an anchor point. It translates to (x, y), rotates by angle degrees about
 * the anchor, then scales about the anchor, so the squash at full bloom (1.2% narrower, 2.7%
 * taller) keeps the fingertip in place. A left finger's image extends rightward from the anchor
 * (offset −1) and a right finger's image extends leftward (offset −311), with the anchor 55 units
 * down its 103-unit height.
 */
private fun DrawScope.drawFinger(
    bloom: Float,
    image: ImageBitmap?,
    x: Float,
    y: Float,
    angle: Float,
    left: Boolean,
) {
    val bitmap = image ?: return
    withTransform({ translate(x, y) }) {
        withTransform({ rotate(angle, Offset.Zero) }) {
            withTransform({ scale(1f - .012f * bloom, 1f + .027f * bloom, Offset.Zero) }) {
                drawImage(bitmap, dstOffset = IntOffset(if (left) -1 else -311, -55), dstSize = IntSize(312, 103))
            }
        }
    }
}

/**
 * Full-screen touch session overlay, plus any pending notice. The notice dialog is composed before
 * the null check on session state, so a notice can still be shown after the session has ended.
 */
@Composable
fun TouchOverlay(sessions: TouchSessions, calls: AudioCalls) {
    val notice by sessions.notice.collectAsStateWithLifecycle()
    notice?.let { message ->
        ShumAlertDialog(
            onDismissRequest = sessions::dismissNotice,
            confirmButton = { ShumSettingsButton(onClick = { sessions.dismissNotice() }) { Text(uiText(R.string.copy_7578c6df512d, "Понятно")) } },
            text = { Text(message) },
        )
    }
    // With no session nothing below is composed. Leaving composition disposes the effects inside
    // the Dialog, which clears the screen-on flag, closes the window protection and hides video
    // controls.
    val ui = sessions.state.collectAsStateWithLifecycle().value ?: return
    val link by sessions.link.collectAsStateWithLifecycle()
    // A call only joins this overlay when it is live and belongs to the same chat as the touch
    // session; any other call is treated as absent.
    val audioCall = calls.state.collectAsStateWithLifecycle().value
        ?.takeIf { it.live && it.chat == ui.chat }
    // Keyed by the session id, so each new session starts with a fresh preview position for the
    // video pane.
    val preview = remember(ui.id) { VideoPreviewPosition() }
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("touch_preferences", Context.MODE_PRIVATE) }
    // Defaults to on when nothing is stored. The Switch below writes changes back to the same key.
    var haptics by remember { mutableStateOf(preferences.getBoolean("haptics", true)) }
    val paper = kitBitmap("touch/v3-print", 288)
    val dust0 = kitBitmap("touch/v3-dust-0", 128)
    val dust1 = kitBitmap("touch/v3-dust-1", 128)
    val dust2 = kitBitmap("touch/v3-dust-2", 128)
    val dust3 = kitBitmap("touch/v3-dust-3", 128)
    // Null bitmaps are dropped, so this list can have fewer than four entries while images are
    // still loading. The surface only receives artwork once the size reaches 4 and paper is
    // loaded.
    val dust = remember(dust0, dust1, dust2, dust3) {
        listOfNotNull(dust0, dust1, dust2, dust3).map { it.asAndroidBitmap() }
    }
    // Loaded off the main thread and restarted when the chat changes. The avatar stays null, as
    // passed to AvatarImage, until loading finishes.
    val avatar by produceState<String?>(null, ui.chat) { value = withContext(Dispatchers.IO) { loadAvatarId(context, ui) } }
    // Keyed by the session id, so the interruption hint and the help dialog reset for each new
    // session.
    var interrupted by remember(ui.id) { mutableStateOf(false) }
    var help by remember(ui.id) { mutableStateOf(false) }
    // Taps outside the dialog are ignored, but the back key still reaches onDismissRequest and
    // ends the session. Because the window does not fit system windows, the column adds
    // safeDrawingPadding itself.
    val dialogProperties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    Dialog(
        onDismissRequest = sessions::end,
        properties = dialogProperties,
    ) {
        // The dialog window is reached through the view's parent. If that parent is not a
        // DialogWindowProvider, the window is null and both window effects do nothing.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        // Keeps the screen awake for as long as the overlay is shown, and removes the flag when
        // the dialog leaves composition or its window changes.
        DisposableEffect(dialogWindow) {
            dialogWindow?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            onDispose { dialogWindow?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }
        // Protection exists only during the "Вы вместе" stage. A change of stage or window
        // disposes the old effect, which closes any protection before a new one may be created.
        DisposableEffect(dialogWindow, ui.stage) {
            val protection = if (ui.stage == "Вы вместе" && dialogWindow != null) {
                TouchWindowProtection(dialogWindow)
            } else null
            onDispose { protection?.close() }
        }
        // These effects live only while a matching call exists. When the call ends or the session
        // id changes, disposal calls hideVideoControls.
        audioCall?.let { call ->
            VisibleVideoCall(calls, call)
            LaunchedEffect(ui.id) { calls.observeVideoControls() }
            DisposableEffect(ui.id) { onDispose { calls.hideVideoControls() } }
        }
        ProvideTextStyle(MaterialTheme.typography.bodyMedium.copy(color = TouchPaper, fontFamily = SettingsKitFont)) {
        // The solid colour shows beneath and around the cropped paper art.
        Box(Modifier.fillMaxSize().background(Color(0xFF202820))) {
            KitArt("touch/v3-paper", Modifier.matchParentSize(), 1_440, ContentScale.Crop)
            Column(
                Modifier.fillMaxSize().safeDrawingPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp).testTag("touch-screen"),
                verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AvatarImage(avatar, uiText(R.string.copy_f8b3328d9047, "Аватар {0}", ui.name), Modifier.size(48.dp))
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(ui.name, fontSize = 20.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        // Shows the waiting text while the link reports a delay, and otherwise the
                        // feature title.
                        Text(
                            if (link.delayed) uiText(R.string.copy_93d67b72b60e, "Ждём связь…")
                            else uiText(R.string.copy_7de19663feb1, "Потрогать"),
                            color = TouchPaper, fontSize = 22.sp, fontFamily = CallKitFont,
                        )
                    }
                    IconButton(onClick = { help = true }, modifier = Modifier.semantics { contentDescription = uiText(R.string.copy_c1d4b2baf1e9, "Помощь с системными жестами") }) { Text("?") }
                    IconButton(onClick = sessions::end, modifier = Modifier.semantics { contentDescription = uiText(R.string.copy_9d912bc7bc84, "Завершить касания") }) { Text("×") }
                }
                audioCall?.let { call ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        var elapsed by remember(call.id) { mutableLongStateOf(0L) }
                        val owner = LocalLifecycleOwner.current
                        val lifecycle = owner.lifecycle
                        // Ticks the call duration in seconds while the screen is visible.
                        LaunchedEffect(call.id, call.connectedAt, lifecycle) {
                            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                                while (true) {
                                    elapsed = call.connectedAt?.let { (android.os.SystemClock.elapsedRealtime() - it) / 1_000L } ?: 0L
                                    delay(1_000L)
                                }
                            }
                        }
                        // Minutes and zero-padded seconds: elapsed 125 gives 125/60 = 2 and 125%60
                        // = 5, shown as "2:05".
                        Text((if (call.videoCall) uiText(R.string.copy_f92fafb4c00a, "Видео") else uiText(R.string.copy_ed1611ab756b, "Разговор")) + " · %d:%02d".format(elapsed / 60, elapsed % 60), modifier = Modifier.weight(1f), fontSize = 12.sp)
                        CallControl(if (call.muted) CallGlyph.MUTED else CallGlyph.MICROPHONE, uiText(R.string.copy_f03841529528, "Микрофон"), calls::mute)
                        CallControl(call.route.glyph, uiText(R.string.copy_dfcbfc53aafb, "Устройство звука"), { calls.cycleAudioRoute() })
                        CallControl(CallGlyph.HANGUP, uiText(R.string.copy_69d141da0301, "Завершить звонок"), calls::end, Color(0xFFBD4C39))
                    }
                    // The video pane appears only for a video call whose video is ready, and sits
                    // at the end of the column at a fixed 132×100 dp.
                    if (call.video.ready && call.videoCall) {
                        CallVideoPane(calls, call, Modifier.height(100.dp).align(Alignment.End).width(132.dp), preview)
                    }
                }
                // Legend for the shared surface. The two colours swap on ui.incoming, in the same
                // way as the local and remote colours given to the surface below.
                if (ui.stage == "Вы вместе") {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            uiText(R.string.copy_811cc45819f5, "● Ты"),
                            color = Color(if (ui.incoming) 0xFFDDA088 else 0xFFF1C4AA),
                            fontSize = 13.sp,
                        )
                        Text(
                            "● ${ui.name}",
                            Modifier.weight(1f).padding(start = 16.dp),
                            color = Color(if (ui.incoming) 0xFFF1C4AA else 0xFFDDA088),
                            fontSize = 13.sp,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                // Every stage except "Вы вместе" shows an animated waiting or invitation layout
                // instead of the surface.
                if (ui.stage != "Вы вместе") {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Column(verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            FingerIllustration(true, Modifier.width(260.dp).height(146.dp))
                            Text(
                                if (ui.incoming && ui.stage == "Приглашение к касаниям") uiText(R.string.copy_cbdf82d1c77a, "{0} приглашает встретиться пальцами", ui.name)
                                else TouchStage.display(ui.stage),
                            )
                            // The progress tape is hidden only for an incoming invitation, which
                            // waits on the user's own answer rather than on the network.
                            if (!(ui.incoming && ui.stage == "Приглашение к касаниям")) SignalTapeProgress()
                            Text(uiText(R.string.copy_e2c2bcb16b09, "Общее поле касаний · до четырёх пальцев"), color = TouchSage, fontSize = 12.sp)
                            if (ui.incoming && ui.stage == "Приглашение к касаниям") {
                                Button(onClick = sessions::accept, modifier = Modifier.testTag("accept-touch"), colors = ButtonDefaults.buttonColors(containerColor = TouchSage, contentColor = TouchInk)) { Text("Принять") }
                                // Declining does the same as closing: it ends the session through
                                // sessions.end.
                                TextButton(onClick = { sessions.end() }) { Text("Отказаться") }
                            }
                        }
                    }
                } else {
                    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // Picks the largest 360:540 box that fits. For example, with 400 dp of
                        // width and 480 dp of height, 480·360/540 = 320 dp wide, which gives a
                        // 320×480 surface.
                        val width = minOf(maxWidth, maxHeight * 360f / 540f)
                        Box(Modifier.width(width).aspectRatio(360f / 540f), contentAlignment = Alignment.TopStart) {
                            // The factory creates the TouchSurface once. update runs again
                            // whenever state it reads changes (haptics, link, ui, artwork) and
                            // reapplies every setting. Remote points count as live only when the
                            // link is ready and not delayed. onRelease clears the surface when the
                            // view leaves composition.
                            AndroidView(
                                factory = { TouchSurface(it) },
                                modifier = Modifier.fillMaxSize().testTag("touch-surface"),
                                update = { surface ->
                                surface.setChanged(sessions::points)
                                surface.setHaptics(haptics)
                                if (paper != null && dust.size == 4) surface.artwork(paper.asAndroidBitmap(), dust)
                                surface.setGestureInterrupted { interrupted = true }
                                surface.setLocalColor(if (ui.incoming) TouchPalette.RECIPIENT else TouchPalette.INITIATOR)
                                surface.setRemoteColor(if (ui.incoming) TouchPalette.INITIATOR else TouchPalette.RECIPIENT)
                                surface.remote(link.remote, !link.delayed && link.ready)
                            }, onRelease = TouchSurface::clear,
                            )
                        }
                    }
                }
                // The surface reports an interrupted gesture through the callback above. The hint
                // then stays for the rest of the session and opens the same help dialog.
                if (interrupted) {
                    TextButton(onClick = { help = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Касание прервал системный жест") }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Checked once per composition of this row. A missing vibrator only adds a
                    // note; the switch still works and its value is still saved.
                    val hasVibrator = remember { context.getSystemService(Vibrator::class.java)?.hasVibrator() == true }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(uiText(R.string.copy_91d3863fbbd2, "Мягкий отклик"))
                        if (!hasVibrator) Text(uiText(R.string.copy_48fe97528556, "На этом устройстве нет вибрации"), color = TouchSage, fontSize = 11.sp)
                    }
                    // Updating haptics recomposes the AndroidView update, which passes the new
                    // value to the surface. apply() writes the preference asynchronously.
                    Switch(
                        checked = haptics,
                        onCheckedChange = { haptics = it; preferences.edit().putBoolean("haptics", it).apply() },
                        modifier = Modifier.testTag("touch-haptics"),
                        colors = SwitchDefaults.colors(checkedThumbColor = TouchInk, checkedTrackColor = TouchSage, uncheckedThumbColor = TouchPaper, uncheckedTrackColor = Color.Transparent, uncheckedBorderColor = TouchSage),
                    )
                }
                // The label changes when a call is running, but both versions only call
                // sessions.end; the call itself is ended separately through the hang-up control.
                OutlinedButton(
                    onClick = sessions::end, modifier = Modifier.fillMaxWidth().testTag("end-touch"),
                    border = BorderStroke(1.dp, TouchSage),
                ) { Text(if (audioCall != null) uiText(R.string.copy_932f869a3d1d, "К звонку · завершить касания") else uiText(R.string.copy_9d912bc7bc84, "Завершить касания"), color = TouchPaper) }
                Text(uiText(R.string.copy_6785f4b2310b, "Касания зашифрованы"), Modifier.align(Alignment.CenterHorizontally), color = TouchSage, fontSize = 10.sp)
            }
        }
        }
        // Shown over the overlay from the header "?" button or the interruption hint. The confirm
        // button closes it and opens the gesture settings through TouchGestureSettings.open, while
        // the dismiss button only closes it.
        if (help) {
            ShumAlertDialog(
                onDismissRequest = { help = false },
                confirmButton = {
                    ShumSettingsButton(onClick = {
                        help = false
                        TouchGestureSettings.open(context)
                    }) { Text(uiText(R.string.copy_f6e8f9820258, "Открыть настройки")) }
                },
                dismissButton = { ShumSettingsButton(onClick = { help = false }, gold = true) { Text(uiText(R.string.copy_75cca40cac45, "Завершить")) } },
                title = { Text(uiText(R.string.copy_1f279cd1ca53, "Не путайте с системным жестом")) },
                text = { Text(uiText(R.string.copy_c2aca0539844, "Встряхнуть, раз прикоснуться, два и четыре прикосновения, прикоснуться и удержать, гладить, прикоснуться три раза — это жесты вашего телефона. В шторе всё равно останется понемногу: сенсоры, антианимации, звонки и TalkBack.")) },
            )
        }
    }
}
