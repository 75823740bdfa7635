/*
 * Keeps music playback modes per device identity in a private `SharedPreferences` file and
 * publishes them as a `StateFlow`. `get` reuses one cached instance while the identity is
 * unchanged and builds a new one otherwise. Each change updates the flow first and then persists
 * all three fields. Changes are ignored during logout or after the identity has moved on.
 */
package com.welrilio.messenger.media

import android.content.Context
import android.content.SharedPreferences
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.network.DeviceIdentity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MusicPlaybackPreferences private constructor(
    context: Context,
    private val owner: String
) {
    private val app = context.applicationContext
    private val prefs =
        app.getSharedPreferences("music_playback_$owner", Context.MODE_PRIVATE)
    /**
     * Unreadable stored values fall back to defaults, and an unknown repeat name becomes `OFF`.
     */
    private val mutable = MutableStateFlow(
        runCatching {
            MusicPlaybackModes(
                shuffle = prefs.getBoolean("shuffle", false),
                downloadedOnly = prefs.getBoolean("downloaded_only", false),
                repeat = MusicRepeatMode.entries.firstOrNull {
                    it.name == prefs.getString("repeat", null)
                } ?: MusicRepeatMode.OFF
            )
        }.getOrDefault(MusicPlaybackModes())
    )
    val state = mutable.asStateFlow()

    /**
     * Synchronized so concurrent transforms cannot overwrite each other's update.
     */
    @Synchronized
    private fun change(transform: (MusicPlaybackModes) -> MusicPlaybackModes) {
        // A stale instance held after an account switch cannot write into the new owner's state.
        if (AccountStorage.loggingOut(app) || DeviceIdentity(app).id != owner) {
            return
        }
        val next = transform(mutable.value)
        mutable.value = next
        // `apply` writes asynchronously; the flow already holds the new value.
        prefs.edit()
            .putBoolean("shuffle", next.shuffle)
            .putBoolean("downloaded_only", next.downloadedOnly)
            .putString("repeat", next.repeat.name)
            .apply()
    }

    fun toggleShuffle() = change { it.copy(shuffle = !it.shuffle) }

    fun cycleRepeat() = change { it.copy(repeat = it.repeat.next()) }

    fun downloadedOnly(enabled: Boolean) = change { it.copy(downloadedOnly = enabled) }

    companion object {
        /**
         * Holds only one instance, for the most recent owner.
         */
        private var cached: MusicPlaybackPreferences? = null

        @Synchronized
        fun get(context: Context): MusicPlaybackPreferences {
            val app = context.applicationContext
            val owner = DeviceIdentity(app).id
            cached?.takeIf { it.owner == owner }?.let { return it }
            return MusicPlaybackPreferences(context, owner).also { cached = it }
        }
    }
}
