package com.welrilio.messenger.data

/**
 * Only REPLY sets acceptsLinked; only EDIT and DELETE set ownTarget.
 */
internal enum class PhoneReferenceUse(
    val ownTarget: Boolean = false,
    val acceptsLinked: Boolean = false
) {
    REPLY(ownTarget = false, acceptsLinked = true),
    REACTION(ownTarget = false, acceptsLinked = false),
    EDIT(ownTarget = true, acceptsLinked = false),
    DELETE(ownTarget = true, acceptsLinked = false),
    GESTURE(ownTarget = false, acceptsLinked = false)
}
