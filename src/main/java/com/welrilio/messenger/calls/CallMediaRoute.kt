package com.welrilio.messenger.calls

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/** Route the call's media takes, with a display label. */
enum class CallMediaRoute(private val labelText: () -> String) {
    DIRECT({ uiText(R.string.copy_a672e5372a16, "Напрямую") }),
    RELAY({ uiText(R.string.copy_db721e30ae4b, "Через сервер") });

    /**
     * The label is built on each read rather than fixed when the enum is created.
     */
    val label: String get() = labelText()
}
