/*
 * Loads assets for every GestureKind that has no native illustration and requires bitmaps, a
 * motion of one to four layers and a positive duration, using the kind's wire name as the failure
 * message.
 */
package com.welrilio.messenger.gestures

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Gesture animations load as GestureOverlay loads them: bitmaps plus the parsed motion catalog. */
@RunWith(RobolectricTestRunner::class)
class GestureAssetsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun everyAnimatedGestureHasItsArtworkAndMotion() = runBlocking {
        GestureKind.entries.filterNot { it.nativeIllustration }.forEach { kind ->
            val (bitmaps, animation) = GestureAssets.load(context, kind)
            assertTrue(kind.wire, bitmaps.isNotEmpty() && animation.layers.size in 1..4 && animation.durationMs > 0)
        }
        // The toast is the fixed case: two bitmaps, a contact point at 195, 390 in its logical
        // viewport, and impact at 900 ms.
        val (toast, clink) = GestureAssets.load(context, GestureKind.TOAST)
        assertEquals(2, toast.size)
        assertEquals(listOf(195f, 390f), clink.contact)
        assertTrue(clink.logicalViewport && clink.impactMs == 900)
    }
}
