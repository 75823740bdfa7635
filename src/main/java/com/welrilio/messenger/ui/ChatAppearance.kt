/*
 * Lists the chat colour themes, each with the string it is saved under. BRIGHT_COMIC and BASE fold
 * onto GRAPHITE_PAPER through canonical. The title, the choice list and fromStorage all go through
 * that folding, so those two entries never appear as separate themes.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

enum class ChatAppearance(
    val storageValue: String,
) {
    GRAPHITE_PAPER("graphite-paper"),
    BRIGHT_COMIC("bright-comic"),
    BASE("base"),
    GRAPHITE("graphite"),
    SAND("sand"),
    NIGHT("night"),
    PINE("pine"),
    ;

    val canonical: ChatAppearance
        get() = when (this) {
            BRIGHT_COMIC,
            BASE,
            -> GRAPHITE_PAPER
            else -> this
        }

    val title: String
        get() = when (canonical) {
            GRAPHITE_PAPER -> uiText(R.string.copy_b194fa317f17, "Лаванда")
            GRAPHITE -> uiText(R.string.copy_4807faef19a3, "Графит")
            SAND -> uiText(R.string.copy_31b9e38df6f1, "Песок")
            NIGHT -> uiText(R.string.copy_d082fbec0fd0, "Ночь")
            PINE -> uiText(R.string.copy_e33c218ac08f, "Хвоя")
            // These two cannot be reached, because canonical never returns them. The branch is
            // still needed because a when over an enum must be exhaustive.
            BRIGHT_COMIC,
            BASE,
            -> uiText(R.string.copy_b194fa317f17, "Лаванда")
        }

    companion object {
        /**
         * Holds only canonical entries, so a picker built from this list cannot select
         * BRIGHT_COMIC or BASE.
         */
        val choices: List<ChatAppearance> = listOf(
            GRAPHITE_PAPER,
            GRAPHITE,
            SAND,
            NIGHT,
            PINE,
        )

        /**
         * A null or unknown value gives GRAPHITE_PAPER. For example, "base" matches BASE and
         * canonical then returns GRAPHITE_PAPER, while "night" returns NIGHT.
         */
        fun fromStorage(value: String?): ChatAppearance =
            (entries.firstOrNull { it.storageValue == value } ?: GRAPHITE_PAPER).canonical
    }
}
