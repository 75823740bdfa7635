/*
 * Loads the megaphone image asset through PickerAssets as a suspending call.
 */
package com.welrilio.messenger.ui

import android.content.res.AssetManager
import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun loadMegaphoneBitmap(manager: AssetManager): ImageBitmap = PickerAssets.image(manager, "megaphone.webp")
