/*
 * Builds the list of selectable call cameras from Camera2 metadata, adding each back camera's
 * distinct physical lenses after its logical camera. discoverCallCameraLenses reads optics for the
 * enumerator's ids, and on API 28+ for each back camera's physical ids, then passes both to
 * callCameraLenses, which orders, filters and labels them through callCameraLensesLabel. Without
 * Camera2 or usable metadata it returns bare logical entries from the enumerator.
 */
package com.welrilio.messenger.calls

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import org.webrtc.CameraEnumerator
import kotlin.math.abs

fun callCameraLenses(
    public: List<CameraOptics>,
    physical: Map<String, List<CameraOptics>>,
): List<CallCameraLens> {
    val lenses = mutableListOf<CallCameraLens>()
    val logicalIds = public.map { it.id }.toSet()
    val addedPhysical = mutableSetOf<String>()
    // The reference for every field-of-view ratio is the first back camera in input order, not
    // sorted order; with no back camera every ratio is null.
    val baseBack = public.firstOrNull { !it.front }
    val baseFieldOfView = baseBack?.angleScale
    // Front cameras come first; sortedBy is stable, so the other cameras keep their input order.
    for (camera in public.sortedBy { if (it.front) 0 else 1 }) {
        lenses += CallCameraLens(
            cameraName = camera.id,
            front = camera.front,
            label = callCameraLensesLabel(baseBack, baseFieldOfView, camera),
        )
        if (camera.front) continue
        // Physical lenses are tried in ascending angleScale, with unknown values last.
        for (internal in physical[camera.id].orEmpty().sortedBy { it.angleScale ?: Float.MAX_VALUE }) {
            // A physical id is listed at most once even when several logical cameras expose it,
            // and never when it is already a logical camera.
            if (internal.front || internal.id in logicalIds || internal.id in addedPhysical) continue
            val internalFieldOfView = internal.angleScale
            val logicalFieldOfView = camera.angleScale
            // Skip physical lenses whose field of view matches the logical camera.
            if (internalFieldOfView != null &&
                logicalFieldOfView != null &&
                abs(internalFieldOfView / logicalFieldOfView - 1f) < 0.03f
            ) {
                continue
            }
            addedPhysical += internal.id
            lenses += CallCameraLens(
                cameraName = camera.id,
                front = false,
                physicalId = internal.id,
                label = callCameraLensesLabel(baseBack, baseFieldOfView, internal),
            )
        }
    }

    return lenses.map { lens ->
        val sameLabel = lenses.filter { it.label == lens.label }
        // Repeated labels get a 1-based suffix by list position; for example, two lenses both
        // labelled tele become tele 1 and tele 2.
        if (sameLabel.size > 1) lens.copy(label = "${lens.label} ${sameLabel.indexOf(lens) + 1}") else lens
    }
}

private fun callCameraLensesLabel(
    baseBack: CameraOptics?,
    baseFieldOfView: Float?,
    camera: CameraOptics,
): String {
    if (camera.front) return uiText(R.string.copy_fbdd89711fa2, "Селфи")
    // The ratio is this camera's angleScale over the base back camera's: 0.6 is below 0.85 and
    // gets the wide label, 2.0 is above 1.15 and gets tele, and 1.0 or an unknown value gets the
    // generic back label.
    val ratio = camera.angleScale?.let { angle ->
        baseFieldOfView?.let { angle / it }
    }
    return when {
        // The base back camera keeps the main label whatever its ratio.
        camera.id == baseBack?.id -> uiText(R.string.copy_a2e86adefdee, "Основная")
        ratio != null && ratio < 0.85f -> uiText(R.string.copy_ffff7425b122, "Ширик")
        ratio != null && ratio > 1.15f -> uiText(R.string.copy_936baf63b548, "Телевик")
        else -> uiText(R.string.copy_31773ddb618d, "Задняя")
    }
}

fun discoverCallCameraLenses(
    context: Context,
    enumerator: CameraEnumerator,
    camera2: Boolean,
): List<CallCameraLens> {
    val logicalIds = enumerator.deviceNames.toList()
    // Without Camera2 the lenses cannot be inspected, so each enumerator id becomes a plain
    // logical entry.
    if (!camera2) {
        return logicalIds.map { id ->
            CallCameraLens(cameraName = id, front = enumerator.isFrontFacing(id))
        }
    }

    val manager = context.getSystemService(CameraManager::class.java) ?: return logicalIds.map {
        CallCameraLens(cameraName = it, front = enumerator.isFrontFacing(it))
    }

    val logicalCameras = logicalIds.mapNotNull { id ->
        discoverCallCameraLensesOptics(manager, id)
    }
    // Physical camera ids exist only from API 28; if reading them fails for one camera, that
    // camera gets no extra lenses.
    val physicalCameras = if (Build.VERSION.SDK_INT >= 28) {
        logicalCameras
            .filter { !it.front }
            .associate { camera ->
                camera.id to runCatching {
                    manager.getCameraCharacteristics(camera.id)
                        .physicalCameraIds
                        .mapNotNull { discoverCallCameraLensesOptics(manager, it) }
                }.getOrDefault(emptyList())
            }
    } else {
        emptyMap()
    }
    val lenses = callCameraLenses(logicalCameras, physicalCameras)

    // If no id yielded usable optics, the plain enumerator list is returned instead.
    return lenses.ifEmpty {
        logicalIds.map { id -> CallCameraLens(cameraName = id, front = enumerator.isFrontFacing(id)) }
    }
}

private fun discoverCallCameraLensesOptics(manager: CameraManager, id: String): CameraOptics? {
    // Any exception while reading characteristics yields null, which leaves the camera out.
    return runCatching {
        val characteristics = manager.getCameraCharacteristics(id)
        val direction = characteristics.get(CameraCharacteristics.LENS_FACING)
        // Only front or back cameras with backward-compatible capability are kept.
        if (direction != CameraCharacteristics.LENS_FACING_FRONT &&
            direction != CameraCharacteristics.LENS_FACING_BACK
        ) {
            return@runCatching null
        }
        val capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
            ?: intArrayOf()
        if (CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE !in capabilities) {
            return@runCatching null
        }
        val focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
        val sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        CameraOptics(
            id = id,
            front = direction == CameraCharacteristics.LENS_FACING_FRONT,
            focalLength = focalLengths?.firstOrNull(),
            sensorWidth = sensor?.width,
        )
    }.getOrNull()
}
