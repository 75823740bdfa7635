package com.welrilio.messenger.media

data class ShumotekaPlaylist(val id: String, val name: String, val trackKeys: List<String>) {
    /** Saved order; keys without a matching entry are skipped, and for duplicate entry keys the last one wins. */
    fun entries(collection: List<ShumotekaEntry>): List<ShumotekaEntry> {
        val byKey = collection.associateBy(ShumotekaEntry::key)
        // A key listed twice in trackKeys yields that entry twice.
        return trackKeys.mapNotNull(byKey::get)
    }
}
