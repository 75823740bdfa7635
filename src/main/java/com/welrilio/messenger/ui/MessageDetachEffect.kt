/*
 * On dispose, the message is detached by clientId at once, and detached entries are pruned one
 * frame later.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.withFrameNanos
import com.welrilio.messenger.data.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MessageDetachEffect(
    private val disintegration: MessageDisintegration,
    private val message: Message,
    private val scope: CoroutineScope
) : DisposableEffectResult {
    override fun dispose() {
        disintegration.detach(message.clientId)
        scope.launch {
            // withFrameNanos suspends until the next frame; the ignored callback makes this purely
            // a delay.
            withFrameNanos(NoOpFrameCallback)
            disintegration.pruneDetached()
        }
    }
}
