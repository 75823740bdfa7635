/*
 * Draws one photo grid cell by index as a square tile. Tapping it writes that photo into the
 * shared photoState, which is how the selection leaves the grid.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.welrilio.messenger.media.Photo

private class PhotoGridItem(
    private val items: List<Pair<Any, Photo>>,
    private val photoState: MutableState<Photo?>
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // Only the Photo half of each pair is used here.
        val photo = items[index].second
        LocalMaterialPhoto(photo, Modifier.aspectRatio(1f)) { photoState.value = photo }
    }
}

// A tile of a photo kept on this device, cropped to fill; nothing is drawn until it decodes.
@Composable
private fun LocalMaterialPhoto(photo: Photo, modifier: Modifier, onClick: () -> Unit) {
    // Null until the bitmap is ready; meanwhile the box is empty but still clickable and sized by
    // its modifier.
    val bitmap = photoBitmap(photo, 512)
    Box(modifier.clickable(onClick = onClick)) {
        bitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}
