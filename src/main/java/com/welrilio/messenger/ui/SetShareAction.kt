/*
 * Click callback that puts one entry into the share state; setShare also accepts null to clear it.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.media.ShumotekaEntry

internal class SetShareAction(
    private val entry: ShumotekaEntry,
    private val share: MutableState<ShumotekaEntry?>,
) : () -> Unit {
    override fun invoke() {
        setShare(share, entry)
    }
}

internal fun setShare(state: MutableState<ShumotekaEntry?>, value: ShumotekaEntry?) {
    state.value = value
}
