/*
 * Defines each call status as a Russian string constant that callers store and compare. display
 * maps a stored value to text for the screen.
 */
package com.welrilio.messenger.calls

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

object CallStage {
    const val INCOMING = "Входящий звонок"
    const val RINGING = "Вызов…"
    const val CONNECTING = "Подключаемся…"
    const val ANSWERING = "Соединяем…"
    const val RECONNECTING = "Восстанавливаем связь…"
    const val CONNECTED = "Разговор"
    const val ENDED = "Звонок завершён"
    const val BUSY = "Собеседник занят"
    const val AUDIO_BUSY = "Звук занят другим звонком"
    const val DECLINED = "Вызов отклонён"
    const val NO_ANSWER = "Нет ответа"
    const val FAILED = "Не удалось соединиться"
    const val UNAVAILABLE = "Звонки пока недоступны"
    const val UPGRADE = "Для звонка обновите shumIM"

    /**
     * Matching is by exact string equality. A matching value goes to uiText with its own R.string
     * resource and the constant itself. Any value that matches none, such as free text, is
     * returned unchanged.
     */
    fun display(value: String): String =
        when (value) {
            INCOMING -> uiText(R.string.copy_1473122b4c3f, INCOMING)
            RINGING -> uiText(R.string.copy_36914e7fec9c, RINGING)
            CONNECTING -> uiText(R.string.copy_752829a478a6, CONNECTING)
            ANSWERING -> uiText(R.string.copy_50970027de0a, ANSWERING)
            RECONNECTING -> uiText(R.string.copy_cbd6a4d186e8, RECONNECTING)
            CONNECTED -> uiText(R.string.copy_ed1611ab756b, CONNECTED)
            ENDED -> uiText(R.string.copy_0f79df05bf6d, ENDED)
            BUSY -> uiText(R.string.copy_45738fa5b503, BUSY)
            AUDIO_BUSY -> uiText(R.string.copy_4337dc816fe6, AUDIO_BUSY)
            DECLINED -> uiText(R.string.copy_a8c560aea90a, DECLINED)
            NO_ANSWER -> uiText(R.string.copy_7dc9d6b26c0f, NO_ANSWER)
            FAILED -> uiText(R.string.copy_1bc066a4357b, FAILED)
            UNAVAILABLE -> uiText(R.string.copy_2f54094259bc, UNAVAILABLE)
            UPGRADE -> uiText(R.string.copy_9630f5b2ef6c, UPGRADE)
            else -> value
        }
}
