package com.welrilio.messenger.stickers

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The bundled sticker catalog as the picker reads it, and sticker messages as chats carry them. */
@RunWith(RobolectricTestRunner::class)
class StickerCatalogTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun catalogPacksStickersAndTheirArtwork() = runBlocking {
        val catalog = StickerCatalog.get(context)
        assertTrue(catalog.packs.isNotEmpty() && catalog.packs.all { it.items.isNotEmpty() })
        val sticker = catalog.packs.first().items.first()
        assertEquals("Бытовой срам", catalog.packs.first { it.id == "household" }.displayTitle)
        assertEquals(sticker, Sticker.parse(sticker.body()))
        assertEquals(sticker, catalog.resolve(sticker))
        assertNotNull(StickerImages.load(context, sticker, full = false))
        // A sticker the catalog does not hold has no artwork, and a malformed body is no sticker.
        assertNull(StickerImages.load(context, sticker.copy(id = "household-99"), full = true))
        assertNull(Sticker.parse(sticker.body().replace(sticker.sha256, "00")))
    }
}
