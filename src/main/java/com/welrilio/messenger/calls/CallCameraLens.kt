package com.welrilio.messenger.calls

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/** One selectable call camera; [key] combines [cameraName] with the optional [physicalId]. */
data class CallCameraLens(
    val cameraName: String,
    val front: Boolean,
    val physicalId: String? = null,
    val label: String = if (front) uiText(R.string.copy_fbdd89711fa2, "Селфи") else uiText(R.string.copy_a2e86adefdee, "Основная"),
) {
    /**
     * E.g. cameraName "0", physicalId "2" gives "0/2"; without physicalId, just "0".
     */
    val key: String get() = cameraName + physicalId?.let { "/$it" }.orEmpty()
}
