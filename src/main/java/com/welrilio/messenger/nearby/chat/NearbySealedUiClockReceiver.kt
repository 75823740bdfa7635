/*
 * Turns every broadcast it receives into a Unit signal on the given producer.
 */
package com.welrilio.messenger.nearby.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.channels.ProducerScope

private class NearbySealedUiClockReceiver(private val producer: ProducerScope<Unit>) :
    BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // onReceive cannot suspend, so trySend is used and a failed send is ignored.
        producer.trySend(Unit)
    }
}
