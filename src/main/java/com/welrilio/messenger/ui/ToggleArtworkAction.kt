/*
 * No-argument function object that calls ShumotekaUiPreferences.toggleArtwork each time it is
 * invoked.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.ShumotekaUiPreferences

private class ToggleArtworkAction(private val preferences: ShumotekaUiPreferences) : () -> Unit {
    override fun invoke() {
        preferences.toggleArtwork()
    }
}
