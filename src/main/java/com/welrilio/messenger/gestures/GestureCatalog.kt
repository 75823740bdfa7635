/*
 * Parses the motion catalog JSON once, at construction, into a map from each kind that is not a
 * native illustration to its animation. It throws on a wrong schema version, a missing entry or a
 * missing required field. Each entry yields layers, a scene curve, haptic pulses, and optional
 * impact, viewport and contact values, with defaults filled in where fields are absent. get then
 * looks entries up by kind.
 */
package com.welrilio.messenger.gestures

import org.json.JSONArray
import org.json.JSONObject

/** Parses the normalized motion catalog JSON. */
internal class GestureCatalog(
    raw: String,
) {
    private val animations: Map<GestureKind, GestureAnimation>

    init {
        val root = JSONObject(raw)
        // Any schemaVersion other than 1 throws IllegalArgumentException and aborts the whole
        // parse.
        require(root.getInt("schemaVersion") == 1)
        val encoded = root.getJSONObject("animations")
        // Each kind is looked up by its wire name, and a missing entry throws JSONException.
        animations =
            GestureKind.entries.filter { !it.nativeIllustration }.associateWith { kind ->
            val item = encoded.getJSONObject(kind.wire)
            val sources = item.getJSONArray("layers")
            // A kind must have between one and four layers.
            require(sources.length() in 1..4)
            // A single flag applies to both the layer curves and the scene curve.
            val smooth = item.optBoolean("smoother", false)
            GestureAnimation(
                durationMs = item.getInt("durationMs"),
                layers =
                    (0 until sources.length()).map { index ->
                        val layer = sources.getJSONObject(index)
                        val pivot = layer.getJSONArray("pivot")
                        // Without rect, the layer uses the full source, from 0,0 to 1,1.
                        val rectangle = layer.optJSONArray("rect")
                        GestureLayer(
                            mirror = layer.getBoolean("mirror"),
                            pivotX = pivot.getDouble(0).toFloat(),
                            pivotY = pivot.getDouble(1).toFloat(),
                            curve = curve(layer.getJSONArray("keys"), listOf("x", "y", "w", "r", "alpha", "sy"), smooth),
                            source =
                                rectangle?.let { (0 until 4).map { index -> it.getDouble(index).toFloat() } }
                                    ?: listOf(0f, 0f, 1f, 1f),
                        )
                    },
                scene = curve(item.getJSONArray("scene"), listOf("scale", "dim", "label"), smooth),
                haptics =
                    item.getJSONArray("haptics").let { values ->
                        (0 until values.length()).map { index ->
                            val value = values.getJSONObject(index)
                            // Intensity is scaled to 0..255 and truncated, so 0.5 gives 127.
                            GestureHaptic(
                                value.getInt("atMs"),
                                value.getLong("durationMs"),
                                (255 * value.getDouble("intensity")).toInt(),
                            )
                        }
                    },
                impactMs = if (item.has("impactMs")) item.getInt("impactMs") else null,
                logicalViewport = item.optBoolean("logicalViewport", false),
                contact =
                    item.optJSONArray("contact")
                        ?.let { (0 until 2).map { index -> it.getDouble(index).toFloat() } }
                        ?: listOf(195f, 390f),
            )
            }
    }

    /**
     * Throws NoSuchElementException for native-illustration kinds, because the map never holds
     * them.
     */
    fun get(kind: GestureKind): GestureAnimation = animations.getValue(kind)

    private fun curve(
        array: JSONArray,
        fields: List<String>,
        smooth: Boolean = false,
    ): MotionCurve =
        MotionCurve(
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // Each key needs t plus every listed field, read in the order of fields. For
                // example, a scene key with t 0.5, scale 1.2, dim 0.3 and label 1 becomes 0.5 to
                // [1.2, 0.3, 1.0]. Keys keep their array order.
                item.getDouble("t") to fields.map(item::getDouble).toDoubleArray()
            },
            smooth,
        )
}
