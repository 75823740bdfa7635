/*
 * Describes whether text styling is available, with provider, styles and character limits.
 */
package com.welrilio.messenger.network

data class TextStyleCapability(
    val available: Boolean,
    val provider: String = "",
    val styles: List<String> = emptyList(),
    val maxInputChars: Int = 0,
    val maxOutputChars: Int = 0,
)
