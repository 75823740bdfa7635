/*
 * Holds the activation flag, profile name, avatar id and a pending rejoin device id in the
 * "activation" preferences. It reports the account as activated only while AccountStorage has no
 * logout in progress. The state-changing steps write synchronously and throw if the write fails,
 * while profile edits are saved asynchronously.
 */
package com.welrilio.messenger

import android.content.Context
import android.content.SharedPreferences
import com.welrilio.messenger.i18n.uiText
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class ActivationStore(context: Context) {
    private val app = context.applicationContext
    private val preferences = context.getSharedPreferences("activation", Context.MODE_PRIVATE)
    val isActivated: Boolean
        get() = !AccountStorage.loggingOut(app) && preferences.getBoolean(KEY_ACTIVATED, false)
    val displayName: String
        get() = preferences.getString(KEY_DISPLAY_NAME, "").orEmpty()
    /**
     * A blank stored value counts as no avatar.
     */
    val avatarId: String?
        get() = preferences.getString(KEY_AVATAR_ID, null)?.takeIf { it.isNotBlank() }
    val pendingRejoinDeviceId: String?
        get() = preferences.getString(KEY_PENDING_REJOIN_DEVICE_ID, null)?.takeIf(String::isNotBlank)

    /**
     * All three values go in one commit, so they are saved together or the call throws.
     */
    fun markActivated(displayName: String, avatarId: String) {
        if (!preferences.edit()
                .putBoolean(KEY_ACTIVATED, true)
                .putString(KEY_DISPLAY_NAME, displayName)
                .putString(KEY_AVATAR_ID, avatarId)
                .commit()
        ) error(uiText(R.string.copy_c2b7c288a60c, "Не удалось сохранить завершение входа"))
    }

    /**
     * Emits once right away and then on every key change, so a collector can read the current
     * state first. The listener is unregistered when collection stops.
     */
    fun changes(): Flow<Unit> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(Unit) }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        trySend(Unit)
        awaitClose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    fun saveDisplayName(displayName: String) {
        // apply writes in the background and reports no failure, unlike the commit-based steps.
        preferences.edit().putString(KEY_DISPLAY_NAME, displayName).apply()
    }

    fun saveAvatar(avatarId: String) {
        preferences.edit().putString(KEY_AVATAR_ID, avatarId).apply()
    }

    /**
     * This drops the activation flag and profile in the same commit that records the device id.
     */
    fun beginRejoin(deviceId: String) {
        if (!preferences.edit()
                .putBoolean(KEY_ACTIVATED, false)
                .remove(KEY_DISPLAY_NAME).remove(KEY_AVATAR_ID)
                .putString(KEY_PENDING_REJOIN_DEVICE_ID, deviceId)
                .commit()
        ) error(uiText(R.string.copy_7d042377866f, "Не удалось подготовить повторный вход"))
    }

    fun finishRejoin() {
        // This removes only the device id. Activation is restored separately through
        // markActivated.
        if (!preferences.edit().remove(KEY_PENDING_REJOIN_DEVICE_ID).commit()) {
            error(uiText(R.string.copy_b48d9139e3ae, "Не удалось завершить подготовку повторного входа"))
        }
    }

    internal fun markSignedOut() {
        // This wipes every key in this store, including any pending rejoin id.
        if (!preferences.edit().clear().commit()) error(uiText(R.string.copy_e6e6d7897868, "Не удалось завершить выход"))
    }

    private companion object {
        private const val KEY_ACTIVATED = "activated"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_AVATAR_ID = "avatar_id"
        private const val KEY_PENDING_REJOIN_DEVICE_ID = "pending_rejoin_device_id"
    }
}
