/*
 * Stores the interface language choice ("ru", "en" or "system") in shared preferences and turns it
 * into a language tag, a Locale and localized Resources. initialize must run first: until then tag
 * reports "ru" and resources returns null. set writes the choice synchronously and then reloads it
 * through initialize, which also empties the cache. wrap gives a context in the chosen locale, and
 * resources keeps one Resources object for the current tag.
 */
package com.welrilio.messenger.i18n

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

object AppLanguage {
    private const val STORE = "interface-language"
    private const val KEY = "language"

    @Volatile
    private var application: Context? = null

    @Volatile
    private var choice = "system"

    @Volatile
    private var cached: Pair<String, Resources>? = null

    fun initialize(context: Context) {
        application = context.applicationContext
        choice = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .getString(KEY, "system")
            ?.takeIf { it in setOf("ru", "en", "system") }
            ?: "system"
        // Emptying the cache makes resources() rebuild for the new choice.
        cached = null
    }

    val selected: String
        get() = choice

    val tag: String
        get() = when {
            application == null -> "ru"
            // "system" becomes "ru" only when the device's first locale is Russian; any other
            // language, such as German, gives "en".
            choice == "system" -> if (Resources.getSystem().configuration.locales[0]?.language == "ru") "ru" else "en"
            else -> choice
        }

    val locale: Locale
        get() = Locale.forLanguageTag(tag)

    fun set(context: Context, value: String) {
        require(value in setOf("ru", "en", "system"))
        // commit writes synchronously and returns false on failure, so check throws instead of the
        // old choice being kept silently.
        check(
            context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, value)
                .commit(),
        )
        initialize(context)
    }

    fun wrap(context: Context): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    internal fun resources(): Resources? {
        val context = application ?: return null
        val language = tag
        // The cache is matched by tag, so a device locale change under "system" builds new
        // Resources.
        cached?.takeIf { it.first == language }?.let { return it.second }
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(language))
        return context.createConfigurationContext(configuration).resources.also {
            cached = language to it
        }
    }
}
