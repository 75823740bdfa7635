/*
 * Defines a fixed set of group emblems, each pairing a stable string id with a title and a color;
 * fromId maps stored ids back to an emblem.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.Color
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

enum class GroupEmblem(
    val id: String,
    private val titleText: () -> String,
    val color: Color,
) {
    TEAM("team", { uiText(R.string.copy_64d92044a1ff, "Компания") }, Color(0xFF236B58)),
    ORBIT("orbit", { uiText(R.string.copy_b63cc47a1919, "Орбита") }, Color(0xFF5C4B8A)),
    CAMP("camp", { uiText(R.string.copy_c02e1cd8f250, "Привал") }, Color(0xFF8A5838)),
    MOSAIC("mosaic", { uiText(R.string.copy_e37f617a89ce, "Мозаика") }, Color(0xFF346A84)),
    SIGNAL("signal", { uiText(R.string.copy_7132edeb0c5d, "На волне") }, Color(0xFF87505E)),
    CONSTELLATION("constellation", { uiText(R.string.copy_236371a5fa0e, "Созвездие") }, Color(0xFF555B91));

    val title: String
        get() = titleText()

    companion object {
        // A null or unknown id, such as "rocket", falls back to TEAM; every id is distinct, so a
        // match is exact.
        fun fromId(id: String?): GroupEmblem = entries.firstOrNull { it.id == id } ?: TEAM
    }
}
