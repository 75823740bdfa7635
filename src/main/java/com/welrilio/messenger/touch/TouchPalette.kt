package com.welrilio.messenger.touch

/**
 * The ember palette — two warm colours, one per role.
 */
object TouchPalette {
    /**
     * Literals starting 0xFF exceed Int, so they are Longs; toInt() wraps them into the Int colour
     * value.
     */
    const val INITIATOR = 0xFFF1C4AA.toInt()
    const val RECIPIENT = 0xFFDDA088.toInt()
}
