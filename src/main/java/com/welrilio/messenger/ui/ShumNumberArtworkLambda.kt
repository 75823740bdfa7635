/*
 * Adapts ShumNumberArtworkLambda to a Function2 object: the constructor holds the color scheme,
 * paper kind, constraints scope, compact flag and content, and invoke passes them on with the
 * Composer and Int it receives.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composer

class shumNumberArtworkLambda(
    val scheme: ColorScheme,
    val kind: NumberPaperKind,
    val scope: BoxWithConstraintsScope,
    val isCompact: Boolean,
    val content: BoxWithConstraintsScope.(Composer, Int) -> Unit
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int
    ) = ShumNumberArtworkLambda(
        scheme,
        kind,
        scope,
        isCompact,
        content,
        p1,
        p2
    )
}
