/*
 * Declares the nearby chat screens and entry points. create loads the implementation by class name
 * at runtime.
 */
package com.welrilio.messenger.nearby

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

interface NearbyChatUi {
    fun openOverview()
    fun open(chat: String, title: String)

    @Composable
    fun Entry()

    @Composable
    fun Render()

    @Composable
    fun Custody(dialogId: String, title: String): Set<String>

    companion object {
        // The named class needs a public constructor taking ComponentActivity, and the cast fails
        // if it does not implement this interface.
        fun create(activity: ComponentActivity): NearbyChatUi =
            Class.forName("com.welrilio.messenger.nearby.chat.NearbySealedUi")
                .getConstructor(ComponentActivity::class.java)
                .newInstance(activity) as NearbyChatUi
    }
}
