/*
 * Shows a drawable resource as an avatar image. It uses a bitmap already cached in a file-wide
 * store when there is one. Otherwise it loads the bitmap in a coroutine while an empty box holds
 * its place. A change of resources, resource id or configuration builds a new request and starts
 * loading again.
 */
package com.welrilio.messenger.ui

import android.content.res.Configuration
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * One store is shared by every call site, so a bitmap cached for one avatar is reused by the
 * others.
 */
private val avatarImages = AvatarImageStore()

@Composable
fun AvatarResourceImage(
    resourceId: Int,
    description: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    val resources = LocalContext.current.resources
    val configuration = LocalConfiguration.current

    // Restart the remembered request and loaded image whenever resources, resource id or configuration change.
    key(resources, resourceId, configuration) {
        val request = remember {
            // Configuration is mutable; keep a private copy as the request key.
            AvatarImageStore.Request(resourceId, Configuration(configuration))
        }
        val cachedImage = avatarImages.cached(request)
        // The state starts from the cached image, and load runs only when that was null, so a
        // cache hit shows on the first frame.
        val image by produceState(initialValue = cachedImage) {
            if (value == null) {
                value = avatarImages.load(resources, request)
            }
        }
        val loadedImage = image

        if (loadedImage != null) {
            Image(
                bitmap = loadedImage,
                contentDescription = description,
                modifier = modifier,
                contentScale = contentScale
            )
        } else {
            // Until a bitmap loads, the box still takes the modifier's size and carries the
            // description for accessibility.
            Box(
                modifier = modifier.semantics {
                    description?.let { contentDescription = it }
                }
            )
        }
    }
}
