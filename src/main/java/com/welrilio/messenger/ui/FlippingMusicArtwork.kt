/*
 * Draws the current track's artwork as a card that turns in 3D between the cover (rotation 0) and
 * a cassette face (rotation 180), and calls onFlip when tapped. The flip is tweened only while the
 * card is on screen, enabled, music visuals are active and system animators are enabled; otherwise
 * it snaps to the target. Playback progress and reel angles are computed here and handed, with the
 * rotation and theme colours, to a remembered FlipArtworkPainter, which draws everything on the
 * native canvas each frame. Layout callbacks keep the on-screen flag current.
 */
package com.welrilio.messenger.ui

import android.animation.ValueAnimator
import android.graphics.Bitmap
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.VoicePlaybackState

@Composable
fun FlippingMusicArtwork(
    selection: MusicSelection, state: VoicePlaybackState, artwork: Bitmap?,
    showCassette: Boolean, onFlip: () -> Unit,
    modifier: Modifier = Modifier, enabled: Boolean = true,
) {
    val frontBitmap by rememberArtwork("cassette/front.png")
    // The renderer exists only once frontBitmap is non-null; while it is null, reel animation
    // stays off (see the condition passed to rememberCassetteReels).
    val renderer = remember(frontBitmap) { frontBitmap?.let(::CassetteRenderer) }
    val view = LocalView.current
    var visibleOnScreen by remember { mutableStateOf(false) }
    // This single flag gates both the flip tween and the reel animation, so an off-screen or
    // disabled card never runs either.
    val visible = musicVisualsActive() && visibleOnScreen && enabled
    // Read on each recomposition; when system animations are turned off, the flip uses snap()
    // instead of the 780 ms tween.
    val animated = ValueAnimator.areAnimatorsEnabled()
    val rotation by animateFloatAsState(
        targetValue = if (showCassette) 180f else 0f,
        animationSpec = if (visible && animated) tween(
            durationMillis = 780,
            easing = CubicBezierEasing(0.20f, 0.72f, 0.18f, 1f)
        ) else snap(),
        label = "cover-cassette-3d",
    )
    // A player duration of null or 0 falls back to the selection's duration, e.g. state.durationMs
    // = 0 and selection.durationMs = 200000 uses 200000.
    val progress =
        CassetteGeometry.progress(state.position, state.durationMs?.takeIf{ it > 0 } ?: selection.durationMs)
    // derivedStateOf turns the per-frame rotation into a boolean that changes only when it crosses
    // 89, roughly the half-way point of the 0–180 turn, so reels animate only once the cassette
    // side is showing.
    val cassetteSeen = remember { derivedStateOf { rotation > 89f } }
    val reelAngles = rememberCassetteReels(
        selection.key, state, progress, visible && animated &&
                cassetteSeen.value && renderer != null
    )
    // The painter is rebuilt only when these keys change; per-frame values such as rotation,
    // progress and reel angles go through draw() instead.
    val painter = remember(artwork, renderer, selection.title, selection.artist) {
        FlipArtworkPainter(artwork, renderer, selection.title, selection.artist)
    }
    val colors = AppAppearance.tokens
    val clickLabel = if (showCassette) {
        uiText(R.string.shumoteka_flip_to_cover, "\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u043e\u0431\u043b\u043e\u0436\u043a\u0443")
    } else {
        uiText(R.string.shumoteka_flip_to_cassette, "\u041f\u0435\u0440\u0435\u0432\u0435\u0440\u043d\u0443\u0442\u044c \u0432 \u043a\u0430\u0441\u0441\u0435\u0442\u0443")
    }
    val face = if (showCassette) {
        uiText(R.string.shumoteka_cassette_face, "\u041a\u0430\u0441\u0441\u0435\u0442\u0430")
    } else {
        uiText(R.string.shumoteka_cover_face, "\u041e\u0431\u043b\u043e\u0436\u043a\u0430")
    }
    // With indication = null the tap shows no ripple; the remembered source keeps interactions
    // stable across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    Canvas(
        modifier.clipToBounds().testTag("shumoteka-flip-artwork")
            .semantics(mergeDescendants = false) { stateDescription = face }
            .clickable(
                interactionSource = interactionSource, indication = null,
                onClickLabel = clickLabel,
                role = Role.Button, onClick = onFlip,
            )
            .onGloballyPositioned { coordinates ->
                val bounds = coordinates.boundsInWindow()
                // True only when attached, non-empty and overlapping the host view. For example,
                // bounds.left = 1200 with view.width = 1080 gives false.
                visibleOnScreen = coordinates.isAttached &&
                        bounds.width > 0f && bounds.height > 0f &&
                        bounds.right > 0f && bounds.bottom > 0f &&
                        bounds.left < view.width && bounds.top < view.height
            }
    ) {
        // Theme colours are converted to ARGB ints because the painter draws on an
        // android.graphics canvas.
        painter.draw(
            drawContext.canvas.nativeCanvas, size.width, size.height, rotation,
            progress, reelAngles.left, reelAngles.right,
            colors.background.toArgb(), colors.chat.accent.toArgb(), colors.text.toArgb(),
        )
    }
}
