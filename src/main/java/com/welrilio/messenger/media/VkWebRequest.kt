package com.welrilio.messenger.media

import android.os.SystemClock

/** One VK web call: its endpoint name ("track", "search", "reload") and form fields. */
data class VkWebRequest(val endpoint: String, val fields: Map<String, String>)

/** Keeps calls to one endpoint at least a second apart across the app. */
internal object VkWebRequestPacing {
    private const val SPACING_MS = 1_000L
    private val last = mutableMapOf<String, Long>()

    fun enter(endpoint: String) {
        val wait = synchronized(this) {
            val now = SystemClock.elapsedRealtime()
            val at = maxOf(now, (last[endpoint] ?: Long.MIN_VALUE / 2) + SPACING_MS)
            last[endpoint] = at
            at - now
        }
        if (wait > 0) Thread.sleep(wait)
    }
}
