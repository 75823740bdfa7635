/*
 * Immutable record of one touch entry; deadline defaults to Long.MAX_VALUE, attachedCall to null.
 */
package com.welrilio.messenger.touch

data class TouchUi(
    val id: String,
    val chat: String,
    val name: String,
    val incoming: Boolean,
    val stage: String,
    val attachedCall: String? = null,
    val deadline: Long = Long.MAX_VALUE,
)
