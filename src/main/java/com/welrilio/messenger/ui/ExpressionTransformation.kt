/*
 * Editor visual transformation that asks the catalog for expression spans in the current text and
 * shows each span as a single placeholder glyph.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal class ExpressionTransformation(private val catalog: ExpressionCatalog) :
    VisualTransformation {
    override fun filter(text: AnnotatedString) =
        transformExpressionTokens(text, catalog.ranges(text.text).map { it.start until it.end })
}
