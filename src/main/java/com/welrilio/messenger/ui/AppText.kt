package com.welrilio.messenger.ui

import com.welrilio.messenger.i18n.uiText

/** Strings by resource id in the chosen language, for ids whose callers give no Russian text. */
internal object AppText {
    fun get(resource: Int): String = uiText(resource, "")

    fun format(resource: Int, vararg args: Any?): String = uiText(resource, "", *args)
}
