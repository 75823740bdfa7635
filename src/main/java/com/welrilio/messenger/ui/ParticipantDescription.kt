/*
 * Sets the accessibility content description of a semantics block for one participant.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant

internal class ParticipantDescription(
    private val m: Participant,
) : (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit {
    override fun invoke(p1: SemanticsPropertyReceiver) {
        // The text comes from uiText with a string resource, a template string and the
        // participant's display name as its argument.
        p1.contentDescription =
            uiText(R.string.copy_cee66103c524, "Действия: {0}", m.displayName)
    }
}
