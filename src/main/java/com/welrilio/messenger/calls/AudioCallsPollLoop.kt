package com.welrilio.messenger.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun AudioCalls.pollLoop(scope: CoroutineScope, mode: Int) {
        // Mode 0 disables polling entirely.
        if (mode == 0) return
        if (!scope.isActive) return
        // The first poll runs at once, before any delay.
        poll()
        while (true) {
            // Poll every second during a live call, otherwise every 30 seconds.
            delay(if (_state.value?.live == true) 1000L else 30000L)
            // The loop ends only once the scope is no longer active.
            if (!scope.isActive) return
            poll()
        }
    }
