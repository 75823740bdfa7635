/*
 * Shows video playback full-screen in a dialog and maps quality codes to button labels.
 * VideoSurface gives the playback's render surface a FrameLayout, attaching it on update and
 * detaching it on release. VideoFullscreen stacks the viewport, a top bar, player controls, a
 * quality selector and any error text over a black backdrop. It reads qualities, the current
 * quality and the error straight from the playback, and sends quality choices back to it through
 * selectQuality.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.layout.RowScope
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.MusicPictureInPicture
import com.welrilio.messenger.media.VideoNotePlayback

// Hosts the playback's render surface inside a plain FrameLayout.
@Composable
internal fun VideoSurface(playback: VideoNotePlayback, modifier: Modifier = Modifier) {
    // AndroidView runs update once the FrameLayout is created and again when state it reads
    // changes, so attach can be called more than once with the same view; onRelease detaches it
    // when the view leaves composition.
    AndroidView(
        factory = { context -> FrameLayout(context) },
        modifier = modifier,
        onRelease = { playback.renderSurface.detach(it) },
        update = { playback.renderSurface.attach(it) },
    )
}

/**
 * The poster goes to VideoViewport and the duration to VideoPlayerControls unchanged; the actions
 * are drawn at the trailing end of the top bar.
 */
@Composable
internal fun VideoFullscreen(
    playback: VideoNotePlayback,
    duration: Int,
    poster: Bitmap?,
    onDismiss: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Nothing to show while picture-in-picture is presenting.
    if (MusicPictureInPicture.presenting) return
    // usePlatformDefaultWidth = false lets the content span the whole window, and
    // decorFitsSystemWindows = false lets it draw under the system bars, which is why the top and
    // bottom blocks add status-bar and navigation-bar padding themselves.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Box draws its children in order, so the viewport sits underneath and both gradient
        // blocks overlay it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .testTag("video-fullscreen"),
        ) {
            // The viewport fills the entire box; the bars cover its edges rather than shrinking
            // it.
            VideoViewport(playback, poster, Modifier.fillMaxSize())
            // Top bar: close button plus caller-supplied actions.
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.7f), Color.Transparent)))
                    .statusBarsPadding()
                    .padding(bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back button and the dialog's own dismiss request both call onDismiss, so
                // every way of closing goes through the caller.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, uiText(R.string.a11y_method_screen_c0f0237bf8da, "Back"), tint = Color.White)
                }
                // The weighted spacer takes all leftover width and pushes the actions to the far
                // end.
                Spacer(Modifier.weight(1f))
                actions()
            }
            // Bottom block: player controls, quality selector and error text.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
                    .navigationBarsPadding()
                    .padding(top = 28.dp, bottom = 8.dp),
            ) {
                VideoPlayerControls(playback, duration)
                // The selector only makes sense with more than one quality.
                if (playback.qualities.size > 1) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // One button is made per entry, in list order. For example, the list
                        // ["hd", "sd", "x"] gives three buttons, and only the one equal to
                        // playback.quality is tinted and reported as selected. Duplicate entries
                        // would give duplicate buttons.
                        playback.qualities.forEach { q ->
                            TextButton(
                                onClick = { playback.selectQuality(q) },
                                modifier = Modifier.semantics { selected = playback.quality == q },
                                colors = ButtonDefaults.textButtonColors(
                                    // The selected quality is tinted with the accent colour.
                                    contentColor = if (playback.quality == q) VideoAccent
                                        else Color.White.copy(alpha = 0.65f),
                                ),
                            ) { Text(videoQualityLabel(q), style = MaterialTheme.typography.labelSmall) }
                        }
                    }
                }
                // The error line appears only while playback.error is non-null, below the controls
                // and the selector.
                playback.error?.let { Text(it, color = Color.White, modifier = Modifier.padding(16.dp)) }
            }
        }
    }
}

/**
 * Only "hd" and "sd" get their own strings; any other code, empty included, falls through to the
 * third string.
 */
internal fun videoQualityLabel(quality: String): String = when (quality) {
    "hd" -> uiText(R.string.media_feedback_6f5568f4ef09, "HD · до 720p")
    "sd" -> uiText(R.string.media_feedback_31909a728ec2, "SD · до 360p")
    else -> uiText(R.string.media_feedback_44a2b1f65ae7, "Оригинал")
}
