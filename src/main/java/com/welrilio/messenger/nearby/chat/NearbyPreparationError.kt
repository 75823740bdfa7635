/*
 * Turns an exception from preparation into one user-facing message, testing SealedMailbox.Failure
 * cases top to bottom and falling back to a generic retry text for anything else.
 */
package com.welrilio.messenger.nearby.chat

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.nearby.relay.SealedMailbox

internal fun nearbyPreparationError(error: Exception): String = when {
    error is SealedMailbox.Failure && error.authenticationRequired ->
        uiText(
            R.string.copy_61acd6466b25,
            "Сервер не подтвердил вход. Открой shumIM заново и повтори подготовку.",
        )
    error is SealedMailbox.Failure && error.status == 429 ->
        uiText(
            R.string.copy_d6f90d839f3d,
            "Слишком много попыток подготовки. Подожди минуту и повтори.",
        )
    // A null status gets the connection message here, before the >= 500 check below would count it
    // as 0.
    error is SealedMailbox.Failure && error.status == null ->
        uiText(
            R.string.copy_0fad47cc3f5d,
            "Не удалось связаться с сервером. Проверь соединение и повтори — сохранённые шаги продолжатся.",
        )
    error is SealedMailbox.Failure && error.status == 404 ->
        uiText(
            R.string.copy_88a6ce614834,
            "Сервер пока не смог завершить подготовку. Попробуй позже — сохранённые шаги продолжатся.",
        )
    // A 404 and any status of 500 or more share one resource, so 503 lands here, while 400 or 403
    // falls through to the generic text.
    error is SealedMailbox.Failure && (error.status ?: 0) >= 500 ->
        uiText(
            R.string.copy_88a6ce614834,
            "Сервер пока не смог завершить подготовку. Попробуй позже — сохранённые шаги продолжатся.",
        )
    else -> uiText(
        R.string.copy_c06c84c38529,
        "Не удалось завершить подготовку. Повтори попытку — сохранённые шаги продолжатся.",
    )
}
