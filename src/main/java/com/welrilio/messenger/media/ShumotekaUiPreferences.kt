/*
 * Holds one owner's player display settings as a StateFlow backed by SharedPreferences named after
 * that owner. The flow is seeded from the stored values at construction. Each setter goes through
 * change, which updates the flow first and then writes all three values back. Instances come only
 * from get, which keeps a single cached instance and replaces it when the device identity id
 * changes.
 */
package com.welrilio.messenger.media

import android.app.Application
import android.content.Context
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.network.DeviceIdentity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Настройки отображения плеера: рельеф, визуализатор и обложка-кассета. */
class ShumotekaUiPreferences private constructor(context: Context, private val owner: String) {
    private val app = context.applicationContext as Application
    private val prefs =
        app.getSharedPreferences("music_playback_$owner", Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow(
        runCatching {
            ShumotekaPresentation(
                showRelief = prefs.getBoolean("show_relief", true),
                visualizer = ShumotekaVisualizer.stored(
                    prefs.getString("visualizer_style", null)
                ),
                showCassette = prefs.getBoolean("show_cassette", false)
            )
        }.getOrDefault(ShumotekaPresentation())
    )
    val state = mutable.asStateFlow()

    @Synchronized private fun change(transform: (ShumotekaPresentation) -> ShumotekaPresentation) {
        // Changes are dropped while logging out or once the device identity no longer matches
        // owner, so a stale instance leaves state untouched.
        if (AccountStorage.loggingOut(app) || DeviceIdentity(app).id != owner) return
        val next = transform(mutable.value)
        mutable.value = next
        // apply persists asynchronously after the flow already shows the new value; the obsolete
        // new_design key is removed on every write.
        prefs.edit()
            .remove("new_design")
            .putBoolean("show_relief", next.showRelief)
            .putString("visualizer_style", next.visualizer.key)
            .putBoolean("show_cassette", next.showCassette)
            .apply()
    }

    fun showRelief(value: Boolean) = change { it.copy(showRelief = value) }

    fun nextVisualizer() = change { it.copy(visualizer = it.visualizer.next()) }

    fun toggleArtwork() = change { it.copy(showCassette = !it.showCassette) }

    companion object {
        private var cached: ShumotekaUiPreferences? = null
        @Synchronized fun get(context: Context): ShumotekaUiPreferences {
            val owner = DeviceIdentity(context.applicationContext).id
            return cached?.takeIf { it.owner == owner }
                ?: ShumotekaUiPreferences(context, owner).also { cached = it }
        }
    }
}
