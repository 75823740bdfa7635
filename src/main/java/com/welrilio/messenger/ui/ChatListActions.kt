/*
 * Draws the two action buttons above the chat list: one opens personal contacts and can show a
 * badge with the count of incoming requests, and the other starts a new group and is disabled
 * while busy. ChatListActions reads the available width and font scale, builds each button as a
 * composable lambda that takes a Modifier, and then places the two either stacked in a Column or
 * side by side in a Row with weighted widths. Both buttons are drawn by ModernListAction, a
 * rounded Surface whose colors switch to disabled ones when it is not enabled and whose
 * single-line label shrinks to fit.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * busy disables only the create-group button, so contacts stays tappable. The default of 0 for
 * incomingRequests hides the badge, and negative values hide it too.
 */
@Composable
fun ChatListActions(
    busy: Boolean,
    onContacts: () -> Unit,
    onCreate: () -> Unit,
    incomingRequests: Int = 0,
) {
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        // maxWidth is measured inside the 12dp side padding. Below 340dp the icons shrink: the
        // contacts image goes from 56 by 28dp to 40 by 20dp, and the group icon's width goes from
        // 42dp to 34dp.
        val compact = maxWidth < 340.dp
        // This value only sizes the contacts image. The button's own height is set by the 60dp
        // minimum in ModernListAction.
        val buttonMinHeight = if (compact) 40.dp else 56.dp
        val iconWidth = if (compact) 34.dp else 42.dp
        // Large font on a narrow screen: stack the buttons instead of placing them side by side.
        val oneColumn = LocalDensity.current.fontScale >= 1.5f && maxWidth < 400.dp

        // itemModifier goes on the wrapping Box rather than on the button, so the badge can sit in
        // the Box's top-end corner over a button that fills the Box's width.
        val contacts: @Composable (Modifier) -> Unit = { itemModifier ->
            Box(itemModifier, contentAlignment = Alignment.TopStart) {
                ModernListAction(
                    label = uiText(R.string.copy_b40bf9584f2a, "Свои"),
                    enabled = true,
                    onClick = onContacts,
                    background = ModernChats.contacts,
                    foreground = ModernChats.contactsInk,
                    modifier = Modifier.fillMaxWidth().testTag("personal-contacts"),
                    icon = {
                        Image(
                            painter = painterResource(R.drawable.modern_fist_bump),
                            contentDescription = null,
                            modifier = Modifier.width(buttonMinHeight).height(buttonMinHeight / 2),
                            contentScale = ContentScale.Fit,
                            colorFilter = if (AppAppearance.tokens.dark) {
                                // In dark appearance the image is tinted with contactsInk. In
                                // light appearance, null leaves the drawable's own colors.
                                ColorFilter.tint(ModernChats.contactsInk)
                            } else {
                                null
                            },
                        )
                    },
                )
                // The badge shows the raw count with no upper cap.
                if (incomingRequests > 0) {
                    Badge(
                        Modifier.align(Alignment.TopEnd).testTag("contacts-request-count"),
                        containerColor = ModernChats.unread,
                        contentColor = ModernChats.onUnread,
                    ) { Text(incomingRequests.toString()) }
                }
            }
        }
        // Here itemModifier goes straight onto the button, because this button has no overlay that
        // needs a wrapper.
        val create: @Composable (Modifier) -> Unit = { itemModifier ->
            ModernListAction(
                label = uiText(R.string.copy_c9fd9fc0e5d2, "Новая группа"),
                enabled = !busy,
                onClick = onCreate,
                background = ModernChats.newGroup,
                foreground = ModernChats.onStrong,
                modifier = itemModifier.testTag("create-group"),
                icon = {
                    Icon(
                        painter = painterResource(R.drawable.shumim_modern_new_group),
                        contentDescription = null,
                        modifier = Modifier.width(iconWidth).height(38.dp),
                    )
                },
            )
        }
        // For example, with a font scale of 1.5 on a 390dp inner width the buttons stack. At a
        // scale of 1.3, or at a width of 420dp, they sit in a row.
        if (oneColumn) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                contacts(Modifier.fillMaxWidth())
                create(Modifier.fillMaxWidth())
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weights split the width left after the 8dp gap. A 300dp inner width leaves
                // 292dp, so contacts gets about 128.5dp and create gets about 163.5dp.
                contacts(Modifier.weight(0.44f))
                create(Modifier.weight(0.56f))
            }
        }
    }
}

@Composable
private fun ModernListAction(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    background: Color,
    foreground: Color,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    // The label becomes the Surface's content description, and the text's own semantics are
    // cleared further down, so a screen reader announces the button once as a single element.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        color = if (enabled) background else ModernChats.disabledAction,
        contentColor = if (enabled) foreground else ModernChats.disabledContent,
        modifier = modifier.heightIn(min = 60.dp).semantics { contentDescription = label },
    ) {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            // The text shrinks in 0.5sp steps from 16sp down to 11sp to fit on one line, and it is
            // cut with an ellipsis only if it still overflows at 11sp. weight with fill = false
            // lets it use the remaining space without stretching, so the centered arrangement
            // keeps the icon and the text together.
            BasicText(
                label,
                Modifier.weight(1f, fill = false).clearAndSetSemantics { },
                style = ModernChats.typography.labelLarge.copy(color = LocalContentColor.current),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 11.sp,
                    maxFontSize = 16.sp,
                    stepSize = 0.5.sp,
                ),
            )
        }
    }
}
