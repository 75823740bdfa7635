/*
 * Supplies the accessibility semantics for a member's actions button. It describes the button
 * through a localized format string that takes the member's name and the label of their current
 * role.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.welrilio.messenger.R
import com.welrilio.messenger.network.Participant

internal fun memberSemantics(member: Participant): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = AppText.format(
        R.string.member_actions_accessibility_fmt,
        member.displayName,
        groupRoleLabel(member.role)
    )
}
