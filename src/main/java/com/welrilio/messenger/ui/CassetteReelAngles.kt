/*
 * Stores the two reel angles as Compose state, so any change redraws whatever reads them.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

class CassetteReelAngles {
    var left by mutableFloatStateOf(0f)
    var right by mutableFloatStateOf(0f)
}
