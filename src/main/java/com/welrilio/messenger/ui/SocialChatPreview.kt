/*
 * Sets the produced state to the plain form of the raw preview from ExpressionFallback.plain.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.runtime.ProduceStateScope

internal suspend fun ProduceStateScope<String>.socialChatPreview(previewContext: Context, rawPreview: String) {
    value = ExpressionFallback.plain(previewContext, rawPreview)
}
