/*
 * Plays the sound and vibration for one gesture kind. A single-stream SoundPool exists only for
 * reciprocal kinds with sound enabled, and it loads its sample asynchronously, so clink() stays
 * silent until the load listener reports success. Sound and haptics are both checked against the
 * audio mode and the interruption filter, while sound also needs a normal ringer except for TOAST.
 * close() stops and releases the pool and turns every later call into a no-op.
 */
package com.welrilio.messenger.gestures

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import com.welrilio.messenger.R

internal class GestureFeedback(
    context: Context,
    private val preferences: GesturePreferences,
    private val kind: GestureKind,
) : AutoCloseable {
    private val app = context.applicationContext
    private val audio = app.getSystemService(AudioManager::class.java)!!
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private val vibrator = app.getSystemService(Vibrator::class.java)!!
    /**
     * TOAST plays with alarm usage and the others with sonification usage, which affects volume
     * routing.
     */
    private val sounds = if (kind.reciprocal && preferences.sound) {
        SoundPool.Builder().setMaxStreams(1)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(
                        if (kind == GestureKind.TOAST) {
                            AudioAttributes.USAGE_ALARM
                        } else {
                            AudioAttributes.USAGE_ASSISTANCE_SONIFICATION
                        },
                    )
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            ).build()
    } else {
        null
    }
    private var sample = 0
    private var ready = false
    private var stream = 0
    private var closed = false

    init {
        sounds?.apply {
            // Status 0 means the load succeeded; the closed check stops a callback that arrives
            // late from marking the sample ready after close.
            setOnLoadCompleteListener { _, _, status ->
                if (!closed) ready = status == 0
            }
            sample = load(
                app,
                if (kind == GestureKind.TOAST) {
                    R.raw.gesture_clink
                } else {
                    R.raw.gesture_pop
                },
                1,
            )
        }
    }

    /**
     * Requires normal audio mode (no call or communication session) and no Do Not Disturb filter.
     */
    private fun hapticsAllowed() = !closed &&
        audio.mode == AudioManager.MODE_NORMAL &&
        notifications.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL

    /**
     * Sound additionally needs a normal ringer, so silent and vibrate modes mute it.
     */
    private fun allowed() = hapticsAllowed() &&
        audio.ringerMode == AudioManager.RINGER_MODE_NORMAL

    fun clink() {
        // When sounds is null, ready never becomes true, so this returns early.
        if (closed || audio.mode != AudioManager.MODE_NORMAL || !ready) return
        // TOAST skips the ringer and Do Not Disturb checks and only needs normal audio mode; the
        // stream id is kept so close() can stop it, and it is 0 when there is no pool.
        if (kind == GestureKind.TOAST || allowed()) {
            stream = sounds?.play(sample, 0.6f, 0.6f, 0, 0, 1f) ?: 0
        }
    }

    fun haptic(haptic: GestureHaptic) {
        // An unset haptic feedback setting counts as enabled because the default is 1.
        if (preferences.haptics && hapticsAllowed() && vibrator.hasVibrator() &&
            Settings.System.getInt(
                app.contentResolver,
                Settings.System.HAPTIC_FEEDBACK_ENABLED,
                1,
            ) != 0
        ) {
            // Any exception from building the effect or vibrating is dropped.
            runCatching {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(haptic.duration, haptic.amplitude),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .build(),
                )
            }
        }
    }

    /**
     * Repeated calls do nothing; the listener is cleared before release so a pending load callback
     * has no effect.
     */
    override fun close() {
        if (closed) return
        closed = true
        sounds?.setOnLoadCompleteListener(null)
        if (stream != 0) sounds?.stop(stream)
        sounds?.release()
    }
}
