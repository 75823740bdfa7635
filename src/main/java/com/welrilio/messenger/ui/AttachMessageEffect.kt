/*
 * Serves as a DisposableEffect body for one message: entering composition flags its recorded
 * disintegration frame as attached and returns the matching detach handler.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.welrilio.messenger.data.Message
import kotlinx.coroutines.CoroutineScope

internal class AttachMessageEffect(
    private val recorded: MessageDisintegration.Frame,
    private val disintegration: MessageDisintegration,
    private val message: Message,
    private val scope: CoroutineScope
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
        // The flag is set before the result is built, so dispose can only run after attachment.
        recorded.attached = true
        return MessageDetachEffect(
            disintegration,
            message,
            scope
        )
    }
}
