/*
 * Maps peer-connection states of the current live call onto the call: a connection settles it,
 * while failure or disconnection triggers recovery or failure.
 */
package com.welrilio.messenger.calls

import android.os.SystemClock
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import org.webrtc.PeerConnection

internal suspend fun AudioCalls.applyConnectionState(id: String, state: PeerConnection.PeerConnectionState) {
    // Ignores stale ids and calls that are no longer live.
    if (_state.value?.id != id || _state.value?.live != true) return
    when (state) {
        PeerConnection.PeerConnectionState.CONNECTED -> {
            // While pendingRestart is set, CONNECTED is ignored.
            if (pendingRestart != null) return
            disconnect?.cancel()
            recovery?.cancel()
            recovery = null
            // connectedAt is kept from the first connection, so later reconnects neither reset it
            // nor repeat the sound and call record.
            val first = _state.value?.connectedAt == null
            _state.value = _state.value?.copy(stage = "Разговор", connectedAt = _state.value?.connectedAt ?: SystemClock.elapsedRealtime())
            updateRingtone()
            refreshAudioRoute()
            if (first) {
                if (platformEffects) sounds.connected()
                rememberCall(requireNotNull(_state.value), uiText(R.string.copy_08e6a8742199, "Звонок прерван"))
            }
            // An outgoing video-capable call without prepared video restarts with upgradeVideo
            // set.
            if (_state.value?.incoming == false && _state.value?.videoSupported == true && !videoPrepared) {
                upgradeVideo = true
                recover(true)
            }
        }
        PeerConnection.PeerConnectionState.FAILED -> if (_state.value?.connectedAt != null) recover() else fail(id, IllegalStateException("Connection failed"))
        PeerConnection.PeerConnectionState.DISCONNECTED -> recover()
        else -> Unit
    }
}
