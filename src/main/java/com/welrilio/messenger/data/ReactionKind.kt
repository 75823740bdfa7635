/*
 * Lists the fixed set of message reactions, each pairing its display emoji with a user-facing
 * title.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

enum class ReactionKind(val symbol: String) {
    HEART("❤️"),
    LAUGH("😂"),
    POOP("💩"),
    FIRE("🔥"),
    THUMBS_UP("👍"),
    ROCK("🤘"),
    HUG("🤗"),
    LOVE("🥰"),
    COOL("😎"),
    WOW("😮"),
    SAD("😢"),
    ANGRY("😡"),
    THINKING("🤔"),
    PARTY("🎉"),
    CLAP("👏"),
    THANKS("🙏"),
    COFFEE("☕"),
    EYES("👀"),
    OK("👌"),
    HUNDRED("💯"),
    STAR("⭐");

    /**
     * Only HEART, LAUGH and POOP get a title through uiText; every other kind returns its emoji
     * symbol, so a new kind needs no string resource.
     */
    val title: String
        get() = when (this) {
            HEART -> uiText(R.string.copy_5ea28adcdf9a, "Сердце")
            LAUGH -> uiText(R.string.copy_c83e352738d9, "Смех")
            POOP -> uiText(R.string.copy_f41bc1fb5caa, "Какашка")
            else -> symbol
        }
}
