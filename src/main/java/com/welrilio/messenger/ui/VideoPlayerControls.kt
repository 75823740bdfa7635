/*
 * Builds the Compose video player UI from one shared VideoNotePlayback object. VideoViewport sizes
 * a frame to the video's aspect ratio and stacks three layers in it: the video surface, a still
 * bitmap shown before playback starts, and a loading spinner. VideoPlayerControls shows a play
 * button, a seek slider and time labels. While the user drags the slider, its position is held
 * locally and is sent to playback only when the drag ends. videoTime formats milliseconds for both
 * labels.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.VideoNotePlayback
import com.welrilio.messenger.media.fitVideoViewport

/**
 * Accent color shared by the spinner, the slider thumb and the active track.
 */
val VideoAccent = Color(0xFFA5D8C3)

/**
 * Positions the sized video frame in the center of the space it is given. The spinner is drawn in
 * that outer box, so it sits centered over the whole area rather than inside the frame.
 */
@Composable
fun VideoViewport(
    playback: VideoNotePlayback,
    bitmap: Bitmap?,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        // fitVideoViewport takes the available width and height in dp along with playback.ratio.
        // The frame below uses the resulting width and height as its exact size.
        val viewport = fitVideoViewport(maxWidth.value, maxHeight.value, playback.ratio)
        Box(
            modifier = Modifier
                .size(viewport.width.dp, viewport.height.dp)
                .testTag("video-display-frame"),
            contentAlignment = Alignment.TopStart
        ) {
            VideoSurface(playback = playback, modifier = Modifier.fillMaxSize())

            // The bitmap acts as a poster only before the first frame plays: position 0 and not
            // playing. It is drawn after the surface, so it covers the surface until either
            // condition changes.
            if (playback.position == 0 && !playback.playing && bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }
        if (playback.loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = VideoAccent,
                strokeWidth = 2.dp
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoPlayerControls(
    playback: VideoNotePlayback,
    duration: Int,
    enabled: Boolean = true,
    playTag: String = "fullscreen-video-play"
) {
    // Fraction being dragged on the slider; null while not scrubbing.
    var scrubFraction by remember(playback) { mutableStateOf<Float?>(null) }
    // A drag value takes priority over the playback position. Otherwise position is divided by
    // duration, floored at 1 to avoid dividing by zero, then clamped. For example, 30000 ms of
    // 60000 gives 0.5, and any position with duration 0 clamps to 1.
    val fraction = scrubFraction
        ?: (playback.position.toFloat() / duration.coerceAtLeast(1)).coerceIn(0f, 1f)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The button is disabled while playback is loading, even when enabled is true.
        IconButton(
            onClick = { playback.toggleWhenReady() },
            enabled = enabled && !playback.loading,
            modifier = Modifier
                .size(48.dp)
                .background(Color.White.copy(alpha = 0.12f), CircleShape)
                .testTag(playTag)
        ) {
            AnimatedPlaybackGlyph(
                playing = playback.playing,
                tint = Color.White,
                playLabel = uiText(R.string.media_feedback_play_video, "Воспроизвести видео")
            )
        }
        val seekDescription = uiText(R.string.video565_seek, "Позиция видео")
        // onValueChange only stores the drag fraction, so playback is not asked to seek on every
        // move. onValueChangeFinished seeks once with that fraction and then clears it. Seeking
        // must come first, because clearing first would leave nothing to seek.
        Slider(
            value = fraction,
            onValueChange = { scrubFraction = it },
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .testTag("video-seek")
                .semantics { contentDescription = seekDescription },
            enabled = enabled,
            onValueChangeFinished = {
                scrubFraction?.let(playback::seek)
                scrubFraction = null
            },
            thumb = {
                SliderDefaults.Thumb(
                    interactionSource = remember { MutableInteractionSource() },
                    colors = SliderDefaults.colors(thumbColor = VideoAccent)
                )
            },
            track = { sliderState ->
                SliderDefaults.Track(
                    sliderState = sliderState,
                    colors = SliderDefaults.colors(activeTrackColor = VideoAccent)
                )
            }
        )
        Column(horizontalAlignment = Alignment.End) {
            // This label shows the dragged position while scrubbing, since it uses fraction. For
            // example, 0.25 of 80000 ms gives 20000 and shows "0:20".
            Text(
                text = videoTime((fraction * duration).toInt()),
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.testTag("video-current-time")
            )
            Text(
                text = videoTime(duration),
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Formats minutes and zero-padded seconds. Minutes do not wrap into hours, so 125000 ms gives
 * "2:05" and 3725000 ms gives "62:05".
 */
fun videoTime(ms: Int): String {
    // Negative input shows as "0:00".
    val safe = ms.coerceAtLeast(0)
    return String.format("%d:%02d", safe / 60_000, safe / 1000 % 60)
}
