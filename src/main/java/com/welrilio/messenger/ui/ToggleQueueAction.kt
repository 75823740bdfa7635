/*
 * Click callback that toggles one entry in the background music queue, passing the whole playback
 * list's selections in order.
 */
package com.welrilio.messenger.ui

import android.content.Context
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.ShumotekaEntry

internal class ToggleQueueAction(
    private val context: Context?,
    private val entry: ShumotekaEntry,
    private val playbackList: List<ShumotekaEntry>,
) : () -> Unit {
    override fun invoke() {
        // A null context throws here before anything is queued.
        BackgroundMusic.toggleInQueue(
            context!!,
            entry.selection,
            playbackList.map { it.selection },
            "shumoteka",
        )
    }
}
