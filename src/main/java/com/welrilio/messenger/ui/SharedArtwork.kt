/*
 * Decodes asset images on the IO dispatcher and shares them between composables through a
 * process-wide cache keyed by path and sample size. rememberArtwork returns a State that starts at
 * the cached bitmap, or null, and is then set to the result of load.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberArtwork(path: String, sample: Int = 1): State<Bitmap?> {
    val context = LocalContext.current.applicationContext
    // Restarts the load when the path or sample size changes.
    return key(context, path, sample) {
        produceState<Bitmap?>(SharedArtwork.cached(path, sample), context) {
            value = SharedArtwork.load(context, path, sample)
        }
    }
}

/** Asset artwork decoded once for each path and sample size, kept for the life of the process. */
internal object SharedArtwork {
    /**
     * Entries are never removed; every read and write locks on SharedArtwork itself.
     */
    private val bitmaps = HashMap<Pair<String, Int>, Bitmap>()

    @Synchronized
    fun cached(path: String, sample: Int): Bitmap? = bitmaps[path to sample]

    suspend fun load(context: Context, path: String, sample: Int): Bitmap? = cached(path, sample)
        ?: withContext(Dispatchers.IO) {
            // inSampleSize 4 decodes at a quarter of the width and height. A failed decode returns
            // null, which is not stored, so a later call tries again.
            context.assets.open(path).use { input ->
                BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = sample })
            }?.also { synchronized(this@SharedArtwork) { bitmaps[path to sample] = it } }
        }
}
