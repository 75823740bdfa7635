/*
 * Holds one user-defined text style: identifier, display name and instruction.
 */
package com.welrilio.messenger.ui

data class CustomTextStyle(
    val id: String,
    val name: String,
    val instruction: String,
)
