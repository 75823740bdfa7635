/*
 * Chooses one playback control glyph from the voice playback state, then draws it at a fixed size.
 * `musicControlGlyph` reduces the nullable state to one of four glyphs. `MusicPlaybackControlIcon`
 * crossfades between the loading, buffering and play/pause visuals. `AnimatedPlaybackGlyph` morphs
 * play into pause by interpolating polygon corners instead of swapping images.
 */
package com.welrilio.messenger.ui

import android.animation.ValueAnimator
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.VoicePlaybackState

/**
 * An error overrides loading, buffering and playing, and a null state also yields PLAY. For
 * example, a state with an error that is still playing shows PLAY.
 */
fun musicControlGlyph(
    state: VoicePlaybackState?,
    streaming: Boolean,
): MusicControlGlyph = when {
    // Loading or buffering is checked before playing, so a state that is both buffering and
    // playing shows a spinner glyph rather than PAUSE.
    state?.error == null && (state?.loading == true || state?.buffering == true) ->
        if (streaming) MusicControlGlyph.STREAM_BUFFERING else MusicControlGlyph.FILE_LOADING

    state?.error == null && state?.playing == true -> MusicControlGlyph.PAUSE
    else -> MusicControlGlyph.PLAY
}

@Composable
fun MusicPlaybackControlIcon(
    state: VoicePlaybackState?,
    streaming: Boolean,
    tint: Color = LocalContentColor.current,
) {
    val glyph = musicControlGlyph(state, streaming)
    // Play and pause share one crossfade state so the glyph morphs instead of fading.
    val crossfadeGlyph = if (glyph == MusicControlGlyph.PAUSE) MusicControlGlyph.PLAY else glyph
    // When system animations are off, the crossfade tween lasts 0 ms, so glyphs switch instantly.
    val motion = ValueAnimator.areAnimatorsEnabled()
    Crossfade(
        targetState = crossfadeGlyph,
        animationSpec = tween(durationMillis = 140.takeIf { motion } ?: 0),
        label = "player-control",
    ) { target ->
        Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
            // For play and pause, `target` is always PLAY, so the else branch reads the outer
            // `glyph` to decide whether to draw pause.
            when (target) {
                MusicControlGlyph.STREAM_BUFFERING -> CassetteBufferLights(
                    animate = ValueAnimator.areAnimatorsEnabled(),
                    modifier = Modifier.size(width = 26.dp, height = 7.dp),
                )
                MusicControlGlyph.FILE_LOADING -> CircularProgressIndicator(
                    modifier = Modifier
                        .size(22.dp)
                        .testTag("music-file-loading")
                        .semantics {
                            contentDescription = uiText(R.string.copy_214b27ec6110, "Открываем музыку…")
                        },
                    color = tint,
                    strokeWidth = 2.dp,
                )
                else -> AnimatedPlaybackGlyph(playing = glyph == MusicControlGlyph.PAUSE, tint = tint)
            }
        }
    }
}

@Composable
fun AnimatedPlaybackGlyph(
    playing: Boolean,
    tint: Color = LocalContentColor.current,
    playLabel: String = uiText(R.string.music_play_result, "Послушать трек"),
) {
    // A progress of 0 draws the play triangle and 1 draws the pause bars. The change takes 180 ms,
    // or happens at once when animators are disabled.
    val progress by animateFloatAsState(
        targetValue = if (playing) 1f else 0f,
        animationSpec = tween(durationMillis = if (ValueAnimator.areAnimatorsEnabled()) 180 else 0),
        label = "play-pause",
    )
    val contentDescription = if (playing) uiText(R.string.music_pause, "Пауза") else playLabel
    Canvas(
        Modifier
            .size(24.dp)
            .testTag(if (playing) "music-pause" else "music-play")
            .semantics { this.contentDescription = contentDescription },
    ) {
        // Two halves of the play triangle morph into the two pause bars on a 24-unit grid.
        val from = arrayOf(
            floatArrayOf(7f, 4f, 12f, 7.08f, 12f, 16.92f, 7f, 20f),
            floatArrayOf(12f, 7.08f, 20f, 12f, 20f, 12f, 12f, 16.92f),
        )
        // Each shape has four x,y pairs whose order matches between `from` and `to`, so corners
        // pair up. The second triangle half repeats (20,12) so that a three-corner shape still has
        // four points.
        val to = arrayOf(
            floatArrayOf(6f, 4f, 10f, 4f, 10f, 20f, 6f, 20f),
            floatArrayOf(14f, 4f, 18f, 4f, 18f, 20f, 14f, 20f),
        )
        repeat(2) { shape ->
            val path = Path()
            repeat(4) { point ->
                val index = point * 2
                // Each coordinate is linearly interpolated between the two shapes. At progress
                // 0.5, shape 0's first point gives x = 7 + (6 − 7) × 0.5 = 6.5 and y = 4.
                val x = from[shape][index] + (to[shape][index] - from[shape][index]) * progress
                val y = from[shape][index + 1] + (to[shape][index + 1] - from[shape][index + 1]) * progress
                // Grid units are scaled to the canvas, so a grid x of 12 lands at half the canvas
                // width.
                if (point == 0) path.moveTo(x * size.width / 24f, y * size.height / 24f)
                else path.lineTo(x * size.width / 24f, y * size.height / 24f)
            }
            // Closing the path makes each quadrilateral a filled region when drawn.
            path.close()
            drawPath(path, color = tint)
        }
    }
}
