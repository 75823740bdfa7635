/*
 * Loads expression packs once from the app's bundled JSON catalog and sheet images, then serves
 * lookups by token. get builds the catalog under a lock and caches it in instance. loaded returns
 * that cache without loading, so it stays null until get has run once. ranges and plain scan text
 * with the same TOKEN pattern and act only on matches found in byToken.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import org.json.JSONObject

class ExpressionCatalog private constructor(val packs: List<ExpressionPack>) {
    /**
     * When two items share a token, the later pack wins, since associateBy keeps the last entry.
     */
    private val byToken = packs.flatMap { it.items }.associateBy { it.token }

    fun item(token: String): Expression? = byToken[token]

    /**
     * The end index is exclusive, so a 20-character token at offset 5 yields the range 5 to 25;
     * unknown tokens are dropped.
     */
    fun ranges(text: String): List<ExpressionRange> =
        TOKEN.findAll(text).mapNotNull { m ->
            byToken[m.value]?.let { ExpressionRange(m.range.first, m.range.last + 1, it) }
        }.toList()

    /**
     * Unknown tokens are left as written.
     */
    fun plain(text: String): String = TOKEN.replace(text) { byToken[it.value]?.fallback ?: it.value }

    companion object {
        @Volatile private var instance: ExpressionCatalog? = null
        private val TOKEN = Regex(":shumim:[a-z0-9-]{1,40}:[a-z0-9-]{1,60}:")
        fun loaded(): ExpressionCatalog? = instance
        @Synchronized
        fun get(context: Context): ExpressionCatalog = instance ?: run {
            val root = JSONObject(context.assets.open("expression-packs/catalog.json").bufferedReader().use { it.readText() })
            // Any schema other than 1 throws IllegalStateException, and nothing is cached.
            check(root.getInt("schema") == 1)
            val packs = root.getJSONArray("packs").let { array ->
                (0 until array.length()).map { index ->
                    val pack = array.getJSONObject(index)
                    val fileName = pack.getString("image")
                    require(fileName.matches(Regex("[a-zA-Z0-9_-]+\\.(png|webp)")))
                    val image = requireNotNull(context.assets.open("expression-packs/$fileName").use { BitmapFactory.decodeStream(it) }).asImageBitmap()
                    val packId = pack.getString("id").also { require(it.matches(Regex("[a-z0-9-]{1,40}"))) }
                    // Any kind other than sticker counts as a plain expression.
                    val sticker = pack.getString("kind") == "sticker"
                    val itemArray = pack.getJSONArray("items")
                    val packTitle = pack.getString("title")
                    val items = (0 until itemArray.length()).map { itemIndex ->
                        val item = itemArray.getJSONObject(itemIndex)
                        val rect = item.getJSONArray("rect")
                        val itemId = item.getString("id").also { require(it.matches(Regex("[a-z0-9-]{1,60}"))) }
                        // rect is [left, top, right, bottom] and must lie inside the sheet image
                        require(rect.getInt(0) >= 0 && rect.getInt(1) >= 0 && rect.getInt(2) <= image.width && rect.getInt(0) + 1 <= rect.getInt(2) && rect.getInt(3) <= image.height && rect.getInt(1) + 1 <= rect.getInt(3))
                        // Stored as origin plus size: rect [2,4,10,12] gives x 2, y 4, width 8,
                        // height 8.
                        Expression(packId, itemId, item.getString("fallback"), image, rect.getInt(0), rect.getInt(1), rect.getInt(2) - rect.getInt(0), rect.getInt(3) - rect.getInt(1), sticker)
                    }
                    ExpressionPack(packId, packTitle, sticker, items)
                }
            }
            ExpressionCatalog(packs).also { instance = it }
        }
    }
}
