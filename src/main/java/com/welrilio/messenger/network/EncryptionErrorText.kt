/*
 * Holds fixed Russian status messages about encryption setup and maps each one to a
 * resource-backed UI string through uiText, passing the constant itself as the second argument.
 * Any string that is not one of these constants is returned unchanged.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal object EncryptionErrorText {
    const val WAITING = "Ожидаем связь для настройки защиты"
    const val RETRY = "Защита не настроилась. Открой чат на обоих телефонах и повтори настройку"
    const val STUCK = "Защита застряла на незавершённой настройке. Нажми «Восстановить защиту»"
    const val CANCELLED = "После отменённых отправок нужно восстановить защиту. Переписка сохранена"
    const val LARGE_PREFIX = "В очереди слишком длинное сообщение"
    /**
     * LARGE is built from LARGE_PREFIX, so its text always begins with the prefix.
     */
    const val LARGE = "$LARGE_PREFIX. Скопируй его, удали из очереди и отправь частями до 4000 символов."

    /**
     * Matching is by whole-string equality, so a LARGE text with anything appended falls to the
     * else branch unchanged.
     */
    fun display(value: String): String = when (value) {
        WAITING -> uiText(R.string.copy_80fdc559393e, WAITING)
        RETRY -> uiText(R.string.copy_55b483382c2f, RETRY)
        STUCK -> uiText(R.string.copy_450113c97093, STUCK)
        CANCELLED -> uiText(R.string.copy_e9680ddb1833, CANCELLED)
        LARGE -> uiText(R.string.copy_21a0a762696c, LARGE)
        LARGE_PREFIX -> uiText(R.string.copy_b87dccc5be65, LARGE_PREFIX)
        else -> value
    }
}
