/*
 * Shows the photos of a draft batch as a row of tappable thumbnails, with a button that removes
 * the picked photo. It draws nothing when the batch has no selected item or fewer than two items.
 * Both taps pass the photo's messageId to the caller, which owns the batch and its selection, and
 * while busy both are disabled.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PhotoDraftBatch

/**
 * The photos of a batch being sent, as a row of thumbnails: a tap picks the photo whose caption,
 * crop and drawing are edited, and the picked photo can be taken out of the batch.
 */
@Composable
internal fun PhotoBatchSelection(batch: PhotoDraftBatch, busy: Boolean, onSelect: (String) -> Unit, onRemove: (String) -> Unit) {
    // With no selection there is nothing to edit or remove, so nothing is drawn.
    val selected = batch.selected ?: return
    if (batch.items.size < 2) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        LazyRow(Modifier.testTag("photo-batch"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by messageId, so the remaining tiles keep their identity when a photo is
            // removed. Thumbnails are requested with a maximum of 192.
            items(batch.items, key = { it.photo.messageId }) { item ->
                val bitmap = photoBitmap(item.photo, maximum = 192)
                Box(
                    Modifier.size(64.dp).clip(RoundedCornerShape(10.dp))
                        .border(if (item == selected) 3.dp else 1.dp, numberInk, RoundedCornerShape(10.dp))
                        .clickable(enabled = !busy) { onSelect(item.photo.messageId) }
                        .testTag("photo-batch-${item.photo.messageId}"),
                ) {
                    // If photoBitmap returns null, the tile stays empty inside its border and can
                    // still be tapped.
                    bitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                }
            }
        }
        TextButton(onClick = { onRemove(selected.photo.messageId) }, enabled = !busy) {
            Text(uiText(R.string.copy_cdc2cef474ca, "Убрать фото"))
        }
    }
}
