/*
 * Keeps one shared composable lambda that fills its available space with a circle in CallPaper.
 */
package com.welrilio.messenger.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The lambda is built once, when the object is first used, and the same instance is shared by
 * every caller.
 */
internal object `ComposableSingletons$CallControlButtonKt` {
    // Round paper-coloured backdrop filling the button.
    val `lambda$1170893534`: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(color = CallPaper, shape = CircleShape),
        )
    }
}
