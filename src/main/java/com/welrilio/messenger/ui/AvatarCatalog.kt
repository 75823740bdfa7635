/*
 * Picks the image for an avatar id: a built-in avatar found by that id is drawn clipped to a
 * circle, and any other id, null included, falls back to the app mark fitted inside a padded
 * square.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R

/** Draws a built-in avatar by id, or the app mark when the id is not a built-in avatar. */
@Composable
fun AvatarImage(
    avatarId: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    // Keyed on avatarId, so the lookup reruns only when the id changes, not on every
    // recomposition.
    val avatar = remember(avatarId) { BuiltInAvatars.find(avatarId) }
    if (avatar == null) {
        // The mark is not clipped; the 4.dp padding keeps it inset within the square.
        Image(
            painter = painterResource(R.drawable.uzel_mark),
            contentDescription = contentDescription,
            modifier = modifier
                .aspectRatio(1f)
                .padding(4.dp),
            contentScale = ContentScale.Fit,
        )
    } else {
        // aspectRatio comes before clip, so the clip works on a square and yields a true circle
        // rather than an oval.
        AvatarResourceImage(
            avatar.drawableRes,
            contentDescription,
            modifier
                .aspectRatio(1f)
                .clip(CircleShape),
        )
    }
}
