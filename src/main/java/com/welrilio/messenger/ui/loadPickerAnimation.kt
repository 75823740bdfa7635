/*
 * Loads a named picker animation asset through PickerAssets as a suspending call.
 */
package com.welrilio.messenger.ui

import android.content.res.AssetManager

internal suspend fun loadPickerAnimation(manager: AssetManager, name: String): PickerAnimation = PickerAssets.animation(manager, name)
