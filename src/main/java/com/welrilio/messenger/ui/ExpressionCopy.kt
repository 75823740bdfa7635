/*
 * Gives known packs a localized title through uiText with a Russian fallback string; any other
 * pack id shows the catalog's own title.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

val ExpressionPack.displayTitle: String
    get() = when (id) {
        "sketch" -> uiText(R.string.copy_b46d14555e56, "Карандаш")
        "chaos" -> uiText(R.string.copy_708560a2d1bb, "Угар")
        "hands-sketch" -> uiText(R.string.expression_hands_sketch, "Руки-каракули")
        "hands-cartoon" -> uiText(R.string.expression_hands_cartoon, "Мульт-руки")
        else -> title
    }
