/*
 * Describes one camera's identity, facing and optical size.
 */
package com.welrilio.messenger.calls

data class CameraOptics(
    val id: String,
    val front: Boolean,
    val focalLength: Float?,
    val sensorWidth: Float?
) {
    /**
     * Focal length over sensor width, such as 4.0/6.4 = 0.625. It is null unless both values are
     * finite and positive.
     */
    val angleScale: Float? get() {
        val focal = focalLength?.takeIf { focal -> focal.isFinite() && focal > 0f } ?: return null
        val sensor = sensorWidth?.takeIf { width -> width.isFinite() && width > 0f } ?: return null
        return focal / sensor
    }
}
