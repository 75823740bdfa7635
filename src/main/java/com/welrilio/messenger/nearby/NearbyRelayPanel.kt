/*
 * Bundles the relay totals with the list of own entries as immutable values. Both are data
 * classes, so they compare by field and support copy().
 */
package com.welrilio.messenger.nearby

/**
 * Сводка состояния relay для панели.
 */
data class NearbyRelayPanel(
    val enabled: Boolean,
    val storedBytes: Long,
    val carrying: Int,
    val returning: Int,
    val own: List<Item>
) {
    data class Item(
        val id: String,
        val recipient: String,
        val courier: String,
        val preview: String,
        val state: String,
        val remainingMinutes: Long,
        val canCancel: Boolean
    )
}
