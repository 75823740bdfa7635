package com.welrilio.messenger.calls

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal enum class CallConnectionMode {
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
