/*
 * Draws a call button and a modal dialog where the user picks an audio call, a video call or an
 * optional touch choice. MegaphoneButton and PickerChoice load their images from assets on
 * Dispatchers.IO and draw nothing until the images arrive. CallPicker tracks whether the host
 * lifecycle is at least RESUMED and passes that flag to every choice, so the frame animations
 * start only while the screen is in front. Every choice closes the dialog before it runs its own
 * action.
 */
package com.welrilio.messenger.ui

import android.animation.ValueAnimator
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun MegaphoneButton(enabled: Boolean, onClick: () -> Unit) {
    val context = LocalContext.current
    // produceState starts at null and is keyed on the asset manager. If loading yields null, the
    // Box stays empty, but it is still sized, labelled and clickable.
    val megaphone = produceState<ImageBitmap?>(null, context.assets) {
        value = withContext(Dispatchers.IO) { loadMegaphoneBitmap(context.assets) }
    }.value
    Box(
        modifier = Modifier
            .size(48.dp)
            .testTag("call-picker-open")
            .semantics { contentDescription = uiText(R.string.copy_0701381c8c21, "Позвонить") }
            .then(if (AppAppearance.tokens.dark) Modifier.background(Color(0xFFF3E6CC), RoundedCornerShape(16.dp)) else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        megaphone?.let {
            Image(
                it,
                null,
                modifier = Modifier.fillMaxSize().padding(if (AppAppearance.tokens.dark) 3.dp else 0.dp).alpha(if (enabled) 1f else 0.40f),
            )
        }
    }
}

@Composable
fun CallPicker(name: String, avatarId: String?, close: () -> Unit, audio: () -> Unit, video: () -> Unit, touch: (() -> Unit)? = null) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The starting value is read from the current state, so the flag is correct before any
    // lifecycle event arrives.
    val active = remember {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycle) {
        // The observer ignores which event fired and re-reads the state each time, so any move
        // into or out of RESUMED updates the flag.
        val observer =
            LifecycleEventObserver { _, _ ->
                active.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            }
        lifecycle.addObserver(observer)
        // The observer is removed when the dialog leaves composition or when a new lifecycle
        // restarts this effect.
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Turning off the platform default width lets the Box below set the width: the full width
    // minus 16dp per side, capped at 440dp.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.widthIn(max = 440.dp).fillMaxWidth().padding(horizontal = 16.dp, vertical = 20.dp).testTag("call-picker"),
            contentAlignment = Alignment.TopStart,
        ) {
            // matchParentSize sizes the paper to the Box after the Column is measured, so the
            // paper itself never makes the dialog larger.
            KitPaper("touch/choice-paper", Modifier.matchParentSize(), 20.dp)
            Column(Modifier.padding(18.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With no avatarId, the 12dp spacer still stays in place, so the name is
                    // indented even without an avatar.
                    avatarId?.let { AvatarImage(it, null, Modifier.size(58.dp)) }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(name, fontSize = 23.sp, fontWeight = FontWeight.Bold, color = chatHeaderInk)
                        Text(uiText(R.string.copy_42bd81fea214, "Как свяжемся?"), fontSize = 18.sp, color = chatHeaderInk)
                    }
                    IconButton(onClick = close, modifier = Modifier.size(42.dp).testTag("call-picker-close").semantics { contentDescription = uiText(R.string.copy_a7a4033657e8, "Закрыть") }) {
                        CloseIcon()
                    }
                }
                Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each choice runs close before its action, so the dialog is dismissed first,
                    // in the same click.
                    PickerChoice("mouth", uiText(R.string.copy_943ff2ae36f8, "Пошуметь"), uiText(R.string.copy_7cf2d7db14ad, "Аудиозвонок"), Color(0xFFC44724), active.value, Modifier.weight(1f).testTag("audio-call")) {
                        close()
                        audio()
                    }
                    PickerChoice("eye", uiText(R.string.copy_9e4179a3f838, "Поглядеть"), uiText(R.string.copy_7620a9f238bf, "Видеозвонок"), Color(0xFF188F79), active.value, Modifier.weight(1f).testTag("video-call")) {
                        close()
                        video()
                    }
                }
                // The third choice is shown only when a touch callback was passed. Its lambda
                // captures the callback as it.
                touch?.let {
                    TouchChoice(active.value) {
                        close()
                        it()
                    }
                }
            }
        }
    }
}

@Composable
private fun PickerChoice(name: String, title: String, subtitle: String, accent: Color, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val context = LocalContext.current
    // Keyed on name and the asset manager, so a different name reloads its animation from the
    // start.
    val animation = produceState<PickerAnimation?>(null, name, context.assets) {
        value = withContext(Dispatchers.IO) { loadPickerAnimation(context.assets, name) }
    }
    // played is remembered per name and never reset here, so the animation plays at most once
    // while this choice stays composed.
    val frame = remember(name) { mutableIntStateOf(0) }
    val played = remember(name) { mutableStateOf(false) }
    // Plays the frame sequence once while the picker is active, then returns to the first frame.
    LaunchedEffect(animation.value, active) {
        // The effect restarts whenever the loaded animation or the active flag changes. Resetting
        // to frame 0 first shows the resting frame while loading or while inactive.
        frame.intValue = 0
        val loaded = animation.value ?: return@LaunchedEffect
        // played is set before the loop. If the user leaves RESUMED mid-play, the run is cancelled
        // and does not repeat on return. With system animations turned off, only frame 0 is ever
        // shown.
        if (!played.value && active && ValueAnimator.areAnimatorsEnabled()) {
            played.value = true
            try {
                // Each entry is a frame index with its wait time. For entries (1, d1) and (2, d2),
                // frame 1 shows for d1, then frame 2 shows for d2, then the finally block returns
                // to frame 0.
                loaded.sequence.forEach { (index, duration) ->
                    frame.intValue = index
                    delay(duration)
                }
            } finally {
                frame.intValue = 0
            }
        }
    }
    Column(
        modifier.background(Color(0x227C6728), RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClickLabel = subtitle, onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The test tag includes the current frame index, so UI tests can see which frame is on
        // screen.
        Box(Modifier.fillMaxWidth().aspectRatio(1f).testTag("call-animation-$name-${frame.intValue}"), contentAlignment = Alignment.TopStart) {
            animation.value?.frames?.get(frame.intValue)?.let {
                Image(it, null, Modifier.fillMaxSize())
            }
        }
        Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = chatHeaderInk)
        Text(subtitle, fontSize = 14.sp, color = chatHeaderInk)
        Spacer(Modifier.height(8.dp))
        // A short bar in the choice's accent colour sits under the labels.
        Box(Modifier.width(64.dp).height(3.dp).background(accent, RoundedCornerShape(2.dp)))
        Spacer(Modifier.height(6.dp))
    }
}

/**
 * The icon is tinted with the same ink as the header text.
 */
@Composable private fun CloseIcon() = Icon(ShumIcons.Close, null, tint = chatHeaderInk)
