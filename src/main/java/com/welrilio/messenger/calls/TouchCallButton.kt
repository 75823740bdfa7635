/*
 * Shows the touch call control through CallControl with a fixed glyph and tag. Its state label
 * uses the touches-open text when selected, or else the available or unavailable text depending on
 * enabled. The selected state wins over disabled.
 */
package com.welrilio.messenger.calls

import androidx.compose.runtime.Composable

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

@Composable
fun TouchCallButton(
    enabled: Boolean = true,
    selected: Boolean = false,
    action: () -> Unit,
) = CallControl(
    CallGlyph.TOUCH,
    uiText(R.string.copy_7de19663feb1, "Потрогать"),
    action,
    tag = "call-touch",
    enabled = enabled,
    selected = selected,
    state = if (selected) uiText(R.string.copy_eef9a446ce85, "Касания открыты")
    else if (enabled) uiText(R.string.copy_460806a5f3b0, "Доступно")
    else uiText(R.string.copy_2d953dfbc566, "Недоступно"),
)
