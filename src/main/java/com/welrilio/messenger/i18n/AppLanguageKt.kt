/*
 * Looks up a string in the chosen language, falling back to the Russian text, then fills "{n}"
 * placeholders from args.
 */
package com.welrilio.messenger.i18n

fun uiText(resource: Int, russian: String, vararg args: Any?): String {
    val text = AppLanguage.resources()?.getString(resource) ?: russian
    // An index past args stays as written, and a null argument becomes empty.
    return INDEXED_ARGUMENT.replace(text) { match ->
        match.groupValues[1].toIntOrNull()
            ?.takeIf { it < args.size }
            ?.let { args[it]?.toString().orEmpty() }
            ?: match.value
    }
}

private val INDEXED_ARGUMENT = Regex("""\{(\d+)\}""")
