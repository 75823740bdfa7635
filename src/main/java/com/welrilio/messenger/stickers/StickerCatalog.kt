/*
 * Loads the bundled sticker catalog asset once per process and serves lookups from it. get parses
 * and validates every entry on the IO dispatcher, then caches the result for later callers.
 * Stickers flagged hiddenFromPicker are left out of packs and item, yet still resolve and keep ink
 * bounds.
 */
package com.welrilio.messenger.stickers

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class StickerCatalog private constructor(
    val packs: List<StickerPack>,
    private val ink: Map<String, StickerInk>,
    private val byId: Map<String, Sticker>,
    private val hiddenFromPicker: Set<String>,
) {
    /**
     * Throws NoSuchElementException for an id that is not in the catalog.
     */
    fun bounds(id: String): StickerInk = ink.getValue(id)
    fun item(id: String): Sticker? = byId[id]?.takeUnless { id in hiddenFromPicker }

    /**
     * A received sticker matches only if every field equals the catalog entry, so a known id with
     * a different hash or alt gives null.
     */
    fun resolve(sticker: Sticker): Sticker? = byId[sticker.id]?.takeIf {
        it.pack == sticker.pack && it.sha256 == sticker.sha256 && it.alt == sticker.alt
    }

    companion object {
        @Volatile private var loaded: StickerCatalog? = null
        private val loading = Mutex()

        suspend fun get(context: Context): StickerCatalog {
            loaded?.let { return it }
            return loading.withLock {
                // Checked again under the lock so a caller that waited does not load the asset a
                // second time.
                loaded?.let { return it }
                withContext(Dispatchers.IO) {
                    // The asset is decoded as UTF-8 explicitly.
                    val root = JSONObject(context.assets.open("stickers/catalog.json")
                        .bufferedReader(Charsets.UTF_8).use { it.readText() })
                    check(root.getInt("version") == 1)
                    val arr = root.getJSONArray("stickers")
                    val titles = LinkedHashMap<String, String>()
                    val inkById = LinkedHashMap<String, StickerInk>()
                    val hidden = LinkedHashSet<String>()
                    val stickers = (0 until arr.length()).map { i ->
                        val obj = arr.getJSONObject(i)
                        Sticker(obj.getString("pack"), obj.getString("id"),
                            obj.getString("sha256"), obj.getString("alt")).also {
                            // Round-tripping through parse makes catalog entries obey the same
                            // field rules as stickers received in messages.
                            check(Sticker.parse(it.body()) == it)
                            titles[it.pack] = obj.getString("packTitle")
                            if (obj.optBoolean("hiddenFromPicker")) hidden += it.id
                            val box = obj.getJSONArray("inkBounds")
                            val ink = StickerInk(box.getInt(0), box.getInt(1), box.getInt(2), box.getInt(3))
                            // Bounds are half-open: left 0 with right 512 passes, while right
                            // equal to left fails.
                            check(ink.left in 0 until 512 && ink.top in 0 until 512 &&
                                ink.left + 1 <= ink.right && ink.right < 513 &&
                                ink.top + 1 <= ink.bottom && ink.bottom < 513)
                            inkById[it.id] = ink
                        }
                    }
                    check(stickers.map(Sticker::id).distinct().size == stickers.size)
                    // groupBy keeps first-appearance order, so packs follow the asset order. Any
                    // failed check above throws and leaves loaded null, so a later call retries.
                    StickerCatalog(stickers.filter { it.id !in hidden }.groupBy(Sticker::pack)
                        .map { (pack, rows) -> StickerPack(pack, titles.getValue(pack), rows) },
                        inkById, stickers.associateBy(Sticker::id), hidden)
                }.also { loaded = it }
            }
        }
    }
}
