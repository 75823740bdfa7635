package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.runtime.ProduceStateScope

private suspend fun ProduceStateScope<String>.socialChatPreview(previewContext: Context, rawPreview: String) {
    // The produced state becomes the text returned by ExpressionFallback.plain for rawPreview.
    value = ExpressionFallback.plain(previewContext, rawPreview)
}
