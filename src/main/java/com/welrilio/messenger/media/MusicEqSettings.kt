/*
 * Holds a five-band equalizer curve plus up to 24 custom presets, and round-trips them through a
 * versioned JSON string. Each edit returns a new copy. Selecting or editing bands keeps
 * selectedPreset pointing at a built-in or custom preset whose levels equal the curve, or clears
 * it. decode checks every field and throws IllegalArgumentException or JSONException on bad input.
 */
package com.welrilio.messenger.media

import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class MusicEqSettings(
    val curve: MusicEqCurve = MusicEqCurve(),
    val selectedPreset: String? = "flat",
    val presets: List<MusicEqPreset> = emptyList()
) {
    companion object {
        const val MAX_PRESETS = 24
        /**
         * The number of frequencies fixes how many levels every curve and preset must hold.
         */
        val frequencies = listOf(60, 230, 910, 3600, 14000)
        val factory = linkedMapOf(
            "flat" to listOf(0, 0, 0, 0, 0), "rock" to listOf(12, 6, -4, 6, 12),
            "bass" to listOf(16, 10, 0, -2, -4), "vocal" to listOf(-6, -2, 8, 6, -2)
        )
        fun presetName(raw: String): String {
            val name = raw.trim()
            // Names are trimmed and must have 1 to 32 characters, with no control characters or
            // line or paragraph separators.
            require(name.isNotBlank() && name.length <= 32 && name.none { it.isISOControl() || it == '\u2028' || it == '\u2029' })
            return name
        }
        fun decode(raw: String): MusicEqSettings {
            require(raw.length <= 16_384)
            val j = JSONObject(raw)
            require(j.getInt("version") == 1)
            val rows = j.getJSONArray("presets")
            require(rows.length() <= MAX_PRESETS)
            val custom = (0 until rows.length()).map {
                val row = rows.getJSONObject(it)
                val id = row.getString("id")
                // Parsing and printing back means only the canonical lowercase form passes; an
                // uppercase id is rejected.
                require(UUID.fromString(id).toString() == id)
                MusicEqPreset(id, presetName(row.getString("name")), row.decodeLevels())
            }
            require(custom.map { it.id }.distinct().size == custom.size)
            // Preset names must be unique ignoring case, the same rule that save enforces.
            require(custom.map { it.name.lowercase(Locale.ROOT) }.distinct().size == custom.size)
            val curve = MusicEqCurve(j.getBoolean("enabled"), j.decodeLevels())
            val id = j.optString("selected")
            val builtIn = factory[id]
            // Built-in ids are checked before custom ids.
            val selectedValues = builtIn ?: custom.firstOrNull { it.id == id }?.levels
            // Keep the selection only if it still matches the stored curve
            return MusicEqSettings(curve, id.takeIf { selectedValues == curve.levels }, custom)
        }
        private fun JSONObject.decodeLevels(): List<Int> {
            val row = getJSONArray("levels")
            require(row.length() == frequencies.size)
            return (frequencies.indices).map { row.getInt(it) }.also {
                require(it.all { value -> value in -24..24 })
            }
        }
    }
    fun enabled(value: Boolean) = copy(curve = curve.copy(enabled = value))
    fun band(index: Int, level: Int): MusicEqSettings {
        require(index in frequencies.indices)
        // Out-of-range levels are clamped, so 30 becomes 24.
        val updated = curve.levels.mapIndexed { i, v -> if (i == index) level.coerceIn(-24, 24) else v }
        // Built-in presets win over custom ones with identical levels. Raising band 0 of flat to
        // 12 matches nothing, so the selection becomes null.
        val match = factory.entries.firstOrNull { it.value == updated }?.key ?: presets.firstOrNull { it.levels == updated }?.id
        return copy(curve = curve.copy(levels = updated), selectedPreset = match)
    }
    /**
     * Throws if the id is unknown.
     */
    fun select(id: String) = copy(curve = curve.copy(levels = requireNotNull(factory[id] ?: presets.firstOrNull { it.id == id }?.levels).toList()), selectedPreset = id)
    fun save(name: String, id: String = UUID.randomUUID().toString()) = presetName(name).let { clean ->
        require(presets.size < MAX_PRESETS && presets.none { it.name.equals(clean, true) || it.id == id })
        require(UUID.fromString(id).toString() == id)
        copy(selectedPreset = id, presets = presets + MusicEqPreset(id, clean, curve.levels.toList()))
    }
    /**
     * Removing the selected preset clears the selection but leaves the curve unchanged.
     */
    fun remove(id: String) = copy(selectedPreset = selectedPreset.takeUnless { it == id }, presets = presets.filterNot { it.id == id })
    fun encode(): String {
        // A null selection is written as JSON null.
        return JSONObject().put("version", 1).put("enabled", curve.enabled).put("levels", JSONArray(curve.levels))
            .put("selected", selectedPreset ?: JSONObject.NULL)
            .put("presets", JSONArray(presets.map { JSONObject().put("id", it.id).put("name", it.name).put("levels", JSONArray(it.levels)) }))
            .toString()
    }
}
