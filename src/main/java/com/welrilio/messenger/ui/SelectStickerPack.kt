/*
 * Marks one sticker pack as selected in state and saves that choice to preferences.
 */
package com.welrilio.messenger.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.stickers.StickerPack

private class SelectStickerPack(
    private val p: StickerPack,
    private val prefs: SharedPreferences,
    private val selectedState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // For example, an id of 7 gives "sticker:7".
        selectedState.value = "sticker:" + p.id
        // Stored asynchronously under the key "pack".
        prefs.edit().putString("pack", selectedState.value).apply()
    }
}
