/*
 * Decodes two bundled PNG assets into one shared HoleArtwork, a rim bitmap plus an alpha-only
 * mask, and caches it; load uses double-checked locking on the volatile field.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.graphics.BitmapFactory

internal object HoleArt {
    @Volatile
    private var cached: HoleArtwork? = null

    fun load(context: Context): HoleArtwork {
        cached?.let { return it }
        return synchronized(this) {
            // Checked again under the lock, so a thread that waited reuses the first thread's
            // result instead of decoding again.
            cached ?: run {
                val paper = context.assets.open("ui-kit/video-hole/paper-rim.png").use(BitmapFactory::decodeStream)
                val maskSource = context.assets.open("ui-kit/video-hole/aperture-mask.png").use(BitmapFactory::decodeStream)
                // Only the alpha channel of the mask is kept; the decoded source is released right away.
                val mask = try {
                    maskSource.extractAlpha()
                } finally {
                    maskSource.recycle()
                }
                HoleArtwork(paper, mask).also { cached = it }
            }
        }
    }
}
