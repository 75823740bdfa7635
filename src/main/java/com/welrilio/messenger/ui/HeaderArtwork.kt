package com.welrilio.messenger.ui

/**
 * Pictures for the screen headers with their crop boxes in source pixels.
 */
enum class HeaderArtwork(
    val asset: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    MOUTH("call_mouth", 165, 249, 1113, 1012),
    EYE("call_eye", 162, 182, 1126, 1056),
    CONTACTS("contacts_ticket", 188, 97, 1772, 691),
    GROUP("group_ticket", 100, 114, 1933, 659);

    /**
     * This is width over height of the crop box. For MOUTH, 948 / 763 ≈ 1.24.
     */
    val aspectRatio: Float get() = (right - left).toFloat() / (bottom - top)
}
