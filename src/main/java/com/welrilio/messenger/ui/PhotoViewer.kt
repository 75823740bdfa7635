package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import com.welrilio.messenger.media.Photo

// Shows a single photo by passing its arguments on to SinglePhotoViewer.
@Composable
fun PhotoViewer(
    photo: Photo,
    onceBitmap: Bitmap? = null,
    previewBitmap: Bitmap? = null,
    openingBounds: Rect? = null,
    close: () -> Unit,
) {
    // The bitmaps and opening bounds default to null here, so callers may omit them; nulls are
    // forwarded unchanged.
    SinglePhotoViewer(
        photo = photo,
        onceBitmap = onceBitmap,
        previewBitmap = previewBitmap,
        openingBounds = openingBounds,
        close = close,
    )
}
