/*
 * Holds a message together with its LocalDate day and a startsDay flag.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.data.Message

import java.time.LocalDate

data class DatedMessage(
    val message: Message,
    val day: LocalDate,
    val startsDay: Boolean
)
