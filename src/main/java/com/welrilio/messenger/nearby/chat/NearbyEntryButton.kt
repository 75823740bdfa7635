/*
 * Draws the round action button for the nearby feature: an icon centred in a 40 dp box, plus a
 * small dot in the bottom-end corner shown only while active is true. The same flag also picks the
 * state description, so the dot and the state a screen reader announces always agree. Clicks go
 * straight to the caller's onClick, and the button keeps no state of its own.
 */
package com.welrilio.messenger.nearby.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.ui.ModernChats

@Composable
fun NearbyEntryButton(active: Boolean, onClick: () -> Unit) {
    val text = ModernChats.text
    // Size, background shape and test tag are built once and then extended with semantics below,
    // so tests can find the button by the open-nearby tag.
    val modifier = Modifier
        .size(ModernChats.actionSize)
        .background(ModernChats.utility, ModernChats.actionShape)
        .testTag("open-nearby")
    IconButton(
        onClick = onClick,
        modifier = modifier.semantics(mergeDescendants = false) {
            stateDescription = if (active) {
                uiText(R.string.copy_0b8162990567, "Включён")
            } else {
                uiText(R.string.copy_5a577d905660, "Выключен")
            }
        },
    ) {
        // Each child sets its own alignment (the icon centres itself and the dot pins to the
        // bottom end), so the box's TopStart default applies to neither.
        Box(
            modifier = Modifier.size(40.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_nearby_notification),
                contentDescription = uiText(R.string.copy_c5d3ec1e97b4, "Шум рядом"),
                modifier = Modifier
                    .size(ModernChats.actionIconSize)
                    .align(Alignment.Center),
                tint = text,
            )
            // When inactive, the 6 dp online-coloured dot is not composed at all, leaving only the
            // icon.
            if (active) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .align(Alignment.BottomEnd)
                        .background(ModernChats.online, CircleShape),
                )
            }
        }
    }
}
