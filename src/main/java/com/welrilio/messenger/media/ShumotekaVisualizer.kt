/*
 * Cycles visualizer styles in declaration order, wrapping from WATERFALL to RELIEF; unknown or
 * null stored keys fall back to RELIEF.
 */
package com.welrilio.messenger.media

enum class ShumotekaVisualizer(val key: String) {
    RELIEF("relief"), RETRO("retro"), MIRROR("mirror"),
    DOTS("dots"), WATERFALL("waterfall");
    fun next() = entries[(ordinal + 1) % entries.size]
    companion object {
        fun stored(key: String?) = entries.firstOrNull { it.key == key } ?: RELIEF
    }
}
