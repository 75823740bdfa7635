package com.welrilio.messenger.calls

import android.os.SystemClock
import com.welrilio.messenger.network.TransportException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Keeps restarting the media path of a live call until it recovers or the deadline passes.
internal suspend fun AudioCalls.recover(
    scope: CoroutineScope,
    videoUpgrade: Boolean,
    current: CallUi
) {
    // Measured with elapsedRealtime so wall-clock changes cannot stretch it; the 750 ms start
    // delay counts against the 80 seconds.
    val recoveryDeadline = SystemClock.elapsedRealtime() + 80_000
    // Delay only ordinary transport recoveries.  A video request is the explicit user action
    // that must create its media and offer immediately instead of waiting behind the generic
    // recovery cadence.
    if (!videoUpgrade) delay(750)
    while (scope.isActive && _state.value?.id == current.id && _state.value?.live == true) {
        // Recovery has one finite deadline.
        if (SystemClock.elapsedRealtime() >= recoveryDeadline) {
            fail(current.id, IllegalStateException("Audio recovery timed out"))
            return
        }
        try {
            // Without restart support on both ends or without a network, this pass sends nothing
            // and just waits.
            if (peerCanRestart && serverCanRestart && connectivity.activeNetwork != null) {
                if (current.incoming) {
                    // The incoming side only asks for a restart; this side never builds an offer.
                    client.send(current.chat, current.id, UUID.randomUUID().toString(), "restart_request")
                } else {
                    val attempt = media ?: return
                    val replaceVideo = upgradeVideo && !videoPrepared
                    if (replaceVideo) {
                        withContext(Dispatchers.Default) { prepareVideo(attempt) }
                        // The call or media may have changed while video was being prepared; stop
                        // without marking video prepared.
                        if (_state.value?.id != current.id || media !== attempt) return
                        videoPrepared = true
                        upgradeVideo = false
                    }
                    // A prepared offer is reused for every retry until it is replaced.
                    if (pendingRestartData == null) {
                        val generation = UUID.randomUUID().toString()
                        pendingRestart = generation
                        val sdp = if (replaceVideo) {
                            withContext(Dispatchers.Default) { createOffer(attempt) }
                        } else {
                            val iceServers = client.ice()
                            ensureActive(current.id)
                            withContext(Dispatchers.Default) { createOffer(attempt, iceServers) }
                        }
                        ensureActive(current.id)
                        if (media !== attempt) return
                        pendingRestartData = JSONObject()
                            .put("generation", generation)
                            .put("sdp", sdp)
                            .put("videoOnly", replaceVideo)
                            .toString()
                    }
                    // If either value was cleared while suspended, the exception falls to the
                    // generic catch and the next pass retries.
                    val restart = requireNotNull(pendingRestart)
                    val data = requireNotNull(pendingRestartData)
                    client.send(current.chat, current.id, restart, "restart_offer", data)
                }
            }
        } catch (_: TimeoutCancellationException) {
            // A single slow signal must not end the broader 80-second loss recovery.
        } catch (error: CancellationException) {
            // TimeoutCancellationException is caught above; any other cancellation must propagate,
            // or the loop would keep running after its scope ends.
            throw error
        } catch (error: Exception) {
            // Only these errors end the call; every other failure is retried on the next interval.
            if (error is CallConnectionMismatch || (error is TransportException && (
                    error.authenticationRequired ||
                        error.errorCode == "call_keys_changed"
                ))
            ) {
                fail(current.id, error)
                return
            }
        }
        // Retry after an interval until the deadline passes.
        delay(if (current.incoming) 6_000 else 12_000)
    }
}
