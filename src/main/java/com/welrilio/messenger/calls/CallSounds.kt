/*
 * Plays the call tones and vibrations for an incoming call, outgoing ringback, connection and
 * hang-up, and keeps at most one MediaPlayer referenced at a time. Every tone begins by calling
 * stop, which releases that player, cancels a looping vibration and clears mode. The mode string
 * lets repeated incoming or ringback requests return early instead of restarting. Players prepare
 * asynchronously, and their callbacks compare themselves with the player field, so a player that
 * has been replaced is released or ignored. The ringer mode and the interruption filter decide
 * whether sound, vibration, both or neither run.
 */
package com.welrilio.messenger.calls

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import com.welrilio.messenger.R

class CallSounds(private val context: Context) {

    private val audio = context.getSystemService(AudioManager::class.java)!!
    private val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= 31)
        context.getSystemService(VibratorManager::class.java)!!.defaultVibrator
    else @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    /**
     * The only current player, or null. Callbacks compare against it by identity.
     */
    private var player: MediaPlayer? = null
    /**
     * Holds "ringback", "incoming:<sound>:<vibration>", or null after stop. cue leaves it null, so
     * stopRinging does not cut a connect or end cue.
     */
    private var mode: String? = null
    /**
     * True only for the repeating incoming waveform, which never ends by itself and must be
     * cancelled in stop. The one-shot vibrations in cue are not tracked here.
     */
    private var vibrating = false

    fun incoming(silenced: Boolean = false) {
        val policy = context.getSystemService(NotificationManager::class.java)!!
            .currentInterruptionFilter
        // Sound needs the normal ringer mode; vibration also accepts vibrate mode. Both need the
        // filter to be INTERRUPTION_FILTER_ALL. Example: vibrate mode with no Do Not Disturb gives
        // sound=false and vibration=true, so the key is "incoming:false:true".
        val sound = !silenced &&
            audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
            policy == NotificationManager.INTERRUPTION_FILTER_ALL
        val vibration = !silenced &&
            audio.ringerMode != AudioManager.RINGER_MODE_SILENT &&
            policy == NotificationManager.INTERRUPTION_FILTER_ALL
        // The mode key encodes sound/vibration so a change in ringer state restarts the ring.
        val next = "incoming:$sound:$vibration"
        // An unchanged key means the same ring is already running, so a repeated call keeps it
        // going rather than restarting it from the start.
        if (mode == next) return
        stop()
        mode = next
        val routing = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        if (sound) play(R.raw.punk_incoming, routing, 1f)
        // The flag is set before vibrate is called, so stop still calls cancel even if vibrate
        // throws.
        if (vibration) try {
            vibrating = true
            // The timings alternate off and on: 0 ms off, 450 on, 230 off, 450 on, 900 off. Repeat
            // index 0 loops the whole pattern until stop cancels it.
            vibrator.vibrate(
                VibrationEffect.createWaveform(longArrayOf(0, 450, 230, 450, 900), 0),
                routing
            )
        } catch (_: Throwable) {}
    }

    fun ringback() {
        // If ringback is already running, a repeated request returns early.
        if (mode == "ringback") return
        stop()
        mode = "ringback"
        val routing = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        play(R.raw.punk_ringback, routing, 0.38f)
    }

    /**
     * Only the looping tones are stopped here. A one-shot cue keeps playing to its end.
     */
    fun stopRinging() {
        if (mode == "ringback" || mode?.startsWith("incoming:") == true) stop()
    }

    fun connected() = cue(R.raw.punk_connected, longArrayOf(0, 35, 65, 35))

    fun ended() = cue(R.raw.punk_ended, longArrayOf(0, 80))

    /**
     * stop runs first, so a cue always ends any ringing. Nothing plays while an interruption
     * filter is active or the ringer is silent. In vibrate mode the cue only vibrates. In normal
     * mode the clip plays once at 0.32 volume and the pattern vibrates once (repeat -1).
     */
    private fun cue(resource: Int, pattern: LongArray) {
        stop()
        val dnd = context.getSystemService(NotificationManager::class.java)!!.currentInterruptionFilter !=
            NotificationManager.INTERRUPTION_FILTER_ALL
        if (dnd || audio.ringerMode == AudioManager.RINGER_MODE_SILENT) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        if (audio.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            play(resource, attrs, 0.32f, loop = false)
        }
        try {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1), attrs)
        } catch (_: Throwable) {}
    }

    /**
     * If constructing the player fails, the method returns and player keeps its current value. The
     * new player is stored before setup so that stop and the callbacks can find it.
     */
    private fun play(
        resource: Int,
        routing: AudioAttributes,
        volume: Float,
        loop: Boolean = true
    ) {
        val created = try {
            MediaPlayer()
        } catch (_: Throwable) {
            return
        }
        player = created
        try {
            created.setAudioAttributes(routing)
            // use closes the resource descriptor once setDataSource has read it.
            context.resources.openRawResourceFd(resource).use { source ->
                created.setDataSource(source.fileDescriptor, source.startOffset, source.length)
            }
            created.isLooping = loop
            created.setVolume(volume, volume)
            // The player starts only if it is still the current one when preparation finishes.
            created.setOnPreparedListener { prepared ->
                if (player === prepared) try {
                    prepared.start()
                } catch (_: Throwable) {
                    releasePlayer(created)
                }
            }
            // One-shot cues release themselves when they finish. Looping tones are released only
            // by stop or by an error.
            if (!loop) created.setOnCompletionListener { releasePlayer(created) }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            created.setOnErrorListener { _, _, _ ->
                releasePlayer(created)
                true
            }
            created.prepareAsync()
        } catch (_: Throwable) {
            releasePlayer(created)
        }
    }

    private fun releasePlayer(instance: MediaPlayer) {
        // The field is cleared only when it still holds this instance, so a late callback from an
        // old player cannot drop a newer one.
        if (player === instance) player = null
        instance.setOnPreparedListener(null)
        instance.setOnCompletionListener(null)
        instance.setOnErrorListener(null)
        instance.release()
    }

    fun stop() {
        // The field is cleared before the player is released, which makes repeated calls harmless.
        // Clearing mode lets the next incoming or ringback request start fresh.
        val current = player
        player = null
        if (current != null) {
            current.setOnPreparedListener(null)
            current.setOnCompletionListener(null)
            current.setOnErrorListener(null)
            current.release()
        }
        if (vibrating) vibrator.cancel()
        vibrating = false
        mode = null
    }
}
