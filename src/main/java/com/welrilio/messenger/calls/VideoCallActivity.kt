package com.welrilio.messenger.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

@Composable
fun RemoteCallPicture(video: CallVideo?, call: CallUi) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CallInk)
            .testTag("call-picture-in-picture"),
        contentAlignment = Alignment.Center
    ) {
        // Remote video is drawn only when a video object exists and the remote side reports video
        // on; otherwise the caller's name is shown as text.
        if (video != null && call.video.remote) {
            VideoSurface(video, front = false, local = false, modifier = Modifier.fillMaxSize(), overlay = true)
        } else {
            Text(
                text = uiText(R.string.copy_2951916dc577, "{0}\nКамера выключена", call.name),
                modifier = Modifier.padding(12.dp),
                color = callPaper,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Stays true if either side is streaming or if video was requested.
 */
val CallUi.hasVideo: Boolean
    get() = videoCall || cameraWanted || video.local || video.remote
