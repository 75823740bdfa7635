package com.welrilio.messenger.calls

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

enum class CallConnectionMode {
    RELAY,
    DIRECT,
    ;

    /**
     * Title and description are resolved through uiText on every access, not cached.
     */
    val title: String
        get() = when (this) {
            RELAY -> uiText(R.string.copy_db721e30ae4b, "Через сервер")
            DIRECT -> uiText(R.string.copy_a672e5372a16, "Напрямую")
        }

    val description: String
        get() = when (this) {
            RELAY -> uiText(R.string.copy_a70614dfafa6, "Звук и видео идут через сервер. Твой IP скрыт от собеседника.")
            // This text tells the user that a failed direct path will not switch to the server on
            // its own.
            DIRECT -> uiText(R.string.copy_3a4512a75ec8, "Звук и видео идут между телефонами. Собеседник сможет узнать твой IP. Если прямого пути нет, звонок не соединится — перехода на сервер без твоего выбора не будет.")
        }
}

/** Only STUN discovery is used for a direct call; relay servers would hide the direct path. */
internal fun directDiscoveryUrls(urls: List<String>): List<String> =
    urls.filter { it.startsWith("stun:") || it.startsWith("stuns:") }

/** Keeps only the candidates the mode allows: relay candidates for RELAY, the others for DIRECT. */
internal fun String.advertiseCallRoute(mode: CallConnectionMode): String =
    lineSequence().filterNot { line ->
        line.startsWith("a=candidate:") && (line.split(' ').getOrNull(7) == "relay") != (mode == CallConnectionMode.RELAY)
    }.joinToString("\r\n")

/** Both sides of a call must use the same mode; an SDP routed the other way is refused. */
internal fun String.requireCallRoute(mode: CallConnectionMode) {
    if (hasIceRoutes(this, relayOnly = true) != (mode == CallConnectionMode.RELAY)) throw CallConnectionMismatch()
}
