/*
 * Click callback that marks one entry as the remove candidate in shared state; setRemoveCandidate
 * also accepts null to clear the mark.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.media.ShumotekaEntry

internal class SetRemoveCandidateAction(
    private val entry: ShumotekaEntry,
    private val removeCandidate: MutableState<ShumotekaEntry?>,
) : () -> Unit {
    override fun invoke() {
        setRemoveCandidate(removeCandidate, entry)
    }
}

internal fun setRemoveCandidate(state: MutableState<ShumotekaEntry?>, value: ShumotekaEntry?) {
    state.value = value
}
