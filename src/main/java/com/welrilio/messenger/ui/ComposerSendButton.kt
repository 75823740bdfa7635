/*
 * Renders the composer's send button as a 48dp square touch target that calls onSend on tap and,
 * when onTextStyle is given, runs it on long press. One interaction source and the current
 * indication drive press feedback for both gestures. canSend switches off both gestures and is
 * also passed to the centered icon, so the icon's state follows whether taps are accepted. Both
 * accessibility labels come from localized text lookups.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

@Composable
internal fun ComposerSendButton(
    canSend: Boolean,
    dark: Boolean,
    onSend: () -> Unit,
    onTextStyle: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val sendDescription = uiText(R.string.copy_c7557b58f1aa, "Отправить сообщение")
    val textStyleDescription = uiText(R.string.text_style_open, "Изменить стиль текста")
    // Remembered so recomposition keeps the same source and press state is not lost mid-gesture.
    val interactionSource = remember { MutableInteractionSource() }
    // Null when there is no long-press handler, so a long-press label is only offered alongside an
    // actual long-press action.
    val textStyleLabel = textStyleDescription.takeIf { onTextStyle != null }
    Box(
        modifier
            .size(48.dp)
            .testTag("send")
            .semantics { contentDescription = sendDescription }
            .combinedClickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = canSend,
                onClickLabel = sendDescription,
                role = Role.Button,
                onLongClickLabel = textStyleLabel,
                onLongClick = onTextStyle,
                hapticFeedbackEnabled = true,
                onClick = onSend,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The 46x40dp icon sits inside the larger 48dp box, which keeps the touch target bigger
        // than the drawn glyph.
        ComposerSendIcon(enabled = canSend, dark = dark, modifier = Modifier.size(46.dp, 40.dp))
    }
}
