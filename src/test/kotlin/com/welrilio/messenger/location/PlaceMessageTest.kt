/*
 * Checks PlaceMessage parsing and its opening rule, and that a photo attachment is accepted only
 * when it names the place message's own id.
 */
package com.welrilio.messenger.location

import com.welrilio.messenger.media.Photo
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A place message opens only near its point, and carries only media of its own message. */
@RunWith(RobolectricTestRunner::class)
class PlaceMessageTest {
    private val chat = UUID.randomUUID().toString()
    private val me = UUID.randomUUID().toString()
    private val id = UUID.randomUUID().toString()
    private val place = PlaceMessage(id, chat, me, 55.7539, 37.6208, 100, "Под часами")

    @Test
    fun opensWithAFreshAccurateFixInsideTheRadius() {
        assertEquals(place, PlaceMessage.parse(place.body()))
        // The radius is 100 m: a fix 0.0004° north (about 44 m) opens it and 0.0021° (about 234 m)
        // does not; an accuracy of 300, or an age argument of 60,000 instead of 2,000, fails even
        // at the exact point; one degree is about 111,195 m.
        assertTrue(place.canOpen(55.7543, 37.6208, 20f, 2_000))
        assertFalse(place.canOpen(55.7560, 37.6208, 20f, 2_000))
        assertFalse(place.canOpen(55.7539, 37.6208, 300f, 2_000))
        assertFalse(place.canOpen(55.7539, 37.6208, 20f, 60_000))
        assertEquals(111_195.0, place.distance(56.7539, 37.6208), 50.0)
        // A radius of 70 makes parse reject the body.
        assertNull(PlaceMessage.parse(place.copy(radius = 70).body()))
    }

    @Test
    fun attachmentMustBelongToThePlaceMessage() {
        val photo = Photo.encrypt("http://127.0.0.1:8787", chat, me, id, ByteArray(100), 10, 10, "image/png").first
        assertEquals(photo.body(), PlaceMessage.parse(place.copy(attachment = photo.body()).body())?.attachment)
        val foreign = photo.copy(messageId = UUID.randomUUID().toString())
        // The photo was encrypted with the place's id as its message id; changing only messageId
        // makes parse reject the whole place.
        assertNull(PlaceMessage.parse(place.copy(attachment = foreign.body()).body()))
    }
}
