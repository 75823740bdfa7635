/*
 * Plays a short vibration for each TouchPulse, with effects built once at construction: a
 * predefined click or tick on API 29+, or else a one-shot of 18 or 10 ms. play picks usage
 * attributes by API level and returns false when vibrating throws.
 */
package com.welrilio.messenger.touch

import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator

class TouchHaptics(private val vibrator: Vibrator) {

    private val legacyAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .build()

    /**
     * CONTACT gets the stronger click or longer pulse, and every other pulse shares the lighter
     * one.
     */
    private val effects = TouchPulse.entries.associateWith { pulse ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VibrationEffect.createPredefined(
                if (pulse == TouchPulse.CONTACT) {
                    VibrationEffect.EFFECT_CLICK
                } else {
                    VibrationEffect.EFFECT_TICK
                },
            )
        } else {
            VibrationEffect.createOneShot(
                if (pulse == TouchPulse.CONTACT) 18L else 10L,
                VibrationEffect.DEFAULT_AMPLITUDE,
            )
        }
    }

    fun play(kind: TouchPulse): Boolean {
        return try {
            val effect = effects.getValue(kind)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(effect, legacyAttributes)
            }
            // true only means vibrate returned without throwing, not that the device vibrated.
            true
        } catch (_: Throwable) {
            false
        }
    }
}
