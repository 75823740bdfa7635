/*
 * Holds a proximity screen-off wake lock when the device supports that lock level. Otherwise every
 * method does nothing. update() acquires or releases the lock as shouldUseProximity decides for
 * the current call, and close() releases it.
 */
package com.welrilio.messenger.calls

import android.os.PowerManager

/** Turns the screen off via the proximity sensor while [shouldUseProximity] says the call needs it. */
class CallProximity(power: PowerManager) : AutoCloseable {
    /**
     * Without reference counting, one release frees the lock however many times it was acquired.
     */
    private val lock = if (power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
        power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "shumIM:call-proximity")
            .apply { setReferenceCounted(false) }
    } else {
        null
    }

    val supported: Boolean get() = lock != null
    val held: Boolean get() = lock?.isHeld == true

    fun update(call: CallUi?) {
        val sensor = lock ?: return
        if (shouldUseProximity(call)) {
            if (!sensor.isHeld) sensor.acquire()
        } else if (sensor.isHeld) {
            sensor.release()
        }
    }

    override fun close() {
        val sensor = lock
        if (sensor?.isHeld == true) sensor.release()
    }
}
