package com.welrilio.messenger.network

import android.content.Context
import android.content.SharedPreferences
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.util.UUID

/**
 * Keeps this install's device id, a random UUID string.
 */
class DeviceIdentity(context: Context) {
    private val preferences =
        context.getSharedPreferences("device_identity", Context.MODE_PRIVATE)

    // A stored id is read without the lock, so readers never wait for a holder of withCurrent
    // (which may itself wait for a database connection such a reader holds). Every write is made
    // under the lock, so the id still holds steady while a withCurrent block runs; the first id is
    // made there too, after a second read, so two first uses on different threads keep one id.
    val id: String get() = preferences.getString(KEY_DEVICE_ID, null) ?: synchronized(replacementLock) {
        val existingId = preferences.getString(KEY_DEVICE_ID, null)
        if (existingId != null) {
            return@synchronized existingId
        }

        // The id is created on first use.
        val createdId = newId()
        check(preferences.edit().putString(KEY_DEVICE_ID, createdId).commit()) {
            uiText(R.string.copy_fee3117f453a, "Не удалось сохранить идентификатор устройства")
        }
        preferences.getString(KEY_DEVICE_ID, createdId) ?: createdId
    }

    /**
     * Rotates only while the id is still the expected one; otherwise returns the current id, so
     * callers racing here rotate it once.
     */
    fun replaceIfCurrent(expectedDeviceId: String): String =
        synchronized(replacementLock) {
            val currentDeviceId = id
            if (currentDeviceId != expectedDeviceId) {
                currentDeviceId
            } else {
                val replacementId = newId()
                check(preferences.edit().putString(KEY_DEVICE_ID, replacementId).commit()) {
                    uiText(R.string.copy_a351b5d4fe73, "Не удалось обновить идентификатор устройства")
                }
                replacementId
            }
        }

    internal fun adoptRecovered(expectedDeviceId: String, recoveredDeviceId: String) {
        synchronized(replacementLock) {
            // A placeholder secret is used only to validate the recovered device id format.
            require(
                DeviceCredential.create(recoveredDeviceId, "A".repeat(43))?.deviceId ==
                    recoveredDeviceId,
            )
            // Also accepts the recovered id already being current, so repeating the call succeeds.
            check(id == expectedDeviceId || id == recoveredDeviceId)
            check(preferences.edit().putString(KEY_DEVICE_ID, recoveredDeviceId).commit()) {
                uiText(R.string.copy_0055fb21df2c, "Не удалось сохранить восстановленный аккаунт")
            }
        }
    }

    internal fun finishLogout(expectedDeviceId: String, signedOutDeviceId: String) {
        synchronized(replacementLock) {
            // Only canonical UUID text passes the round trip; an uppercase spelling fails, because
            // UUID.toString is lowercase.
            require(UUID.fromString(signedOutDeviceId).toString() == signedOutDeviceId)
            check(id == expectedDeviceId || id == signedOutDeviceId)
            check(preferences.edit().putString(KEY_DEVICE_ID, signedOutDeviceId).commit()) {
                uiText(R.string.copy_e6e6d7897868, "Не удалось завершить выход")
            }
        }
    }

    /**
     * Runs block under the lock, so no replacement, recovery or logout can change the id while it
     * runs.
     */
    fun <T> withCurrent(expectedDeviceId: String, block: () -> T): T =
        synchronized(replacementLock) {
            check(preferences.getString(KEY_DEVICE_ID, null) == expectedDeviceId) {
                "Device identity changed"
            }
            block()
        }

    fun watchReplacement(expectedDeviceId: String, changed: () -> Unit): AutoCloseable {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if ((key == null || key == KEY_DEVICE_ID) &&
                preferences.getString(KEY_DEVICE_ID, null) != expectedDeviceId
            ) {
                changed()
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Catches a change made before the listener was registered.
        if (preferences.getString(KEY_DEVICE_ID, null) != expectedDeviceId) {
            changed()
        }
        return AutoCloseable {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    private fun newId(): String = UUID.randomUUID().toString()

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
        // Shared by every instance, since all of them write the same preferences file.
        val replacementLock = Any()
    }
}
