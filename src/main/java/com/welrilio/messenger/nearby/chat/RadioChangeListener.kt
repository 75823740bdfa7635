/*
 * A broadcast receiver that ignores the intent's contents and posts a signal to the radio change
 * channel; trySend never suspends the receiving thread.
 */
package com.welrilio.messenger.nearby.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.channels.Channel

internal class RadioChangeListener(private val radioChanges: Channel<Unit>) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        radioChanges.trySend(Unit)
    }
}
