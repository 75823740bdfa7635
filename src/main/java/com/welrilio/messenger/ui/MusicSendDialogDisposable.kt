/*
 * When the effect is disposed, discards the current music attachment unless it was committed, so a
 * closed send dialog leaves no prepared attachment behind.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.media.Music

internal class MusicSendDialogDisposable(
    private val viewModel: ChatViewModel,
    private val committedDelegate: State<Boolean>,
    private val currentDelegate: State<Music?>,
) : DisposableEffectResult {
    override fun dispose() {
        if (!committedDelegate.value) currentDelegate.value?.let(viewModel::discardAttachment)
    }
}
