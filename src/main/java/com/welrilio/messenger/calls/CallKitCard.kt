/*
 * Renders the full-screen call card from a CallUi snapshot: a hatched backdrop, a header with a
 * details menu, an avatar with pulsing arcs or a caller-supplied video slot, the peer name, status
 * and timer, and a row of actions chosen by call state. PunkCallCard is the entry point. It takes
 * a pulse value from callWavePhase and feeds it to CallAvatar and to the status dots. It also runs
 * a coroutine that turns connectedAt and endedAt into whole elapsed seconds. Stage decisions
 * compare call.stage with fixed Russian literals, so those strings must match what the state
 * producer writes, and every user action leaves the card only through the lambda parameters.
 */
package com.welrilio.messenger.calls

import android.animation.ValueAnimator
import android.os.SystemClock
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.ui.AvatarImage
import com.welrilio.messenger.ui.CallKitFont
import kotlinx.coroutines.delay

/**
 * Colours are private and exposed through read-only getters; CallBackdrop is also the name of a
 * composable below, and where a Color value is expected the bare name resolves to this property.
 */
private val CallBackdropColor = Color(0xFF1D2726)
val CallBackdrop: Color get() = CallBackdropColor
private val CallTrayColor = Color(0xFF35403A)
val CallTray: Color get() = CallTrayColor
private val CallMintColor = Color(0xFFA5D1AD)
val CallMint: Color get() = CallMintColor

/**
 * Produces the 0..1 pulse for the avatar arcs and status dots. It animates only while live is
 * true, the lifecycle is at least RESUMED and system animators are enabled; otherwise it returns a
 * constant 0.6, the same default CallAvatar uses. The two branches remember different objects, so
 * leaving the animated branch drops the transition and returning restarts it from 0.
 */
@Composable
private fun callWavePhase(live: Boolean): State<Float> {
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  // The initial value is read once here; later changes arrive only through the observer below.
  val resumed = remember {
    mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
  }
  val animatorsEnabled = remember {
    mutableStateOf(ValueAnimator.areAnimatorsEnabled())
  }
  // Keyed on the lifecycle object, so a new owner gets a fresh observer and the old one is removed
  // on dispose. The animator flag is re-read on each lifecycle event, so a change to the system
  // animation setting takes effect at the next event, such as a resume.
  DisposableEffect(lifecycle) {
    val observer = LifecycleEventObserver { _, _ ->
      resumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
      animatorsEnabled.value = ValueAnimator.areAnimatorsEnabled()
    }
    lifecycle.addObserver(observer)
    onDispose { lifecycle.removeObserver(observer) }
  }
  return if (!live || !resumed.value || !animatorsEnabled.value) {
    rememberUpdatedState(0.6f)
  } else {
    // Reverse mode with a 1200 ms tween makes one full out-and-back cycle take 2400 ms.
    val transition = rememberInfiniteTransition("call-waves")
    transition.animateFloat(
      initialValue = 0f,
      targetValue = 1f,
      animationSpec = infiniteRepeatable(
        animation = tween(1_200, easing = FastOutSlowInEasing),
        repeatMode = RepeatMode.Reverse,
      ),
      label = "call-wave-pulse",
    )
  }
}

/**
 * Fills the area with the backdrop colour and draws faint 45° hairlines every 7dp. Each line runs
 * from (x, bottom) to (x + height, top). Starting x at minus the height lets lines whose lower end
 * lies left of the canvas still cross its left part, so the hatch covers the full width; for an
 * 800px-tall canvas the first line starts at x = -800.
 */
@Composable
fun CallBackdrop(modifier: Modifier = Modifier) {
  Canvas(modifier.background(CallBackdrop)) {
    val spacing = 7.dp.toPx()
    var x = -size.height
    while (x < size.width) {
      val fiber = CallPaper.copy(alpha = 0.018f)
      drawLine(
        color = fiber,
        start = Offset(x, size.height),
        end = Offset(x + size.height, 0f),
        strokeWidth = 0.5.dp.toPx(),
      )
      x += spacing
    }
  }
}

/**
 * Draws the avatar inside a box 1.42 times as wide and 1.24 times as tall as diameter, leaving
 * room for the decorative arcs; for diameter 112dp the box is about 159 by 139dp. pulse is
 * expected in 0..1 and scales both the arc ring's size and its opacity.
 */
@Composable
fun CallAvatar(call: CallUi, diameter: Dp, pulse: Float = 0.6f) {
  Box(
    Modifier
      .size(diameter * 1.42f, diameter * 1.24f)
      .testTag("call-avatar-scene"),
    contentAlignment = Alignment.Center,
  ) {
    AvatarImage(
      call.avatarId,
      null,
      Modifier
        .size(diameter)
        .clip(CircleShape),
    )
    // The ring canvas is 9dp wider than the avatar, and its radius is half that size minus 2dp, so
    // the 3dp stroke is centered 2.5dp outside the avatar edge.
    Canvas(Modifier.size(diameter + 9.dp).testTag("call-avatar-ring")) {
      drawCircle(
        color = CallPaper,
        radius = size.minDimension / 2f - 2.dp.toPx(),
        style = Stroke(width = 3.dp.toPx()),
      )
    }
    Canvas(Modifier.fillMaxSize().testTag("call-avatar-waves")) {
      // The arc square grows from 1.12 to 1.145 times the diameter as pulse goes from 0 to 1; at
      // the resting 0.6 with a 112dp avatar it is about 127dp, centered in the box.
      val waveSize = diameter.toPx() * (1.12f + 0.025f * pulse)
      val topLeft = Offset(
        (size.width - waveSize) / 2f,
        (size.height - waveSize) / 2f,
      )
      val style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round)
      // The four (start, sweep) pairs leave gaps at 74–82, 158–190, 255–266 and 334–12 degrees, so
      // the ring reads as segments; their opacity runs from 0.65 at pulse 0 to 0.9 at pulse 1.
      listOf(
        12f to 62f,
        82f to 76f,
        190f to 65f,
        266f to 68f,
      ).forEach { (start, sweep) ->
        drawArc(
          color = CallMint.copy(alpha = 0.65f + 0.25f * pulse),
          startAngle = start,
          sweepAngle = sweep,
          useCenter = false,
          topLeft = topLeft,
          size = Size(waveSize, waveSize),
          style = style,
        )
      }
      // Two short brackets per side sit 9dp and 18dp beyond the arc ring. Each is a 64° slice of a
      // 12 by 38dp oval, centered on 180° on the left (148 to 212) and on 0° on the right (-32 to
      // 32), so both bulge away from the avatar; they ignore pulse and keep 0.65 opacity.
      listOf(-1, 1).forEach { side ->
        repeat(2) { i ->
          val center = androidx.compose.ui.geometry.Offset(
            size.width / 2f + side * (waveSize / 2f + (i + 1) * 9.dp.toPx()),
            size.height / 2f,
          )
          drawArc(
            color = CallMint.copy(alpha = 0.65f),
            startAngle = if (side < 0) 148f else -32f,
            sweepAngle = 64f,
            useCenter = false,
            topLeft = Offset(center.x - 6.dp.toPx(), center.y - 19.dp.toPx()),
            size = Size(12.dp.toPx(), 38.dp.toPx()),
            style = style,
          )
        }
      }
    }
  }
}

/**
 * Top bar with a minimize button on the left, the call-kind title in the middle and a details menu
 * on the right. The minimize button appears only when a handler is given and the call is live;
 * otherwise a 48dp spacer fills that slot, so the title stays centered between equal side slots.
 */
@Composable
fun CallHeader(
  call: CallUi,
  onMinimize: (() -> Unit)?,
  onRecord: (() -> Unit)? = null,
  recordLabel: String = "",
  recordEnabled: Boolean = true,
) {
  // Keyed on call.id, so the menu starts closed for each new call.
  val details = remember(call.id) { mutableStateOf(false) }
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    if (onMinimize != null && call.live) IconButton(
      onClick = onMinimize,
      modifier = Modifier.size(48.dp).testTag("minimize-call").semantics {
        contentDescription = uiText(R.string.copy_36c25d9ffcfd, "Свернуть")
      },
    ) { CallMinimizeIcon() } else Spacer(Modifier.size(48.dp))
    // The title says video when any of videoCall, cameraWanted or video.remote is set, matching
    // the liveVideo test in PunkCallCard.
    Text(
      if (call.videoCall || call.cameraWanted || call.video.remote) {
        uiText(R.string.copy_7620a9f238bf, "Видеозвонок")
      } else {
        uiText(R.string.copy_7cf2d7db14ad, "Аудиозвонок")
      },
      Modifier.weight(1f),
      color = CallPaper,
      fontFamily = CallKitFont,
      fontSize = 19.sp,
      textAlign = TextAlign.Center,
    )
    Box {
      IconButton(
        onClick = { details.value = true },
        modifier = Modifier.size(48.dp).testTag("call-details").semantics {
          contentDescription = uiText(R.string.call_screen_details, "О звонке")
        },
      ) { CallDetailsIcon() }
      DropdownMenu(
        expanded = details.value,
        onDismissRequest = { details.value = false },
        containerColor = CallTray,
      ) {
        // Route, connection mode and, when present, media route are plain text rows; the record
        // item follows only when onRecord is non-null.
        Text(call.route.label, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = CallPaper)
        Text(call.connectionMode.title, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = CallPaper)
        call.mediaRoute?.let { Text(it.label, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = CallPaper) }
        onRecord?.let {
          // The menu state is cleared before the handler runs, so the menu does not stay open
          // after choosing record.
          DropdownMenuItem(
            text = { Text(recordLabel, color = CallPaper) },
            onClick = {
              details.value = false
              it()
            },
            modifier = Modifier.testTag("record-video-call"),
            enabled = recordEnabled,
          )
        }
      }
    }
  }
}

/**
 * Full call screen that picks one of three action sets. A call that is not live gets close and,
 * when onRetry is non-null, retry. A live incoming call gets decline and accept, plus an
 * audio-only answer for video calls. Any other live call gets CallControlsPanel. onAcceptAudio
 * defaults to onAccept, so without it the audio-only button answers the same way as the main one.
 */
@Composable
fun PunkCallCard(
  call: CallUi,
  onAccept: () -> Unit = {},
  onEnd: () -> Unit = {},
  onMute: () -> Unit = {},
  onRoute: () -> Unit = {},
  onClose: () -> Unit = {},
  onRetry: (() -> Unit)? = {},
  onMinimize: (() -> Unit)? = null,
  onRelayRetry: (() -> Unit)? = null,
  onAcceptAudio: () -> Unit = onAccept,
  onToggleCamera: () -> Unit = {},
  touchActive: Boolean = false,
  videoContent: (@Composable () -> Unit)? = null,
  onFullScreen: (() -> Unit)? = null,
  onTouch: (() -> Unit)? = null,
) {
  // Incoming is decided by an exact match of stage against this literal.
  val incoming = call.stage == "Входящий звонок"
  // The pulse animates only while the call is live and not yet connected.
  val wave = callWavePhase(call.live && call.connectedAt == null)
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  // Reset to 0 when the call id changes; it keeps its last value across recompositions of the same
  // call.
  val elapsed = remember(call.id) { mutableLongStateOf(0L) }
  // Restarts when the call, its connect or end time, or the lifecycle changes, because the loop
  // reads values captured at launch. Without a connect time the effect exits and the previous
  // count stays on screen.
  LaunchedEffect(call.id, call.connectedAt, call.endedAt, lifecycle) {
    val connected = call.connectedAt ?: return@LaunchedEffect
    // The counter only ticks while the screen is resumed.
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
      while (true) {
        // Elapsed time is recomputed from the clock on each tick rather than incremented, so time
        // spent paused is not lost. Once endedAt is set, the final value is computed once and the
        // loop stops. Example: connected at 10000 ms with the clock at 75500 ms gives 65 seconds.
        val end = call.endedAt ?: SystemClock.elapsedRealtime()
        // Clamped at 0 in case the end or current time is earlier than connectedAt.
        elapsed.longValue = ((end - connected) / 1_000L).coerceAtLeast(0L)
        if (call.endedAt != null) break
        delay(1_000L)
      }
    }
  }
  val seconds = elapsed.longValue
  // Hours appear only from 3600 seconds: 65 s prints 01:05, while 3725 s prints 1:02:05 with the
  // hours unpadded.
  val timer = if (seconds >= 3600L) {
    "%d:%02d:%02d".format(seconds / 3600L, seconds / 60L % 60L, seconds % 60L)
  } else {
    "%02d:%02d".format(seconds / 60L, seconds % 60L)
  }
  // The video slot is used only if content was supplied and one of the three video flags is set;
  // otherwise the avatar is drawn.
  val liveVideo = videoContent != null && (call.videoCall || call.cameraWanted || call.video.remote)
  ProvideTextStyle(MaterialTheme.typography.bodyLarge.copy(color = CallPaper, fontFamily = CallKitFont)) {
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    CallBackdrop(Modifier.matchParentSize())
    BoxWithConstraints(
      Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp, vertical = 6.dp),
      contentAlignment = Alignment.TopCenter,
    ) {
      // Compact layout applies on screens under 620dp tall or at font scales of 1.4 and above; it
      // fixes the avatar at 112dp and tightens spacing. Otherwise the avatar is half the available
      // width capped at 190dp, for example 164dp when 328dp is available.
      val compact = maxHeight < 620.dp || LocalDensity.current.fontScale >= 1.4f
      val avatarSize = if (compact) 112.dp else minOf(190.dp, maxWidth * 0.5f)
      // heightIn(min = maxHeight) inside a vertical scroll lets SpaceBetween push the header to
      // the top and the actions to the bottom when everything fits, while taller content scrolls.
      Column(
        Modifier.widthIn(max = 560.dp).fillMaxWidth().verticalScroll(rememberScrollState())
          .heightIn(min = maxHeight).testTag("punk-call-card"),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
      // Only the minimize handler is passed, so this card's details menu never shows the record
      // item.
      CallHeader(call, onMinimize)

      Column(
        Modifier.fillMaxWidth().padding(vertical = if (compact) 12.dp else 22.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        if (liveVideo) {
          videoContent?.invoke()
          if (onFullScreen != null) {
            CallControl(
              CallGlyph.EXPAND,
              uiText(R.string.copy_9ea399749884, "На весь экран"),
              onFullScreen,
              tag = "expand-call-video",
            )
          }
        } else {
          CallAvatar(call, avatarSize, wave.value)
        }
        Text(
          call.name,
          Modifier.fillMaxWidth().testTag("call-peer-name"),
          fontSize = if (compact) 26.sp else 32.sp,
          fontWeight = FontWeight.Bold,
          textAlign = TextAlign.Center,
          lineHeight = if (compact) 31.sp else 38.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 2,
        )
        // This extra label appears only for an incoming call flagged videoCall, not for the other
        // two video flags.
        if (incoming && (call.videoCall)) {
          Text(
            uiText(R.string.copy_98b1595b4a75, "Входящий видеозвонок"),
            Modifier.testTag("incoming-video-label"),
            color = CallMint,
          )
        }
        // Merged semantics give the whole status block a single description from
        // CallStage.display, so screen readers announce the stage instead of each child text.
        Column(
          Modifier.fillMaxWidth().testTag("call-status").semantics(mergeDescendants = true) {
            contentDescription = CallStage.display(call.stage)
          },
          verticalArrangement = Arrangement.spacedBy(6.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          // In the "Разговор" stage the timer replaces the stage text and is drawn larger.
          if (call.stage == "Разговор") {
            Text(timer, fontSize = 28.sp, modifier = Modifier.testTag("call-timer"))
          } else {
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
              // The three dots show only for a live outgoing call outside the talk stage. Their
              // opacity follows the wave from 0.55 to 1.0, and at the still value 0.6 it is 0.82.
              if (call.live && !incoming) {
                Row(
                  Modifier.padding(end = 12.dp),
                  horizontalArrangement = Arrangement.spacedBy(5.dp),
                  verticalAlignment = Alignment.Top,
                ) {
                  repeat(3) {
                    Box(
                      Modifier.size(5.dp).background(
                        CallMint.copy(alpha = wave.value * 0.45f + 0.55f),
                        CircleShape,
                      ),
                    )
                  }
                }
              }
              // The "Вызов…" stage gets its own waiting text, and the "Не удалось соединиться"
              // stage is drawn in a separate fixed colour.
              Text(
                if (call.stage == "Вызов…") uiText(R.string.copy_2dee89bc4db5, "Ждём ответа…") else CallStage.display(call.stage),
                color = if (call.stage == "Не удалось соединиться") Color(0xFFF0957C) else CallPaper,
                fontSize = 19.sp,
                textAlign = TextAlign.Center,
              )
            }
            // Outside the talk stage, a smaller timer still appears once connectedAt is set.
            if (call.connectedAt != null) Text(timer, fontSize = 24.sp)
          }
        }
        // Quality text shows only while the call is live and connected; the notice and the
        // connection issue show whenever present.
        call.quality?.takeIf { call.live && call.connectedAt != null }?.let {
          Text(it, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
        call.videoNotice?.let { Text(it, fontSize = 14.sp, textAlign = TextAlign.Center) }
        call.connectionIssue?.let { Text(it, fontSize = 14.sp, textAlign = TextAlign.Center) }
        // The relay retry button shows only for a call that is not live and only when a handler is
        // given.
        if (onRelayRetry != null && !call.live) TextButton(onClick = onRelayRetry, modifier = Modifier.testTag("retry-call-via-server")) { Text("Совершить связь") }
      }

      Column(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        if (!call.live) {
          Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
          ) {
            CallLabeledControl(uiText(R.string.copy_a7a4033657e8, "Закрыть"), control = {
              CallControl(
                CallGlyph.CLOSE,
                uiText(R.string.copy_a7a4033657e8, "Закрыть"),
                onClose,
              )
            })
            // onRetry defaults to an empty lambda, so the retry button shows unless the caller
            // passes null.
            onRetry?.let {
              CallLabeledControl(uiText(R.string.call_screen_retry, "Ещё раз"), control = {
                CallControl(CallGlyph.RETRY, uiText(R.string.copy_cd78135b0a42, "Позвонить ещё раз"), it)
              })
            }
          }
        } else if (incoming) {
          Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.Top) {
            CallLabeledControl(uiText(R.string.call_screen_decline, "Отклонить"), control = {
              CallControl(CallGlyph.HANGUP, uiText(R.string.copy_d75aa76ae643, "Отклонить звонок"), onEnd, large = true)
            })
            CallLabeledControl(if (call.videoCall) uiText(R.string.call_screen_answer_video, "С видео") else uiText(R.string.copy_b9af23eeff5d, "Ответить"), control = {
              CallControl(
                if (call.videoCall) CallGlyph.CAMERA else CallGlyph.PHONE,
                if (call.videoCall) uiText(R.string.copy_1dab95c77287, "Ответить с видео") else uiText(R.string.copy_b9af23eeff5d, "Ответить"),
                onAccept,
                fill = CallLime,
                tint = CallInk,
                large = true,
              )
            })
          }
          // For incoming video calls, a third button below the row answers without the camera
          // through onAcceptAudio.
          if (call.videoCall) CallLabeledControl(uiText(R.string.call_screen_answer_audio, "Без камеры"), control = {
            CallControl(CallGlyph.PHONE, uiText(R.string.copy_5508a3c85d46, "Ответить без камеры"), onAcceptAudio, tag = "accept-audio-only")
          })
        } else {
          CallControlsPanel(call, onMute, onRoute, onEnd, onToggleCamera, onTouch, touchActive)
        }
        // The protection label needs a live call, video from videoCall or remote video
        // (cameraWanted alone is not enough), and video.ready.
        if (call.live && (call.videoCall || call.video.remote) && call.video.ready) {
          VideoProtectionLabel()
        }
      }
    }
    }
  }
  }
}

@Composable
private fun CallMinimizeIcon() = CallIcon(CallGlyph.MINIMIZE, CallPaper, Modifier.size(24.dp))

/**
 * Three 1.8dp dots stacked at 20%, 50% and 80% of the height form the vertical details glyph.
 */
@Composable
private fun CallDetailsIcon() = Canvas(
    modifier = Modifier.size(24.dp),
    onDraw = {
        listOf(0.20f, 0.50f, 0.80f).forEach { y ->
            drawCircle(color = CallPaper, radius = 1.8.dp.toPx(), center = Offset(size.width / 2f, size.height * y))
        }
    },
)
