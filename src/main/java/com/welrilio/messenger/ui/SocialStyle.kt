/*
 * Supplies the avatar visuals and small navigation helpers for the social screens. GroupAvatar
 * shows a built-in group artwork from a drawable when its catalog entry has one; otherwise it
 * paints a vector emblem on a canvas over the entry's fallback colour. GroupAvatarPicker holds a
 * provisional selection in saveable state, previews it through GroupAvatar, and reports it to the
 * caller only when the confirm button is pressed. socialBackStack and socialPush take an immutable
 * list of route strings and return a new list instead of changing it.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant

/**
 * Returns the colour scheme held by the appearance's tokens, with no changes.
 */
fun ChatAppearance.socialColors(): ColorScheme = tokens.colors

/**
 * Both frame colours are fully opaque because each literal's top byte is FF.
 */
val DirectChatFrame = Color(0xFF83C8AB)
val GroupChatFrame = Color(0xFFE3B975)

/**
 * Draws a group avatar by id. BuiltInGroupAvatars.find returns a non-null entry, so any id,
 * including an unknown one, produces something to draw. The drawable path wins whenever
 * drawableRes is set, and the canvas emblem is used only otherwise. fillArtworkBounds enlarges
 * only the drawable artwork, not the canvas emblem.
 */
@Composable
fun GroupAvatar(
    id: String,
    title: String,
    modifier: Modifier = Modifier,
    fillArtworkBounds: Boolean = false,
) {
    val avatar = BuiltInGroupAvatars.find(id)
    if (avatar.drawableRes != null) {
        AvatarResourceImage(
            resourceId = avatar.drawableRes,
            description = uiText(R.string.copy_d5aceda8a120, "Аватар группы {0}: {1}", title, avatar.title),
            modifier = modifier
                .aspectRatio(1f)
                .graphicsLayer {
                    // The layer is scaled around its centre after layout, so the measured size
                    // stays the same while the clipped artwork draws larger. For example, a 56dp
                    // tile with the flag set paints about 61.6dp of image.
                    val scale = if (fillArtworkBounds) 1.1f else 1f
                    scaleX = scale
                    scaleY = scale
                }
                .clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop,
        )
        // Returning here keeps the canvas fallback from also being drawn over the image.
        return
    }
    val fallback = avatar.fallback
    // Canvas gets its size only from the caller's modifier, so callers must give it a size, as the
    // picker does with Modifier.size.
    Canvas(
        modifier
            .background(fallback.color, RoundedCornerShape(16.dp))
            .semantics { contentDescription = uiText(R.string.copy_d5aceda8a120, "Аватар группы {0}: {1}", title, avatar.title) },
    ) {
        val ink = Color(0xFFFFF1D5)
        val w = size.width
        val h = size.height
        // Point given as fractions of the canvas width and height.
        fun p(fx: Float, fy: Float) = Offset(w * fx, h * fy)
        // Every coordinate and size is a fraction of the canvas, so each emblem scales with the
        // avatar. On a 100×100 px canvas, a fraction of 0.085f gives an 8.5 px radius.
        when (fallback) {
            // Draws three figures, each a head with a body under it. The body is 0.2w wide and
            // starts 0.1 left of the head, so it sits centred. For the head at (29, 44) on a 100
            // px canvas, the body spans x 19 to 39 and y 56 to 74.
            GroupEmblem.TEAM -> listOf(0.29f to 0.44f, 0.71f to 0.44f, 0.5f to 0.32f).forEach { (fx, fy) ->
                drawCircle(ink, radius = w * 0.085f, center = p(fx, fy))
                drawRoundRect(ink, topLeft = p(fx - 0.1f, fy + 0.12f), size = Size(w * 0.2f, h * 0.18f), cornerRadius = CornerRadius(w * 0.07f))
            }
            GroupEmblem.ORBIT -> {
                // The outlined ring, the filled centre and the small offset dot together form the
                // orbit.
                drawCircle(ink, radius = w * 0.26f, center = p(0.5f, 0.5f), style = Stroke(width = w * 0.035f))
                drawCircle(ink, radius = w * 0.09f, center = p(0.5f, 0.5f))
                drawCircle(ink, radius = w * 0.06f, center = p(0.69f, 0.32f))
            }
            GroupEmblem.CAMP -> {
                val tent = Path().apply {
                    // The triangle's apex is at the top centre, and its base runs from 18% to 82%
                    // of the width at 74% of the height.
                    moveTo(w * 0.18f, h * 0.74f); lineTo(w * 0.5f, h * 0.25f); lineTo(w * 0.82f, h * 0.74f); close()
                }
                drawPath(tent, color = ink, style = Stroke(width = w * 0.04f))
                // The pole runs from the apex straight down to the base line.
                drawLine(ink, p(0.5f, 0.25f), p(0.5f, 0.74f), strokeWidth = w * 0.04f)
                drawCircle(ink, radius = w * 0.045f, center = p(0.76f, 0.24f))
            }
            // Draws a 2×2 grid of tiles, each 0.2 wide with 0.1 gaps. The grid spans 0.25 to 0.75
            // on both axes, so it is centred.
            GroupEmblem.MOSAIC -> listOf(p(0.25f, 0.25f), p(0.55f, 0.25f), p(0.25f, 0.55f), p(0.55f, 0.55f)).forEach { tile ->
                drawRoundRect(ink, topLeft = tile, size = Size(w * 0.2f, h * 0.2f), cornerRadius = CornerRadius(w * 0.04f))
            }
            // Each pair holds an x position and a half-height. Every bar is centred on y = 0.5, so
            // the first bar runs from 0.35 to 0.65 of the height.
            GroupEmblem.SIGNAL -> listOf(0.25f to 0.15f, 0.42f to 0.3f, 0.59f to 0.22f, 0.76f to 0.12f).forEach { (x, half) ->
                drawLine(ink, p(x, 0.5f - half), p(x, half + 0.5f), strokeWidth = w * 0.06f, cap = StrokeCap.Round)
            }
            GroupEmblem.CONSTELLATION -> {
                val points = listOf(p(0.22f, 0.62f), p(0.43f, 0.29f), p(0.58f, 0.68f), p(0.79f, 0.37f))
                // zipWithNext draws three segments joining the four stars in order. The dots are
                // drawn afterwards so they cover the line ends.
                points.zipWithNext().forEach { (a, b) -> drawLine(ink, a, b, strokeWidth = w * 0.025f) }
                points.forEach { drawCircle(ink, radius = w * 0.055f, center = it) }
            }
        }
    }
}

@Composable
fun StashAvatar(modifier: Modifier = Modifier) {
    // The circle clip and test tag are added to whatever modifier the caller passes.
    AvatarResourceImage(
        resourceId = R.drawable.stash_avatar,
        description = uiText(R.string.my_stash_title, "Заначка"),
        modifier = modifier.clip(CircleShape).testTag("stash-avatar"),
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun PersonAvatar(person: Participant, modifier: Modifier = Modifier) {
    // When avatarId is null, a tinted circle showing the first character of the display name is
    // drawn instead of an image.
    person.avatarId?.let {
        AvatarImage(it, uiText(R.string.copy_f8b3328d9047, "Аватар {0}", person.displayName), modifier)
    } ?: Box(
        modifier.background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
        contentAlignment = Alignment.Center,
    ) { Text(person.displayName.take(1), color = MaterialTheme.colorScheme.onPrimaryContainer) }
}

@Composable
fun GroupAvatarPicker(selected: String, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    // The saved selection is keyed on selected, so it resets whenever the caller passes a new
    // value. It is normalised through find, so an unknown id starts as whatever entry find
    // returns.
    var selection by rememberSaveable(selected) { mutableStateOf(BuiltInGroupAvatars.find(selected).id) }
    val selectedAvatar = BuiltInGroupAvatars.find(selection)
    // Turning off the platform default width lets the Surface's own limits decide the width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        NumberDesign {
            // The dialog takes 94% of the width up to 520dp and 85% of the height up to 740dp.
            Surface(
                modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(0.94f).fillMaxHeight(0.85f).heightIn(max = 740.dp).testTag("group-avatar-picker"),
                shape = RoundedCornerShape(24.dp, 18.dp, 23.dp, 19.dp),
                color = numberPaper,
                contentColor = numberInk,
                border = BorderStroke(1.5.dp, numberInk),
            ) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Icon(ProfileIcons.Avatar, null, Modifier.size(26.dp))
                        Text(
                            uiText(R.string.copy_919b21986132, "Аватар группы"),
                            Modifier.weight(1f).padding(horizontal = 10.dp),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = null) }
                    }
                    GroupAvatar(selection, selectedAvatar.title, Modifier.size(88.dp).testTag("group-avatar-preview"))
                    Text(selectedAvatar.title, style = MaterialTheme.typography.titleSmall)
                    val avatars = BuiltInGroupAvatars.all
                    // weight(1f) gives the grid the height left over after the header, preview and
                    // buttons, so the buttons stay visible while the grid scrolls.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        modifier = Modifier.fillMaxWidth().weight(1f).testTag("group-avatar-grid"),
                        contentPadding = PaddingValues(4.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Tiles are keyed by avatar id to keep their state tied to the right
                        // entry. LazyVerticalGrid requires these keys to be unique.
                        items(avatars.size, key = { avatars[it].id }) { index ->
                            val avatar = avatars[index]
                            ShumRadioTile(
                                selected = selection == avatar.id,
                                onClick = { selection = avatar.id },
                                modifier = Modifier.testTag("group-avatar-option-${avatar.id}"),
                                contentPadding = PaddingValues(8.dp),
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    GroupAvatar(avatar.id, avatar.title, Modifier.size(56.dp))
                                    Text(
                                        avatar.title,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.bodySmall,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                            }
                        }
                    }
                    // Confirming passes the current selection to onSelect. Closing the dialog is
                    // left to the caller.
                    ShumButton(
                        text = uiText(R.string.copy_38aa0ac1ffe1, "Выбрать"),
                        onClick = { onSelect(selection) },
                        icon = ProfileIcons.Avatar,
                        testTag = "confirm-group-avatar",
                    )
                    // Cancelling calls onDismiss without onSelect, so the provisional selection is
                    // discarded.
                    ShumButton(
                        text = uiText(R.string.copy_8fbe9b75cbdf, "Отмена"),
                        onClick = onDismiss,
                        secondary = true,
                        testTag = "cancel-group-avatar",
                    )
                }
            }
        }
    }
}

/**
 * Pops the top route. A stack of one or zero entries becomes a stack holding only "chats", so
 * going back never leaves it empty. For example, ["chats", "profile"] and ["profile"] both give
 * ["chats"].
 */
fun socialBackStack(stack: List<String>) = if (stack.size > 1) stack.dropLast(1) else listOf("chats")

/**
 * Skips the push only when the destination is already on top, so repeated taps do not stack
 * duplicates. Earlier copies are not checked: pushing "a" onto ["a", "b"] gives ["a", "b", "a"].
 */
fun socialPush(stack: List<String>, destination: String) =
    if (stack.lastOrNull() == destination) stack else stack + destination
