/*
 * Group avatar entry whose title comes from calling titleText on each read.
 */
package com.welrilio.messenger.ui

data class BuiltInGroupAvatar(
    val id: String,
    private val titleText: () -> String,
    val fallback: GroupEmblem = GroupEmblem.TEAM,
    val drawableRes: Int? = null
) {
    val title: String get() = titleText()
}
