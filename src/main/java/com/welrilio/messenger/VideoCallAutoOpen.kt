/*
 * Opens the separate video call screen for the current call once it is live, is a video call whose
 * video is ready and connected, is expanded, and is not already hosted.
 */
package com.welrilio.messenger

import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle

import com.welrilio.messenger.calls.CallUi
import com.welrilio.messenger.calls.VideoCallActivity

internal suspend fun videoCallAutoOpen(
    activity: MainActivity,
    videoCallState: State<CallUi?>,
    callExpanded: State<Boolean>,
    videoWindowHosted: State<Boolean>,
) {
    val state = videoCallState.value
    if (
        state?.live == true &&
        state.videoCall &&
        state.video.ready &&
        state.connectedAt != null &&
        callExpanded.value &&
        !videoWindowHosted.value &&
        activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    ) {
        VideoCallActivity.open(activity, state.id)
    }
}
