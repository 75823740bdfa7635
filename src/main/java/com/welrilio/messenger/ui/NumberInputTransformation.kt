/*
 * Shows an all-digit input of up to nine characters as groups of three separated by spaces, and
 * maps cursor offsets between the stored digits and the spaced text.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

object NumberInputTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val value = text.text
        // Empty, too long or non-digit text is shown unchanged with identity offsets.
        if (value.isEmpty() || text.length > 9 || value.any { it !in '0'..'9' }) {
            return TransformedText(text, OffsetMapping.Identity)
        }
        val formatted = value.chunked(3).joinToString(" ")
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Adds one for each space before the offset: 1234567 is shown as 123 456 7, so
                // offset 4 maps to 5.
                val spaces = (if (offset >= 3 && text.length > 3) 1 else 0) + if (offset >= 6 && text.length > 6) 1 else 0
                return (offset + spaces).coerceAtMost(formatted.length)
            }

            // Counts the digits before a displayed position.
            override fun transformedToOriginal(offset: Int): Int = formatted.take(offset).count { it != ' ' }
        }
        return TransformedText(AnnotatedString(formatted), mapping)
    }
}
