/*
 * Draws a cassette-shaped music player in Compose: artwork painted on a Canvas with two reels, and
 * label text, play/pause, seek bar, time readout and optional library and menu buttons placed over
 * it at offsets proportional to the cassette's width and height. The Music overload only forwards
 * fields to the full overload, and CassetteThumbnail reuses the same artwork, progress and reel
 * pipeline without any controls. Each player records whether it lies inside the window through
 * onGloballyPositioned. rememberCassetteAnimationEnabled combines that flag with lifecycle state,
 * view visibility and the system animator setting. Reel angles live in a CassetteReelAngles object
 * kept per track key and mutated every frame by the loop in rememberCassetteReels.
 */
package com.welrilio.messenger.ui

import android.animation.ValueAnimator
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.VoicePlaybackState

/**
 * Dark ink for the label lines and the time readout, and for the menu glyph when the library
 * button is shown.
 */
private val CassetteInk = Color(0xFF29251F)

/**
 * Light tint for the play/pause icon, the library icon and its spinner, and for the menu glyph
 * when there is no library button.
 */
private val CassetteControl = Color(0xFFF3E6CC)

/**
 * Passes the Music's title, artist, duration and id (as trackKey) to the full overload, so
 * miniature, streaming and onRendered keep their defaults there.
 */
@Composable
fun CassettePlayer(
    music: Music,
    state: VoicePlaybackState,
    available: Boolean,
    onToggle: () -> Unit,
    onSeek: (Float) -> Unit,
    onMenu: (() -> Unit)? = null,
    onReelsTap: (() -> Unit)? = null,
    onLibraryAdd: (() -> Unit)? = null,
    inLibrary: Boolean = false,
    libraryBusy: Boolean = false,
) {
    CassettePlayer(
        title = music.title,
        artist = music.artist,
        durationMs = music.durationMs,
        trackKey = music.id,
        state = state,
        available = available,
        onToggle = onToggle,
        onSeek = onSeek,
        onMenu = onMenu,
        onReelsTap = onReelsTap,
        onLibraryAdd = onLibraryAdd,
        inLibrary = inLibrary,
        libraryBusy = libraryBusy,
    )
}

/**
 * Full player. Miniature mode sizes itself to the available space and omits the toggle, seek bar,
 * time readout, library and menu buttons. Streaming mode shows buffer lights and hides the menu
 * button.
 */
@Composable
fun CassettePlayer(
    title: String,
    artist: String,
    durationMs: Int,
    trackKey: String,
    state: VoicePlaybackState,
    available: Boolean,
    onToggle: () -> Unit,
    onSeek: (Float) -> Unit,
    onMenu: (() -> Unit)? = null,
    miniature: Boolean = false,
    streaming: Boolean = false,
    onReelsTap: (() -> Unit)? = null,
    onLibraryAdd: (() -> Unit)? = null,
    inLibrary: Boolean = false,
    libraryBusy: Boolean = false,
    onRendered: (() -> Unit)? = null,
) {
    // The renderer stays null until the artwork state delivers a bitmap, and until then the Canvas
    // draws nothing. remember(artwork) rebuilds the renderer only when the bitmap changes.
    val artwork by rememberArtwork("cassette/front.png")
    val renderer = remember(artwork) { artwork?.let(::CassetteRenderer) }
    val view = LocalView.current
    // Starts false, so the reels stay still until the first layout pass reports the cassette
    // inside the window.
    var artworkVisible by remember { mutableStateOf(false) }
    // Shadows the parameter: a state duration of null or 0 falls back to the argument, while a
    // state duration of 185000 replaces it.
    val durationMs = state.durationMs?.takeIf { it > 0 } ?: durationMs
    val progress = CassetteGeometry.progress(state.position, durationMs)
    val animate = rememberCassetteAnimationEnabled(miniature, artworkVisible)
    // Buffer lights appear only for streams, and an error hides them even while loading or
    // buffering is still set.
    val buffering = streaming && (state.loading || state.buffering) && state.error == null
    // Reels are frozen while the renderer is null, because nothing would draw them.
    val reels = rememberCassetteReels(trackKey, state, progress, animate && renderer != null)
    var details by remember { mutableStateOf(false) }
    // The fallback dialog appears only when no onMenu is given. Its body drops a blank artist, and
    // formatTime never returns blank text, so an empty artist with 65000 ms shows just "1:05".
    if (details) {
        ShumAlertDialog(
            onDismissRequest = { details = false },
            confirmButton = {
                ShumSettingsButton(onClick = { details = false }, neutral = true) {
                    Text("Закрыть")
                }
            },
            title = { Text(title) },
            text = { Text(listOf(artist, formatTime(durationMs)).filter(String::isNotBlank).joinToString("\n")) },
        )
    }
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .testTag("cassette-player")
            // Track whether the cassette is actually within the window, so reels only spin when seen.
            .onGloballyPositioned { coords ->
                val bounds = coords.boundsInWindow()
                // Any overlap with the window counts as visible. Bounds from left -50 to right 20
                // are still visible, but a zero-size or fully off-screen box is not.
                artworkVisible =
                    coords.isAttached &&
                        bounds.width > 0f &&
                        bounds.height > 0f &&
                        bounds.right > 0f &&
                        bounds.bottom > 0f &&
                        bounds.left < view.width &&
                        bounds.top < view.height
            },
    ) {
        // 1.6468782 is the width-to-height ratio the thumbnail also uses, and 0.60720944 is its
        // reciprocal. A bounded miniature therefore fits its height: maxHeight 100dp gives a width
        // of about 164.7dp and a height of 100dp, limited by maxWidth. The full player is capped
        // at 360dp wide, which gives about 218.6dp of height.
        val width = minOf(
            maxWidth,
            if (miniature && constraints.hasBoundedHeight) {
                maxHeight * 1.6468782f
            } else if (miniature) {
                maxWidth
            } else {
                360.dp
            },
        )
        val height = width * 0.60720944f
        val labelScale = CassetteGeometry.labelScale(height.value, fontScale)
        // Shared vertical centre for the toggle, the seek bar and the library button. Each 48dp
        // control subtracts 24dp so that it is centred on this line.
        val controlY = height * CassetteGeometry.CONTROL_CENTER_Y
        Column(Modifier.width(width).align(Alignment.Center)) {
            Box(Modifier.width(width).height(height)) {
                Canvas(Modifier.fillMaxSize().testTag("cassette-shell")) {
                    renderer?.draw(
                        drawContext.canvas.nativeCanvas,
                        size.width,
                        size.height,
                        progress,
                        reels.left,
                        reels.right,
                    )
                    // Called after every draw pass once the renderer exists, so it can fire many
                    // times, not only on the first successful render.
                    if (renderer != null) onRendered?.invoke()
                }
                // An invisible tap area over the reel window, offered only in the full player.
                if (!miniature && onReelsTap != null) {
                    val openLabel = uiText(R.string.copy_7535e3557266, "Мини-кассета поверх приложений")
                    // At 218.6dp height, 20% is about 43.7dp, so the 48dp minimum touch size
                    // applies.
                    val hitHeight = maxOf(height * 0.20f, 48.dp)
                    // Remembered so the source survives recomposition. With indication null the
                    // area shows no ripple.
                    val source = remember { MutableInteractionSource() }
                    Box(
                        Modifier
                            .offset(width * 0.23f, height * 0.523f - hitHeight / 2)
                            .width(width * 0.54f)
                            .height(hitHeight)
                            .testTag("open-mini-cassette")
                            .semantics { contentDescription = openLabel }
                            .clickable(
                                interactionSource = source,
                                indication = null,
                                role = Role.Button,
                                onClickLabel = openLabel,
                                onClick = onReelsTap,
                            ),
                    )
                }
                if (buffering) {
                    CassetteBufferLights(
                        animate = animate,
                        modifier = Modifier.offset(width * 0.78f, height * 0.315f).width(width * 0.112f).height(width * 0.028f),
                    )
                }
                // Merged semantics make a screen reader read "artist. title" once instead of each
                // marquee line separately.
                Box(
                    Modifier
                        .offset(width * 0.15f, height * 0.67f)
                        .width(width * 0.70f)
                        .height(height * 0.192f)
                        .semantics(mergeDescendants = true) {
                            contentDescription = "$artist. $title"
                        },
                ) {
                    // A blank artist is replaced by a localized fallback label, but the merged
                    // description above still uses the raw artist.
                    MusicMarqueeText(
                        artist.ifBlank { uiText(R.string.copy_46ae27b78f12, "Аудиозапись") },
                        color = CassetteInk,
                        fontSize = (12f * labelScale).sp,
                        lineHeight = (14f * labelScale).sp,
                        inPictureInPicture = miniature,
                    )
                    // The title sits one line below the artist, offset by a fraction of the
                    // cassette height so that it scales with the cassette.
                    MusicMarqueeText(
                        title,
                        modifier = Modifier.offset(y = height * 0.10499996f),
                        color = CassetteInk,
                        fontWeight = FontWeight.Bold,
                        fontSize = (13f * labelScale).sp,
                        lineHeight = (15f * labelScale).sp,
                        inPictureInPicture = miniature,
                    )
                }
                if (!miniature) {
                    // The accessibility label describes the action the tap will perform, chosen by
                    // state.playing.
                    val description = if (state.playing) {
                        uiText(R.string.copy_4fdca85482cc, "Приостановить музыку")
                    } else {
                        uiText(R.string.copy_c5cb3889ed4d, "Включить музыку")
                    }
                    // Disabled while unavailable or loading, so repeated taps during load do
                    // nothing.
                    IconButton(
                        onClick = onToggle,
                        enabled = available && !state.loading,
                        modifier = Modifier.offset(width * 0.135f - 24.dp, controlY - 24.dp).size(48.dp)
                            .semantics { contentDescription = description },
                    ) { MusicPlaybackControlIcon(state, streaming, CassetteControl) }
                    // With an unknown duration (0) the bar shows 0 and is disabled, because there
                    // is no total to map a seek fraction onto.
                    CassetteSeekBar(
                        trackKey = trackKey,
                        value = if (durationMs > 0) progress else 0f,
                        enabled = available && durationMs > 0 && !state.loading,
                        onSeek = onSeek,
                        modifier = Modifier.offset(width * 0.265f, controlY - 24.dp).width(width * 0.47f).height(48.dp),
                    )
                    // For a position of 65000 and a duration of 185000 this shows "1:05 / 3:05".
                    Text(
                        "${formatTime(state.position)} / ${formatTime(durationMs)}",
                        color = CassetteInk,
                        fontSize = (10f * labelScale).sp,
                        lineHeight = (12f * labelScale).sp,
                        maxLines = 1,
                        modifier = Modifier.align(Alignment.TopCenter).offset(y = height * 0.32f),
                    )
                    // The button is shown only when a library callback exists. While busy it is
                    // disabled and shows a spinner instead of the icon.
                    if (onLibraryAdd != null) {
                        IconButton(
                            onClick = onLibraryAdd,
                            enabled = !libraryBusy,
                            modifier = Modifier.offset(width * 0.866f - 24.dp, controlY - 24.dp).size(48.dp)
                                .testTag("cassette-add-to-shumoteka"),
                        ) {
                            if (libraryBusy) {
                                CircularProgressIndicator(Modifier.size(20.dp), color = CassetteControl, strokeWidth = 2.dp)
                            } else {
                                Icon(
                                    if (inLibrary) ShumotekaIcons.check else ShumotekaIcons.plus,
                                    if (inLibrary) {
                                        uiText(R.string.shumoteka_remove, "Убрать из Шумотеки")
                                    } else {
                                        uiText(R.string.shumoteka_add, "В Шумотеку")
                                    },
                                    tint = CassetteControl,
                                    modifier = Modifier.size(24.dp),
                                )
                            }
                        }
                    }
                    // Not shown for streams. When the library button takes the control row, the
                    // menu moves to y 0.335 and switches to the dark ink.
                    if (!streaming) {
                        IconButton(
                            onClick = { if (onMenu != null) onMenu() else details = true },
                            modifier = Modifier.offset(
                                width * 0.866f - 24.dp,
                                height * (if (onLibraryAdd != null) 0.335f else 0.19f) - 24.dp,
                            ).size(48.dp)
                                .testTag("cassette-menu")
                                .semantics {
                                    contentDescription = uiText(R.string.copy_d30ff3d536c0, "Действия с аудиозаписью")
                                },
                        ) {
                            Text(
                                "⋮",
                                color = if (onLibraryAdd != null) CassetteInk else CassetteControl,
                                fontSize = 26.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A thumbnail with no controls. It always uses the non-miniature lifecycle rule, so its reels need
 * RESUMED. The fixed aspect ratio gives the Canvas its height from the modifier's width.
 */
@Composable
fun CassetteThumbnail(
    trackKey: String,
    state: VoicePlaybackState,
    durationMs: Int,
    modifier: Modifier = Modifier,
) {
    val artwork by rememberArtwork("cassette/front.png", sample = 4)
    val renderer = remember(artwork) { artwork?.let(::CassetteRenderer) }
    val view = LocalView.current
    var artworkVisible by remember { mutableStateOf(false) }
    val durationMs = state.durationMs?.takeIf { it > 0 } ?: durationMs
    val progress = CassetteGeometry.progress(state.position, durationMs)
    // Folds the renderer check into animate itself, because this flag feeds only the reels.
    val animate = rememberCassetteAnimationEnabled(false, artworkVisible) && renderer != null
    val reels = rememberCassetteReels(trackKey, state, progress, animate)
    Canvas(
        modifier
            .aspectRatio(1.6468782f)
            .testTag("compact-cassette-artwork")
            .onGloballyPositioned { coords ->
                val bounds = coords.boundsInWindow()
                artworkVisible =
                    coords.isAttached &&
                        bounds.width > 0f &&
                        bounds.height > 0f &&
                        bounds.right > 0f &&
                        bounds.bottom > 0f &&
                        bounds.left < view.width &&
                        bounds.top < view.height
            },
    ) {
        renderer?.draw(
            drawContext.canvas.nativeCanvas,
            size.width,
            size.height,
            progress,
            reels.left,
            reels.right,
        )
    }
}

/**
 * Returns true only when the lifecycle has reached the required state, the cassette is inside the
 * window, the host view is shown and system animators are enabled.
 */
@Composable
private fun rememberCassetteAnimationEnabled(miniature: Boolean, artworkVisible: Boolean): Boolean {
    val owner = LocalLifecycleOwner.current.lifecycle
    // The floating miniature keeps animating while merely started; the in-app player needs resumed.
    val requiredState = if (miniature) Lifecycle.State.STARTED else Lifecycle.State.RESUMED
    // Keyed by owner and required state, so switching either one re-reads the current state at
    // once instead of waiting for the next lifecycle event.
    var resumed by remember(owner, requiredState) { mutableStateOf(owner.currentState.isAtLeast(requiredState)) }
    DisposableEffect(owner, requiredState) {
        // Every lifecycle event recomputes the flag against the required state, so both moving
        // forward and moving back are caught.
        val observer = LifecycleEventObserver { _, _ -> resumed = owner.currentState.isAtLeast(requiredState) }
        owner.addObserver(observer)
        onDispose { owner.removeObserver(observer) }
    }
    // isShown is read during composition, so a change in it takes effect only on the next
    // recomposition. areAnimatorsEnabled is false when the system animator duration scale is zero.
    return resumed && artworkVisible && LocalView.current.isShown && ValueAnimator.areAnimatorsEnabled()
}

/**
 * Returns a CassetteReelAngles whose left and right angles are changed in place every frame while
 * playback is actually running and animation is allowed.
 */
@Composable
fun rememberCassetteReels(
    trackKey: String,
    state: VoicePlaybackState,
    progress: Float,
    animate: Boolean,
): CassetteReelAngles {
    // Keyed by track, so a new track starts from a fresh angles object rather than the previous
    // track's reel positions.
    val angles = remember(trackKey) { CassetteReelAngles() }
    // Lets the running loop read the latest progress without restarting the effect on each
    // position update.
    val currentProgress by rememberUpdatedState(progress)
    // Loading, buffering or an error stops the reels even while state.playing is true.
    val playing = state.playing && !state.loading && !state.buffering && state.error == null && animate
    // When playing becomes false the effect is cancelled and the loop ends. A new loop starts,
    // with a new time baseline, when it becomes true again.
    LaunchedEffect(angles, playing) {
        if (!playing) return@LaunchedEffect
        // The first frame only sets the baseline, so the first step does not count time spent
        // paused.
        var previous = withFrameNanos { it }
        // Advance both reels every frame by the elapsed time, at speeds that depend on the tape radius.
        while (true) {
            withFrameNanos { now ->
                val seconds = (now - previous) / 1_000_000_000f
                previous = now
                // Each reel gets its own radius from the same progress value, the first call with
                // true and the second with false.
                angles.left = CassetteGeometry.turn(angles.left, seconds, CassetteGeometry.radius(currentProgress, true))
                angles.right = CassetteGeometry.turn(angles.right, seconds, CassetteGeometry.radius(currentProgress, false))
            }
        }
    }
    return angles
}

/**
 * Negative input clamps to 0, and milliseconds truncate to whole seconds with no hour field: 65999
 * gives "1:05" and 3600000 gives "60:00".
 */
private fun formatTime(ms: Int): String {
    val total = ms.coerceAtLeast(0) / 1000
    return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
}
