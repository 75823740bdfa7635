/*
 * Builds the chat-header status text from a ConnectionState, optionally followed by a count of
 * pending items.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.R
import com.welrilio.messenger.data.ConnectionState
import com.welrilio.messenger.i18n.uiText

/**
 * Each state maps to its base text. If pendingCount is positive and the state is not LOCAL_ONLY, a
 * " · N verb" suffix is appended. For example, 21 picks the singular verb, 11 and 5 the plural.
 */
fun chatHeaderStatusLabel(state: ConnectionState, pendingCount: Int): String = when (state) {
    ConnectionState.ONLINE -> uiText(R.string.copy_a7a733db854c, "На связи")
    ConnectionState.CONNECTING -> uiText(R.string.copy_65860f860e3c, "Подключаемся")
    ConnectionState.OFFLINE -> uiText(R.string.copy_d1343cae4163, "Нет сети")
    ConnectionState.SERVER_UNREACHABLE -> uiText(R.string.copy_7f8942516a7e, "Сервер недоступен")
    ConnectionState.LOCAL_ONLY -> uiText(R.string.copy_edaaf57f983f, "Только здесь")
}.let { base ->
    if (pendingCount > 0 && state != ConnectionState.LOCAL_ONLY) {
        // Singular verb form for counts ending in 1, except those ending in 11
        "$base · $pendingCount ${if (pendingCount % 10 == 1 && pendingCount % 100 != 11) uiText(R.string.copy_3065c3e68509, "ждёт") else uiText(R.string.copy_c0340f2f27a2, "ждут")}"
    } else {
        // A zero or negative count, or LOCAL_ONLY, returns the base text alone.
        base
    }
}
