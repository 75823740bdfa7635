/*
 * Builds a fixed catalogue of avatar entries, each a string id paired with a drawable resource,
 * and offers lookup by id. The private list is assembled once, when the object is first accessed,
 * and an id-keyed map is derived from it right after. Neither changes afterwards. Callers read the
 * ordered list through all, or resolve a possibly null id through find, with contains as a yes/no
 * wrapper over find.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.R

/**
 * As a singleton, every caller shares the same list and map, and nothing can be added to or
 * removed from the catalogue after initialization.
 */
object BuiltInAvatars {
    /**
     * Ids here follow avatar_NNN with three zero-padded digits, running 001 to 084 in order, and
     * each points at the drawable of the same name. The 84 entries are joined with actorAvatars,
     * which come after them, so in all avatar_001 sits at index 0 and avatar_084 at index 83. A
     * new entry needs an id not used elsewhere in this list or in actorAvatars, because the map
     * below keeps only one entry per id.
     */
    private val items = listOf(
        BuiltInAvatar(id = "avatar_001", drawableRes = R.drawable.avatar_001),
        BuiltInAvatar(id = "avatar_002", drawableRes = R.drawable.avatar_002),
        BuiltInAvatar(id = "avatar_003", drawableRes = R.drawable.avatar_003),
        BuiltInAvatar(id = "avatar_004", drawableRes = R.drawable.avatar_004),
        BuiltInAvatar(id = "avatar_005", drawableRes = R.drawable.avatar_005),
        BuiltInAvatar(id = "avatar_006", drawableRes = R.drawable.avatar_006),
        BuiltInAvatar(id = "avatar_007", drawableRes = R.drawable.avatar_007),
        BuiltInAvatar(id = "avatar_008", drawableRes = R.drawable.avatar_008),
        BuiltInAvatar(id = "avatar_009", drawableRes = R.drawable.avatar_009),
        BuiltInAvatar(id = "avatar_010", drawableRes = R.drawable.avatar_010),
        BuiltInAvatar(id = "avatar_011", drawableRes = R.drawable.avatar_011),
        BuiltInAvatar(id = "avatar_012", drawableRes = R.drawable.avatar_012),
        BuiltInAvatar(id = "avatar_013", drawableRes = R.drawable.avatar_013),
        BuiltInAvatar(id = "avatar_014", drawableRes = R.drawable.avatar_014),
        BuiltInAvatar(id = "avatar_015", drawableRes = R.drawable.avatar_015),
        BuiltInAvatar(id = "avatar_016", drawableRes = R.drawable.avatar_016),
        BuiltInAvatar(id = "avatar_017", drawableRes = R.drawable.avatar_017),
        BuiltInAvatar(id = "avatar_018", drawableRes = R.drawable.avatar_018),
        BuiltInAvatar(id = "avatar_019", drawableRes = R.drawable.avatar_019),
        BuiltInAvatar(id = "avatar_020", drawableRes = R.drawable.avatar_020),
        BuiltInAvatar(id = "avatar_021", drawableRes = R.drawable.avatar_021),
        BuiltInAvatar(id = "avatar_022", drawableRes = R.drawable.avatar_022),
        BuiltInAvatar(id = "avatar_023", drawableRes = R.drawable.avatar_023),
        BuiltInAvatar(id = "avatar_024", drawableRes = R.drawable.avatar_024),
        BuiltInAvatar(id = "avatar_025", drawableRes = R.drawable.avatar_025),
        BuiltInAvatar(id = "avatar_026", drawableRes = R.drawable.avatar_026),
        BuiltInAvatar(id = "avatar_027", drawableRes = R.drawable.avatar_027),
        BuiltInAvatar(id = "avatar_028", drawableRes = R.drawable.avatar_028),
        BuiltInAvatar(id = "avatar_029", drawableRes = R.drawable.avatar_029),
        BuiltInAvatar(id = "avatar_030", drawableRes = R.drawable.avatar_030),
        BuiltInAvatar(id = "avatar_031", drawableRes = R.drawable.avatar_031),
        BuiltInAvatar(id = "avatar_032", drawableRes = R.drawable.avatar_032),
        BuiltInAvatar(id = "avatar_033", drawableRes = R.drawable.avatar_033),
        BuiltInAvatar(id = "avatar_034", drawableRes = R.drawable.avatar_034),
        BuiltInAvatar(id = "avatar_035", drawableRes = R.drawable.avatar_035),
        BuiltInAvatar(id = "avatar_036", drawableRes = R.drawable.avatar_036),
        BuiltInAvatar(id = "avatar_037", drawableRes = R.drawable.avatar_037),
        BuiltInAvatar(id = "avatar_038", drawableRes = R.drawable.avatar_038),
        BuiltInAvatar(id = "avatar_039", drawableRes = R.drawable.avatar_039),
        BuiltInAvatar(id = "avatar_040", drawableRes = R.drawable.avatar_040),
        BuiltInAvatar(id = "avatar_041", drawableRes = R.drawable.avatar_041),
        BuiltInAvatar(id = "avatar_042", drawableRes = R.drawable.avatar_042),
        BuiltInAvatar(id = "avatar_043", drawableRes = R.drawable.avatar_043),
        BuiltInAvatar(id = "avatar_044", drawableRes = R.drawable.avatar_044),
        BuiltInAvatar(id = "avatar_045", drawableRes = R.drawable.avatar_045),
        BuiltInAvatar(id = "avatar_046", drawableRes = R.drawable.avatar_046),
        BuiltInAvatar(id = "avatar_047", drawableRes = R.drawable.avatar_047),
        BuiltInAvatar(id = "avatar_048", drawableRes = R.drawable.avatar_048),
        BuiltInAvatar(id = "avatar_049", drawableRes = R.drawable.avatar_049),
        BuiltInAvatar(id = "avatar_050", drawableRes = R.drawable.avatar_050),
        BuiltInAvatar(id = "avatar_051", drawableRes = R.drawable.avatar_051),
        BuiltInAvatar(id = "avatar_052", drawableRes = R.drawable.avatar_052),
        BuiltInAvatar(id = "avatar_053", drawableRes = R.drawable.avatar_053),
        BuiltInAvatar(id = "avatar_054", drawableRes = R.drawable.avatar_054),
        BuiltInAvatar(id = "avatar_055", drawableRes = R.drawable.avatar_055),
        BuiltInAvatar(id = "avatar_056", drawableRes = R.drawable.avatar_056),
        BuiltInAvatar(id = "avatar_057", drawableRes = R.drawable.avatar_057),
        BuiltInAvatar(id = "avatar_058", drawableRes = R.drawable.avatar_058),
        BuiltInAvatar(id = "avatar_059", drawableRes = R.drawable.avatar_059),
        BuiltInAvatar(id = "avatar_060", drawableRes = R.drawable.avatar_060),
        BuiltInAvatar(id = "avatar_061", drawableRes = R.drawable.avatar_061),
        BuiltInAvatar(id = "avatar_062", drawableRes = R.drawable.avatar_062),
        BuiltInAvatar(id = "avatar_063", drawableRes = R.drawable.avatar_063),
        BuiltInAvatar(id = "avatar_064", drawableRes = R.drawable.avatar_064),
        BuiltInAvatar(id = "avatar_065", drawableRes = R.drawable.avatar_065),
        BuiltInAvatar(id = "avatar_066", drawableRes = R.drawable.avatar_066),
        BuiltInAvatar(id = "avatar_067", drawableRes = R.drawable.avatar_067),
        BuiltInAvatar(id = "avatar_068", drawableRes = R.drawable.avatar_068),
        BuiltInAvatar(id = "avatar_069", drawableRes = R.drawable.avatar_069),
        BuiltInAvatar(id = "avatar_070", drawableRes = R.drawable.avatar_070),
        BuiltInAvatar(id = "avatar_071", drawableRes = R.drawable.avatar_071),
        BuiltInAvatar(id = "avatar_072", drawableRes = R.drawable.avatar_072),
        BuiltInAvatar(id = "avatar_073", drawableRes = R.drawable.avatar_073),
        BuiltInAvatar(id = "avatar_074", drawableRes = R.drawable.avatar_074),
        BuiltInAvatar(id = "avatar_075", drawableRes = R.drawable.avatar_075),
        BuiltInAvatar(id = "avatar_076", drawableRes = R.drawable.avatar_076),
        BuiltInAvatar(id = "avatar_077", drawableRes = R.drawable.avatar_077),
        BuiltInAvatar(id = "avatar_078", drawableRes = R.drawable.avatar_078),
        BuiltInAvatar(id = "avatar_079", drawableRes = R.drawable.avatar_079),
        BuiltInAvatar(id = "avatar_080", drawableRes = R.drawable.avatar_080),
        BuiltInAvatar(id = "avatar_081", drawableRes = R.drawable.avatar_081),
        BuiltInAvatar(id = "avatar_082", drawableRes = R.drawable.avatar_082),
        BuiltInAvatar(id = "avatar_083", drawableRes = R.drawable.avatar_083),
        BuiltInAvatar(id = "avatar_084", drawableRes = R.drawable.avatar_084)
    ) + actorAvatars

    /**
     * This must stay after items, because object properties initialize in textual order and moving
     * it above would read items before it is set. associateBy keeps the last element for a
     * repeated key, so if an id appeared twice, find would return the later entry while all would
     * still list both. Lookups are exact and case-sensitive: avatar_007 matches, but AVATAR_007
     * and avatar_7 do not.
     */
    private val byId = items.associateBy { it.id }
    /**
     * Returns the same list on every read, in declaration order, typed as a read-only List so
     * callers get no mutating methods through it.
     */
    val all: List<BuiltInAvatar> get() = items
    /**
     * A null id returns null without touching the map; otherwise the map lookup decides. For
     * example, find("avatar_012") yields the entry holding R.drawable.avatar_012, while an id
     * absent from both lists yields null.
     */
    fun find(id: String?): BuiltInAvatar? = id?.let(byId::get)
    /**
     * True exactly when find would return an entry, so null and unknown ids both give false; it
     * costs the same single map lookup as find.
     */
    fun contains(id: String?): Boolean = find(id) != null
}
