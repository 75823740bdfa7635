/*
 * Holds equaliser settings for the current device identity. They are exposed as a StateFlow and
 * saved as an encoded string in a preferences file named after that identity. Every change goes
 * through one synchronized path, which does nothing unless the identity still matches and no
 * logout is under way. The companion keeps one cached store and builds a new one when the identity
 * changes.
 */
package com.welrilio.messenger.media

import android.content.Context
import android.content.SharedPreferences
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.network.DeviceIdentity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MusicEqualizerStore private constructor(context: Context, private val owner: String) {
    private val app = context.applicationContext

    private val prefs: SharedPreferences = app.getSharedPreferences("music_equalizer_$owner", Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow(
        runCatching { prefs.getString("settings", null)?.let { MusicEqSettings.decode(it) } }.getOrNull()
            ?: MusicEqSettings()
    )
    val state: StateFlow<MusicEqSettings> = mutable.asStateFlow()

    // Only the account that owns this store may change it, and not while logging out.
    private fun current() = !AccountStorage.loggingOut(app) && DeviceIdentity(app).id == owner

    @Synchronized
    private fun change(persist: Boolean = true, transform: (MusicEqSettings) -> MusicEqSettings) {
        if (!current()) return
        val next = transform(mutable.value)
        mutable.value = next
        if (persist) prefs.edit().putString("settings", next.encode()).apply()
    }

    fun enable(enabled: Boolean) = change { it.enabled(enabled) }
    /**
     * With persist false, the new level is emitted but not written; persist() saves it later.
     */
    fun band(index: Int, level: Int, persist: Boolean = true) = change(persist) { it.band(index, level) }
    fun select(id: String) = change { it.select(id) }
    fun save(name: String) = change { it.save(name) }
    fun remove(id: String) = change { it.remove(id) }

    @Synchronized
    fun persist() {
        if (!current()) return
        prefs.edit().putString("settings", mutable.value.encode()).apply()
    }

    companion object {
        private var cached: MusicEqualizerStore? = null

        @Synchronized
        fun get(context: Context): MusicEqualizerStore {
            val applicationContext = context.applicationContext
            val id = DeviceIdentity(applicationContext).id
            // The cached store is reused only while its owner matches the current identity id.
            val existing = cached?.takeIf { it.owner == id }
            if (existing != null) return existing
            val store = MusicEqualizerStore(context, id)
            cached = store
            return store
        }
    }
}
