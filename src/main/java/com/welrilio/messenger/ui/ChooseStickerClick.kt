/*
 * Click handler that holds one sticker with its send callback, preview state, preferences and
 * recent list, and hands them all to chooseSticker each time it is invoked.
 */
package com.welrilio.messenger.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.stickers.Sticker

internal class ChooseStickerClick(
    private val item: Sticker,
    private val sendSticker: (Sticker) -> Unit,
    private val previewState: MutableState<StickerPreview?>,
    private val prefs: SharedPreferences,
    private val recentState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() = chooseSticker(sendSticker, previewState, prefs, recentState, item)
}
