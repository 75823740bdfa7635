/*
 * Sends each frame to an optional display sink and an optional recording sink. All methods
 * synchronize on the instance, so a sink swap never overlaps a frame delivery.
 */
package com.welrilio.messenger.calls

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class CallVideoSink : VideoSink {
    private var target: VideoSink? = null
    private var recording: VideoSink? = null

    @Synchronized
    fun record(sink: VideoSink?) { recording = sink }

    @Synchronized
    fun attach(sink: VideoSink) { target = sink }

    @Synchronized
    fun detach(sink: VideoSink) {
        // detach clears the target only if it is still that same sink, so a late detach never
        // removes a newer attach.
        if (target === sink) target = null
    }

    @Synchronized
    override fun onFrame(frame: VideoFrame) {
        target?.onFrame(frame)
        recording?.onFrame(frame)
    }

    @Synchronized
    fun clear() {
        target = null
        recording = null
    }
}
