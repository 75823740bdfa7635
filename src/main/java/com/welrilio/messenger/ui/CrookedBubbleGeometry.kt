/*
 * Describes a slightly uneven speech-bubble outline as path commands in unscaled units: variant
 * hashes an id to one of five wobble values, and commands turns size, direction and that value
 * into move, curve and close operations for a caller to replay.
 */
package com.welrilio.messenger.ui

object CrookedBubbleGeometry {
    fun variant(id: String): Int {
        // This is 32-bit FNV-1a over the id's UTF-16 chars; the mask keeps the hash non-negative,
        // so the result is 0 to 4.
        var hash = 2166136261L
        for (character in id) hash = (hash xor character.code.toLong()) * 16777619L and 0xffff_ffffL
        return (hash % 5L).toInt()
    }

    fun commands(
        width: Float,
        height: Float,
        outgoing: Boolean,
        variant: Int,
        tail: Boolean = true,
    ): List<Op> {
        // Throws IllegalArgumentException for NaN or infinite sizes, or for sizes below 68 by 44.
        require(width.isFinite() && height.isFinite() && width >= 68f && height >= 44f)
        // With a tail, the body stops 10 units short of the edge to leave room for the tail at the
        // bottom-right corner, before any mirroring.
        val right = width - if (tail) 10f else 2f
        val bottom = height - 5f
        // Maps any variant into -0.6..0.6: 0 gives -0.6, 4 gives 0.6, and -1 wraps to 4.
        val skew = (Math.floorMod(variant, 5) - 2) * 0.3f
        return buildList(12) {
            fun add(type: Char, vararg values: Float) {
                // The values are copied so that mirroring never alters the vararg array.
                val points = values.copyOf()
                // Incoming bubbles are mirrored horizontally.
                if (!outgoing) for (i in points.indices step 2) points[i] = width - points[i]
                add(Op(type, points))
            }

            add('M', 20f, 2f)
            add('C', 2f + (right - 2f) * .36f, 1.3f + skew, 2f + (right - 2f) * .70f, 3.1f - skew, right - 15f, 2.3f)
            add('Q', right, 2.1f, right, 17f)
            add('C', right + .8f + skew, 2f + (bottom - 2f) * .40f, right - .7f, bottom - 25f, right, bottom - 18f)
            if (tail) {
                add('Q', right, bottom - 8f, width - 2f, height - 2f)
                add('Q', width - 7f, height - 2f, right - 7f, bottom - 1f)
                add('Q', right - 10f, bottom, right - 17f, bottom)
            } else add('Q', right, bottom, right - 17f, bottom)
            add('C', 2f + (right - 2f) * .68f, bottom - .8f - skew, 2f + (right - 2f) * .30f, bottom + 1.1f + skew, 19f, bottom)
            add('Q', 2f, bottom, 2f, bottom - 17f)
            add('C', 1.5f, 2f + (bottom - 2f) * .68f, 2.8f + skew, 2f + (bottom - 2f) * .34f, 2f, 20f)
            add('Q', 2f, 2f, 20f, 2f)
            add('Z')
        }
    }

    data class Op(val kind: Char, val points: FloatArray)
}
