/*
 * No-argument function object that advances the visualizer setting through
 * ShumotekaUiPreferences.nextVisualizer on each call.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.ShumotekaUiPreferences

private class NextVisualizerAction(private val preferences: ShumotekaUiPreferences) : () -> Unit {
    override fun invoke() {
        preferences.nextVisualizer()
    }
}
