package com.welrilio.messenger.ui

import android.graphics.Matrix
import android.view.TextureView

/**
 * Only the content transform changes; the view's size and layout stay the same.
 */
fun updateVideoNotePreview(view: TextureView) {
    // Reset to the identity transform so the preview is shown unscaled.
    view.setTransform(Matrix())
}
