package com.welrilio.messenger.ui

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.MusicSpectrum
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.isActive

/**
 * Анимированная частотно-временная поверхность.
 *
 * Сплошной [Canvas], анимация через [withFrameNanos];
 *
 * закадровая область не анимируется и не дышит вхолостую.
 */
@Composable
fun FrequencyRelief(
    playing: Boolean,
    modifier: Modifier = Modifier,
    detailed: Boolean = false,
    enabled: Boolean = true,
    style: com.welrilio.messenger.media.ShumotekaVisualizer =
        com.welrilio.messenger.media.ShumotekaVisualizer.RELIEF,
    onNext: (() -> Unit)? = null,
) {
    val musicVisuals = musicVisualsActive()
    val view = LocalView.current
    var onScreen by remember { mutableStateOf(false) }
    val visible = enabled && musicVisuals && onScreen
    val observing = visible && playing
    DisposableEffect(observing) {
        if (observing) MusicSpectrum.observe()
        // Unobserve only when this key observed, so each observe() is paired with exactly one
        // unobserve().
        onDispose { if (observing) MusicSpectrum.unobserve() }
    }
    // Буфер пересоздаётся только когда меняется сам формат.
    val landscape = remember(detailed) {
        // The detailed view keeps 24 history rows, the row only 1.
        FrequencyLandscape(depth = if (detailed) 24 else 1)
    }
    // Счётчик кадров: по нему полотно понимает, что пора перерисоваться.
    val tick = remember { mutableIntStateOf(0) }

    LaunchedEffect(visible, playing, landscape) {
        if (!visible) {
            // Off-screen surfaces drop their history, so they start empty when they return.
            landscape.clear()
            // Один нулевой кадр за уход с экрана, не постоянная перерисовка.
            tick.intValue += 1
            return@LaunchedEffect
        }
        // Цикл кадров остаётся живым только если есть что принести на полотно:
        // после паузы он доиспаряет остаток и потом стоит.
        val lastFrame = Ref.LongRef()
        // `step` вызывается не чаще одного раза в 16 мс, чтобы на экранах
        // с высокой частотой кадров полотно не прокручивалось быстрее.
        while (isActive) {
            // When paused and already silent the loop ends. A change of `playing` or `visible`
            // relaunches the effect.
            val keepGoing = playing || !landscape.silent
            if (!keepGoing) break
            withFrameNanos { now ->
                if (lastFrame.element != 0L && now - lastFrame.element < 16_000_000L) {
                    return@withFrameNanos
                }
                // The first frame has no earlier timestamp, so it assumes 33.3 ms. Later gaps are
                // clamped to 0–100 ms, so a 500 ms stall advances the landscape by only 100 ms.
                val deltaMs = if (lastFrame.element == 0L) {
                    33.3
                } else {
                    ((now - lastFrame.element) / 1e6).coerceIn(0.0, 100.0)
                }
                lastFrame.element = now
                val snapshot = MusicSpectrum.snapshot
                // Кормим только свежий кадр (моложе 250 мс) и только пока идёт
                // воспроизведение; иначе — пустая полоса.
                val ageMs = SystemClock.elapsedRealtime() - snapshot.presentedAtMs
                // A negative age (snapshot stamped ahead of the clock) falls outside the range and
                // counts as stale, the same as one 250 ms old or older.
                val live = playing && ageMs in 0L until 250L
                landscape.step(if (live) snapshot.bands else null, deltaMs)
                tick.intValue += 1
            }
        }
    }

    val accent = AppAppearance.tokens.chat.accent
    val painter = remember { FrequencyPainter() }
    // Описание текущего вида для специальных возможностей.
    val styleDescription = frequencyStyleLabel(style)
    val interaction = remember { MutableInteractionSource() }
    val nextStyle = uiText(R.string.shumoteka_spectrum_next, "Следующий вид анализатора")
    // Нажатие добавляет только смену вида: без `onNext` поверхность остаётся
    // декоративным Canvas.
    val tappable = if (onNext == null) {
        Modifier
    } else {
        Modifier
            .semantics { stateDescription = styleDescription }
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClickLabel = nextStyle,
                onClick = onNext,
            )
    }
    Canvas(
        modifier
            .then(tappable)
            .testTag(if (detailed) "frequency-relief-expanded" else "frequency-relief-row")
            // Поверхность считается видимой, только если она прикреплена
            // и пересекается с окном.
            .onGloballyPositioned { coordinates ->
                val bounds = coordinates.boundsInWindow()
                // Zero size, not attached, or lying wholly beyond any window edge counts as
                // off-screen. This stops observation and the frame loop.
                val inWindow = coordinates.isAttached &&
                    bounds.width > 0f && bounds.height > 0f &&
                    bounds.right > 0f && bounds.bottom > 0f &&
                    bounds.left < view.width && bounds.top < view.height
                onScreen = inWindow
            },
    ) {
        // Состояние читается до проверки: без этого чтения скоуп не подписан
        // на свои значения и закадровый цикл перерисовку никогда бы не принёс.
        tick.intValue
        if (!visible || size.width <= 0f || size.height <= 0f) return@Canvas
        // Рисунок любого вида обрезается по границам полотна.
        val reference = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.transform.clipRect(
                0f, 0f, size.width, size.height, ClipOp.Intersect,
            )
            with(painter) { draw(
                model = landscape,
                style = if (detailed) style
                else com.welrilio.messenger.media.ShumotekaVisualizer.RELIEF,
                accent = accent,
                detailed = detailed,
            ) }
        } finally {
            drawContext.canvas.restore()
            // Puts back the size read before drawing, even if drawing throws, so later draws in
            // this scope see the canvas size.
            drawContext.size = reference
        }
    }
}

/**
 * The `when` must cover every enum value, so a new visualizer needs its own label here.
 */
fun frequencyStyleLabel(style: com.welrilio.messenger.media.ShumotekaVisualizer): String =
    when (style) {
        com.welrilio.messenger.media.ShumotekaVisualizer.RELIEF ->
            uiText(R.string.shumoteka_spectrum_relief, "Чистый рельеф")
        com.welrilio.messenger.media.ShumotekaVisualizer.RETRO ->
            uiText(R.string.shumoteka_spectrum_retro, "Ретро-столбики")
        com.welrilio.messenger.media.ShumotekaVisualizer.MIRROR ->
            uiText(R.string.shumoteka_spectrum_mirror, "Зеркальный спектр")
        com.welrilio.messenger.media.ShumotekaVisualizer.DOTS ->
            uiText(R.string.shumoteka_spectrum_dots, "Точечный спектр")
        com.welrilio.messenger.media.ShumotekaVisualizer.WATERFALL ->
            uiText(R.string.shumoteka_spectrum_waterfall, "Объёмный водопад")
    }
