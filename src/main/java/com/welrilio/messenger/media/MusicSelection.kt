/*
 * Builds a track selection from a chat message and gives one view of the title, artist and
 * duration, whichever source backs it.
 */
package com.welrilio.messenger.media

import com.welrilio.messenger.data.ForwardedContent
import com.welrilio.messenger.data.Message

/** Track selection backed by exactly one source: a file attachment or a VK track. */
data class MusicSelection(
    val music: Music? = null,
    val vk: VkTrack? = null
) {
    init {
        // Exactly one of the two must be set, which is why the getters below can call
        // requireNotNull on vk when music is null.
        require((music == null) != (vk == null))
    }

    /**
     * The prefix keeps file keys and VK keys apart, even when their ids match.
     */
    val key: String
        get() = music?.let { "file:${it.messageId}:${it.id}" } ?: "vk:${requireNotNull(vk).key}"

    val title: String get() = music?.title ?: requireNotNull(vk).title
    val artist: String get() = music?.artist ?: requireNotNull(vk).artist
    /**
     * VK duration is in seconds, so 215 becomes 215000 ms.
     */
    val durationMs: Int get() = music?.durationMs ?: requireNotNull(vk).duration * 1000

    companion object {
        /**
         * Deleted, unprotected, unverified and system messages give null. A Music attachment is
         * chosen over a VK track parsed from the unwrapped body.
         */
        fun from(message: Message): MusicSelection? {
            if (
                message.deletedForEveryone ||
                message.localProtectionFailed ||
                message.unverifiedLegacy ||
                message.systemEvent
            ) {
                return null
            }
            (ProtectedAttachment.from(message) as? Music)?.let {
                return MusicSelection(music = it)
            }
            return VkTrack.parse(ForwardedContent.unwrap(message.body))?.let { MusicSelection(vk = it) }
        }
    }
}
