/*
 * Boolean callback that forwards each value unchanged to ShumotekaUiPreferences.showRelief, usable
 * wherever (Boolean) -> Unit is expected.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.ShumotekaUiPreferences

private class ShowReliefAction(private val preferences: ShumotekaUiPreferences) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        preferences.showRelief(value)
    }
}
