/*
 * Draws a two-tab switcher between chats and the library as a rounded pill, with a highlight that
 * slides behind two equal-width tabs. The caller owns the selection through librarySelected and
 * the two click callbacks. The only state kept here is the animated highlight offset.
 * ShumotekaNavigation lays out the track and the highlight, then calls ShumotekaTab once per tab
 * with opposite selected flags; ShumotekaTab handles each tab's icon, label, colour and selection
 * semantics.
 */
package com.welrilio.messenger.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * Exactly one tab is marked selected at a time, since the chats tab gets !librarySelected and the
 * library tab gets librarySelected. A click only invokes that tab's callback, so the highlight
 * moves only after the caller flips librarySelected.
 */
@Composable
fun ShumotekaNavigation(
    librarySelected: Boolean,
    onChats: () -> Unit,
    onLibrary: () -> Unit,
) {
    val tokens = AppAppearance.tokens
    val colors = tokens.colors

    // The outer Surface paints tokens.background behind the padded pill, so the 12dp and 8dp
    // margins around the pill show that colour.
    Surface(color = tokens.background) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            shape = RoundedCornerShape(32.dp),
            color = colors.surfaceContainer,
            border = BorderStroke(1.dp, colors.outline.copy(alpha = 0.60f)),
        ) {
            // BoxWithConstraints supplies maxWidth for sizing the highlight. The 3dp inset with a
            // 29dp clip keeps the inner corners concentric with the 32dp outer shape (32 − 3 =
            // 29).
            BoxWithConstraints(
                modifier = Modifier
                    .padding(3.dp)
                    .clip(RoundedCornerShape(29.dp)),
            ) {
                // The highlight covers one half of the track and slides there by its offset.
                val highlightWidth = maxWidth / 2
                // The offset animates between 0 and half the track width over 320 ms. For example,
                // on a 300dp track the highlight slides from 0 to 150dp when librarySelected
                // becomes true. If maxWidth changes, the target is recomputed on the next
                // composition.
                val highlightOffset by animateDpAsState(
                    targetValue = if (librarySelected) highlightWidth else 0.dp,
                    animationSpec = tween(
                        durationMillis = 320,
                        easing = FastOutSlowInEasing,
                    ),
                    label = "navigation-selection",
                )

                // matchParentSize sizes this layer to the Row declared after it without adding to
                // measurement. Because it comes first, it is drawn underneath the tabs.
                Box(modifier = Modifier.matchParentSize()) {
                    Box(
                        modifier = Modifier
                            .offset(x = highlightOffset)
                            .width(highlightWidth)
                            .fillMaxHeight()
                            .background(
                                color = tokens.navigationSelection,
                                shape = RoundedCornerShape(29.dp),
                            )
                            .testTag("navigation-highlight"),
                    )
                }

                // selectableGroup groups the two selectable tabs for accessibility services.
                // weight(1f) on each tab gives them equal halves, which matches highlightWidth, so
                // the highlight lines up with the selected tab.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectableGroup(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    ShumotekaTab(
                        label = uiText(R.string.copy_b5121e526dd9, "Чаты"),
                        icon = ShumotekaIcons.chats,
                        selected = !librarySelected,
                        onClick = onChats,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("tab-chats"),
                    )
                    ShumotekaTab(
                        label = uiText(R.string.shumoteka_title, "Шумотека"),
                        icon = ShumotekaIcons.cassette,
                        selected = librarySelected,
                        onClick = onLibrary,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("tab-shumoteka"),
                    )
                }
            }
        }
    }
}

@Composable
private fun ShumotekaTab(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val tokens = AppAppearance.tokens
    // A selected tab uses the on-selection colour so its content contrasts with the highlight
    // drawn behind it. An unselected tab uses tokens.secondary.
    val contentColor = if (selected) tokens.onNavigationSelection else tokens.secondary
    // selectable with Role.Tab exposes the selected state to accessibility services. heightIn
    // keeps each tab at least 56dp tall even when its content is shorter.
    Row(
        modifier = modifier
            .selectable(
                selected = selected,
                role = Role.Tab,
                onClick = onClick,
            )
            .heightIn(min = 56.dp)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the Text beside the icon already names the tab.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(27.dp),
            tint = contentColor,
        )
        // The label is limited to one line with an ellipsis, so a long label is cut off within the
        // tab's half instead of wrapping.
        Text(
            text = label,
            color = contentColor,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
