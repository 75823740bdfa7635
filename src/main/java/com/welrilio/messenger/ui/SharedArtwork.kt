package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberArtwork(path: String, sample: Int = 1): State<Bitmap?> {
    val context = LocalContext.current.applicationContext
    // Keying restarts loading when the path or sample changes, starting from that pair's cached
    // bitmap.
    return key(context, path, sample) {
        produceState<Bitmap?>(SharedArtwork.cached(path, sample), context) {
            value = SharedArtwork.load(context, path, sample)
        }
    }
}
