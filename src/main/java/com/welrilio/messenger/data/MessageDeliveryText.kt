/*
 * Maps each reason a delivery was refused to the text shown to the user, handing uiText a string
 * resource and a Russian default.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * This when has no else branch, so each new Reason value needs its own branch here or the file
 * will not compile.
 */
fun MessageDeliveryRejected.userMessage(): String = when (reason) {
    MessageDeliveryRejected.Reason.STASH -> uiText(
        R.string.delivery_stash_unavailable,
        "Этот формат пока нельзя отправить в «Заначку».",
    )
    MessageDeliveryRejected.Reason.INVALID -> uiText(
        R.string.delivery_invalid,
        "Не удалось подготовить вложение. Оно не отправлено.",
    )
}
