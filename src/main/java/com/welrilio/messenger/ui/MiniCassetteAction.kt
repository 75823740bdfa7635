/*
 * Returns a remembered click action for a track's mini cassette, or null when no MainActivity is
 * in the context chain, the track isn't the current BackgroundMusic selection, or the action is
 * disabled.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.welrilio.messenger.MainActivity
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.BackgroundMusic

@Composable
fun rememberMiniCassetteAction(trackKey: String, enabled: Boolean = true): (() -> Unit)? {
    val context = LocalContext.current
    val activity = remember(context) { context.musicActivity() }
    val selection = BackgroundMusic.selection
    val trackActive = selection?.key == trackKey
    // Keying on trackActive rebuilds the action, turning it null, when the selection moves to
    // another track.
    return remember(context, activity, trackKey, trackActive, enabled) {
        if (activity == null || !trackActive || !enabled) null
        else {{
            // Rechecked at click time because the selection may have changed since the lambda was
            // remembered; any non-null result, including the fallback text, is shown as a long
            // toast.
            val expanded = if (BackgroundMusic.selection?.key == trackKey) activity.showMiniCassette()
            else uiText(R.string.copy_1a30925468c4, "Сначала включи песню")
            expanded?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
        }}
    }
}

// Unwraps context wrappers until the hosting MainActivity is found.
private fun Context.musicActivity(): MainActivity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is MainActivity) return current
        val parent = current.baseContext
        // A wrapper whose base context is itself would loop forever, so the search stops there.
        if (parent === current) return null
        current = parent
    }
    return null
}
