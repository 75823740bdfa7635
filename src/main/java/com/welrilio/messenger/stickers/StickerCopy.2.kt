package com.welrilio.messenger.stickers

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

// Display text helpers for sticker labels and sticker pack titles.
val Sticker.displayLabel: String get() = uiText(R.string.copy_02176ba32867, "Стикер: {0}", displayAlt)

/**
 * Only the listed pack ids get a title from a string resource, with the Russian text passed as the
 * fallback; any other id shows the pack's own title unchanged, so ids must match exactly,
 * including hyphens.
 */
val StickerPack.displayTitle: String get() = when (id) {
    "household" -> uiText(R.string.copy_170f4c882ccf, "Бытовой срам")
    "work" -> uiText(R.string.copy_83a6e70b18c5, "Работа достала")
    "care" -> uiText(R.string.copy_957a06fad1c6, "Забота")
    "phrases" -> uiText(R.string.copy_10253c3f9c69, "Фразовый угар")
    "doodles" -> uiText(R.string.copy_b6436050ff64, "Безумные каракули")
    "morning" -> uiText(R.string.copy_31eebc822a4b, "Утро и кофе")
    "mushroom" -> uiText(R.string.copy_bdd6d9a712c4, "Весёлый Гриб")
    "pigeon" -> uiText(R.string.copy_9a82e2a4795f, "Потрёпанный голубь")
    "gross-classic" -> uiText(R.string.copy_64fbc5047291, "Гротескные предметы")
    "rock" -> uiText(R.string.copy_e0fedc2388d2, "Рок и угар")
    "innuendo" -> uiText(R.string.copy_984923076fa2, "Похабные намёки")
    "rock-women" -> uiText(R.string.copy_520305630eee, "Рокерши")
    else -> title
}
