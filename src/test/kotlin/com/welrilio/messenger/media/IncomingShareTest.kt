/*
 * Checks incomingMediaShare and incomingTextShare against hand-built share intents, and the
 * ShareFailure reason each refusal carries.
 */
package com.welrilio.messenger.media

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What MainActivity accepts when another app shares photos or videos: up to ten readable content URIs of other apps. */
@RunWith(RobolectricTestRunner::class)
class IncomingShareTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Media content URIs from a provider outside this app's package.
     */
    private fun photo(n: Int) = Uri.parse("content://10@media/external/images/media/$n")
    private fun share(vararg uris: Uri) = Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris.toList()))
    private fun refused(intent: Intent) = assertThrows(IncomingShareException::class.java) { incomingMediaShare(context, intent) }.reason

    @Test
    fun sharedMediaIsCheckedBeforeItReachesAChat() {
        val intent = share(photo(1), photo(2)).apply { clipData = ClipData.newRawUri("", photo(2)) }
        // EXTRA_STREAM and clipData both name photo 2, yet the result lists it once, in stream
        // order.
        assertEquals(listOf(photo(1), photo(2)), incomingMediaShare(context, intent))
        // An intent that is not a share yields null, not an error.
        assertNull(incomingMediaShare(context, Intent(Intent.ACTION_VIEW)))
        assertEquals(ShareFailure.TOO_MANY, refused(share(*Array(11) { photo(it) })))
        assertEquals(ShareFailure.EMPTY, refused(share()))
        assertEquals(ShareFailure.UNSUPPORTED, refused(share(Uri.parse("file:///sdcard/a.jpg"))))
        assertEquals(ShareFailure.NO_ACCESS, refused(share(Uri.parse("content://${context.packageName}.fileprovider/photo-shares/a.jpg"))))
        assertEquals(ShareFailure.TEXT_TOO_LONG, assertThrows(IncomingShareException::class.java) {
            // Shared text of 4,001 characters is refused as TEXT_TOO_LONG.
            incomingTextShare(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "я".repeat(4_001)))
        }.reason)
    }
}
