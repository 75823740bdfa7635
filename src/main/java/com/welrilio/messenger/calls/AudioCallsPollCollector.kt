package com.welrilio.messenger.calls

import kotlinx.coroutines.flow.FlowCollector

private class AudioCallsPollCollector(
    private val calls: AudioCalls
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
                // Skip the poll while hidden, unless a call is live.
                if (!calls.visible && calls._state.value?.live != true) return
                calls.poll()
            }
}
