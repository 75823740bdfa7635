/*
 * Pairs an edited text field value with an optional original start offset.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.text.input.TextFieldValue

data class ExpressionEdit(val value: TextFieldValue, val originalStart: Int?)
