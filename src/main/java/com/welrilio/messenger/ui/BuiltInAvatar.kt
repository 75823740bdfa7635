/*
 * Pairs a string id with an Android drawable resource integer.
 */
package com.welrilio.messenger.ui

data class BuiltInAvatar(
    val id: String,
    val drawableRes: Int
)
