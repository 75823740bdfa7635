/*
 * Classifies a plaintext message body as deliverable to all devices, deliverable only through the
 * app, or invalid. surface unwraps forwarded bodies, picks a parser by payload prefix, and runs a
 * device validator for content that can reach devices, turning any validator exception into
 * INVALID. requireSendable turns INVALID, and APP_ONLY in a self conversation, into
 * MessageDeliveryRejected.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.location.PlaceMessage
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PlaylistAttachment
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.media.VideoClip
import com.welrilio.messenger.media.VideoNote
import com.welrilio.messenger.media.Voice
import com.welrilio.messenger.mlslab.DeviceChatContent
import com.welrilio.messenger.mlslab.DevicePhotoBody
import com.welrilio.messenger.mlslab.DeviceProtectedMediaBody

/** Local interpretation of plaintext-body deliverability. */
object MessageDeliveryPolicy {
    /**
     * Returns the surface unchanged when it is accepted, and rejects an app-only body sent to self
     * with STASH.
     */
    fun requireSendable(body: String, isSelf: Boolean): Surface = surface(body).also { surface ->
        if (surface == Surface.INVALID) {
            throw MessageDeliveryRejected(MessageDeliveryRejected.Reason.INVALID)
        }
        if (isSelf && surface == Surface.APP_ONLY) {
            throw MessageDeliveryRejected(MessageDeliveryRejected.Reason.STASH)
        }
    }

    enum class Surface { ALL_DEVICES, APP_ONLY, INVALID }

    fun surface(body: String): Surface {
        // Length counts UTF-16 chars, so a 4,001-char body is INVALID before any parsing.
        if (body.isBlank() || body.length > 4_000) return Surface.INVALID
        // A forwarded body must meet the delivery rule of its payload.
        val effectiveBody = if (body.startsWith("shumim-forward-v1:")) {
            // A forward that fails to parse is invalid, and the prefixes below are tested on its
            // inner content while the validators still receive the full original body.
            ForwardedContent.parse(body)?.content ?: return Surface.INVALID
        } else {
            body
        }
        when {
            effectiveBody.startsWith("shumim-playlist-v1:") ->
                return if (PlaylistAttachment.parse(effectiveBody) == null) Surface.INVALID else Surface.APP_ONLY
            effectiveBody.startsWith("shumim-gesture-v1:") -> {
                val event = GestureEvent.parse(effectiveBody) ?: return Surface.INVALID
                // Gesture kinds with a native illustration stay in the app.
                if (event.kind.nativeIllustration) return Surface.APP_ONLY
            }
            effectiveBody.startsWith("shumim-music-v1:") ->
                return if (Music.parse(effectiveBody) == null) Surface.INVALID else Surface.APP_ONLY
            effectiveBody.startsWith("shumim-place-v1:") -> {
                val message = PlaceMessage.parse(effectiveBody) ?: return Surface.INVALID
                // A place with an attachment is app-only, and a place without one goes to the
                // generic check.
                if (message.attachment != null) return Surface.APP_ONLY
            }
            effectiveBody.startsWith("shumim-voice-v1:") ->
                return protectedMedia(body, Voice.parse(effectiveBody))
            effectiveBody.startsWith("shumim-video-clip-v1:") ->
                return protectedMedia(body, VideoClip.parse(effectiveBody))
            effectiveBody.startsWith("shumim-video-note-v1:") ->
                return protectedMedia(body, VideoNote.parse(effectiveBody))
            effectiveBody.startsWith("shumim-photo-v1:") -> {
                val photo = Photo.parse(effectiveBody) ?: return Surface.INVALID
                // View-once photos never reach device validation.
                if (photo.viewOnce) return Surface.APP_ONLY
                return try {
                    DevicePhotoBody.validate(
                        body,
                        photo.conversationId,
                        photo.messageId,
                        photo.sender,
                    )
                    Surface.ALL_DEVICES
                } catch (e: Exception) {
                    Surface.INVALID
                }
            }
        }
        // Reached by plain text, unknown prefixes, and gestures or places without app-only
        // features.
        return try {
            DeviceChatContent.validate(body)
            Surface.ALL_DEVICES
        } catch (e: Exception) {
            Surface.INVALID
        }
    }

    private fun protectedMedia(body: String, media: ProtectedAttachment?): Surface {
        if (media == null) return Surface.INVALID
        // The limit is 6 MiB (6,291,456 bytes), so a 7 MiB voice note is APP_ONLY, while video
        // clips skip the size test and go straight to validation.
        if (media !is VideoClip && media.size > 6 * 1024 * 1024) return Surface.APP_ONLY
        return try {
            DeviceProtectedMediaBody.validate(body, media.conversationId, media.messageId, media.sender)
            Surface.ALL_DEVICES
        } catch (e: Exception) {
            Surface.INVALID
        }
    }

}
