/*
 * One owner's requested bar icon tone and optional window background.
 */
package com.welrilio.messenger.ui

internal data class BarAppearance(
    val dark: Boolean,
    val background: Int?
)
