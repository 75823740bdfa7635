package com.welrilio.messenger.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Ends the call named by the intent's "callId" extra, polling first if that call is not yet known. */
class CallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val pending = goAsync()
    CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
      try {
        val calls = AudioCalls.get(context)
        // If the call isn't known yet, poll for at most 8 seconds; on timeout the id is simply
        // rechecked below.
        if (calls.state.value?.id != intent.getStringExtra("callId")) withTimeoutOrNull(8_000) { calls.poll() }
        // End only the call named by the intent, so a stale action never ends a different call.
        if (calls.state.value?.id == intent.getStringExtra("callId")) calls.end()
      } catch (_: Exception) {
      } finally {
        // Always finish the async broadcast, even after a failure or timeout.
        pending.finish()
      }
    }
  }
}
