/*
 * Records the draft snapshot, selection and composer generation when a style request starts, so
 * that a later result can be checked against the live draft.
 */
package com.welrilio.messenger.data

/** Identity of the draft captured when a text-style request starts. */
class TextStyleDraftTarget internal constructor(
    internal val snapshot: DraftSnapshot,
    internal val selection: Long,
    internal val composerGeneration: Long,
) {
    val conversationId: String
        get() = snapshot.conversationId
    val owner: String
        get() = snapshot.owner
    val originalBody: String
        get() = snapshot.text

    /**
     * The snapshot is compared by identity, so an equal but distinct snapshot instance does not
     * match.
     */
    internal fun matches(current: DraftSnapshot?, currentSelection: Long, visibleBody: String): Boolean =
        current === snapshot && currentSelection == selection && visibleBody == originalBody

    override fun toString(): String = "TextStyleDraftTarget(revision=${snapshot.revision})"
}
