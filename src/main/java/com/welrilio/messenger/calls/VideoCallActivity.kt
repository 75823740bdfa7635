/*
 * Shows an ongoing call in its own activity, reading the call from the `AudioCalls` state flow and
 * redrawing whenever it changes. While the activity is in picture-in-picture, a Compose flag
 * switches the content from the full `CallOverlay` to `RemoteCallPicture`. The flag is set by
 * `onPictureInPictureModeChanged`. Picture-in-picture itself is entered from `onUserLeaveHint`,
 * but only for a live call with video. `AudioCalls` is told the window is hosted between `onStart`
 * and `onStop`, and the activity finishes itself once the call is null or no longer live.
 */
package com.welrilio.messenger.calls

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Fills the picture-in-picture window with the remote stream when a media source exists and the
 * far side's video is on. Otherwise it shows centered text carrying the call's name on the call
 * background.
 */
@Composable
fun RemoteCallPicture(video: CallVideo?, call: CallUi) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CallInk)
            .testTag("call-picture-in-picture"),
        contentAlignment = Alignment.Center
    ) {
        if (video != null && call.video.remote) {
            VideoSurface(video, mirror = false, local = false, modifier = Modifier.fillMaxSize(), fill = true)
        } else {
            Text(
                text = uiText(R.string.copy_2951916dc577, "{0}\nКамера выключена", call.name),
                modifier = Modifier.padding(12.dp),
                color = CallPaper,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * True if any one of the four flags is set. For example, a call placed as audio whose local camera
 * is on still counts as a video call for picture-in-picture.
 */
val CallUi.hasVideo: Boolean
    get() = videoCall || cameraWanted || video.local || video.remote

/** Hosts a video call in its own window, shrinking to a picture of the far side when left. */
class VideoCallActivity : ComponentActivity() {
    /**
     * Kept as Compose state so that flipping it recomposes the content set in `onCreate`.
     */
    private val pictureInPicture = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val calls = AudioCalls.get(this)
        setContent {
            val call by calls.state.collectAsStateWithLifecycle()
            val current = call
            // The window closes once its call is gone or over.
            LaunchedEffect(current?.id, current?.live) { if (current?.live != true) finish() }
            // Nothing is drawn while the call is null; the effect above has already asked to
            // finish.
            if (current == null) return@setContent
            // Picture-in-picture gets the bare remote picture because the small window has no room
            // for controls.
            if (pictureInPicture.value) RemoteCallPicture(calls.videoMedia, current)
            else CallOverlay(calls, {}, null, {}, onReturnChat = { finish() }, onMinimized = { finish() }, showMini = false, videoWindow = true)
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with `onStop`, so the window counts as hosted only between these two callbacks.
        AudioCalls.get(this).hostVideoWindow(true)
    }

    override fun onStop() {
        AudioCalls.get(this).hostVideoWindow(false)
        super.onStop()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val call = AudioCalls.get(this).state.value
        // `runCatching` drops an exception from `enterPictureInPictureMode`, such as when the
        // device does not support it, and the activity simply goes to the background.
        if (call?.live == true && call.hasVideo) runCatching { enterPictureInPictureMode(PictureInPictureParams.Builder().build()) }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        pictureInPicture.value = isInPictureInPictureMode
    }

    companion object {
        /**
         * Passes the call id as the "callId" extra; the content shown still comes from whatever
         * call `AudioCalls` currently holds.
         */
        fun open(activity: Activity, id: String) {
            activity.startActivity(Intent(activity, VideoCallActivity::class.java).putExtra("callId", id))
        }
    }
}
