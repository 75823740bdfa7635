/*
 * Checks that photo and voice attachments encrypt into a sealed file plus a message body, and that
 * the body parses back to an equal value. Decryption is expected to fail once the server, a flag
 * or a byte of the file differs. Each test encrypts with the shared server, chat and sender
 * fields, then decrypts or alters the result. The last test starts a video note with camera and
 * microphone granted, then sets an incoming call on the AudioCalls state and expects the recorder
 * to drop back to an empty draft.
 */
package com.welrilio.messenger.media

import android.Manifest
import com.welrilio.messenger.calls.AudioCalls
import com.welrilio.messenger.calls.CallUi
import com.welrilio.messenger.data.ForwardedContent
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Encrypted attachments as chats carry them: the body names the file, the key binds it to server, chat and sender. */
@RunWith(RobolectricTestRunner::class)
class MediaAttachmentTest {
    private val server = "http://127.0.0.1:8787"
    private val chat = UUID.randomUUID().toString()
    private val me = UUID.randomUUID().toString()
    /**
     * The bytes wrap through every byte value, so a round trip that loses or alters any byte fails
     * assertArrayEquals.
     */
    private val bytes = ByteArray(1_000) { it.toByte() }

    @Test
    fun photoBodyOpensOnlyForItsServerAndFlags() {
        val (photo, sealed) = Photo.encrypt(server, chat, me, UUID.randomUUID().toString(), bytes, 640, 480, "image/jpeg", viewOnce = true)
        val parsed = requireNotNull(Photo.parse(photo.body()))
        assertEquals(photo, parsed)
        // The test expects a trailing slash on the server to still open the file, while a
        // different port must not.
        assertArrayEquals(bytes, parsed.decrypt("$server/", sealed))
        assertThrows(Exception::class.java) { parsed.decrypt("http://127.0.0.1:9999", sealed) }
        // Flipping only viewOnce makes decryption throw, so the flag takes part in opening the
        // file.
        assertThrows(Exception::class.java) { parsed.copy(viewOnce = false).decrypt(server, sealed) }
        // A forwarded photo is found through its wrapper; a photo too big for a compressed send is refused.
        assertEquals(photo, ProtectedAttachment.parse(ForwardedContent(photo.body()).body()))
        assertNull(Photo.parse(photo.copy(width = 4096).body()))
    }

    @Test
    fun voiceKeepsItsWaveformAndRejectsTamperedFiles() {
        val (voice, sealed) = Voice.encrypt(server, chat, me, bytes, 4_200, listOf(0, 40, 100))
        assertEquals(voice, ProtectedAttachment.parse(voice.body()))
        assertEquals(listOf(0, 40, 100), voice.waveform)
        // Changes one byte of the sealed file in place. decrypt must then throw
        // IllegalArgumentException rather than return altered bytes.
        sealed[20] = (sealed[20] + 1).toByte()
        assertThrows(IllegalArgumentException::class.java) { voice.decrypt(server, sealed) }
        // A second encryption of the same bytes gets a different id.
        assertNotEquals(voice.id, Voice.encrypt(server, chat, me, bytes, 4_200, listOf(1)).first.id)
    }

    @Test
    fun liveCallAbortsAVideoNoteThatIsOpening() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val recorder = VideoNoteRecorder(app, CoroutineScope(Dispatchers.Unconfined))
        recorder.start(chat)
        assertTrue(recorder.state.value.busy)
        val calls = AudioCalls.get(app)
        // Setting the call state directly is enough to abort the recording. No call is placed.
        calls._state.value = CallUi(UUID.randomUUID().toString(), chat, "Боря", incoming = true, stage = "Входящий звонок")
        try {
            assertEquals(VideoNoteDraft(), recorder.state.value)
        } finally {
            // Cleared in finally so that a failed assertion does not leave an incoming call set on
            // the object that AudioCalls.get returned.
            calls._state.value = null
        }
    }
}
