/*
 * Holds call helpers: a proximity-use check on the call state, and a mapping from each audio route
 * to its glyph.
 */
@file:JvmName("CallAudioRouteKt")

package com.welrilio.messenger.calls

/**
 * The result is false for null. It is true only for a live, non-incoming call on the earpiece with
 * no video at all.
 */
fun shouldUseProximity(call: CallUi?): Boolean =
    call != null &&
        call.live &&
        call.stage != "Входящий звонок" &&
        call.route == CallAudioRoute.EARPIECE &&
        !call.videoCall &&
        !call.video.local &&
        !call.video.remote

val CallAudioRoute.glyph: CallGlyph
    get() = when (this) {
        CallAudioRoute.EARPIECE -> CallGlyph.PHONE
        CallAudioRoute.SPEAKER -> CallGlyph.SPEAKER
        CallAudioRoute.HEADSET -> CallGlyph.HEADSET
        CallAudioRoute.BLUETOOTH -> CallGlyph.BLUETOOTH
    }
