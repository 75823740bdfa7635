/*
 * Runs the update downloader against a local https handler that serves manifest JSON for paths
 * ending in .json and APK bytes for every other path. An open-ended "bytes=N-" Range header makes
 * it answer 206 with the tail of the APK. Every request's Range header, null included, is recorded
 * in ranges, so the test can check how many requests were made and where each resumed. The test
 * reads the manifest first, then plants a partial file so the download has to resume. It finally
 * plants a wrong partial file and expects rejection.
 */
package com.welrilio.messenger.updates

import com.welrilio.messenger.LocalServer
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The update job as UpdateViewModel runs it: the channel manifest is read, the APK download resumes, its hash is checked. */
@RunWith(RobolectricTestRunner::class)
class UpdateDownloadTest {
    private val app = "com.welrilio.messenger.acceptance"
    /**
     * Each byte is (index * 7) truncated to a byte, so a resume at the wrong offset changes the
     * file, and the whole-file hash with it.
     */
    private val apk = ByteArray(150_000) { (it * 7).toByte() }
    /**
     * Lowercase hex SHA-256 of the APK. It is announced in the manifest, and the test uses it in
     * the partial file's name, "<sha>.part".
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val ranges = mutableListOf<String?>()
    private val server = local.host().apply {
        createContext("/updates/") { x ->
            val range = x.requestHeaders.getFirst("Range").also { ranges += it }
            val body = if (x.requestURI.path.endsWith(".json")) JSONObject().put("schema", 1).put("applicationId", app)
                .put("channel", "friends").put("versionCode", 100_600).put("versionName", "0.11.6")
                .put("apkUrl", "$origin/$app/friends.apk").put("sha256", sha).put("size", apk.size).toString().toByteArray()
            else apk.copyOfRange(range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0, apk.size)
            // The start is derived from the body length: 150000 - 100000 = 50000, which gives
            // "bytes 50000-149999/150000".
            if (range != null) x.responseHeaders.add("Content-Range", "bytes ${apk.size - body.size}-${apk.size - 1}/${apk.size}")
            x.sendResponseHeaders(if (range != null) 206 else 200, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * The handler reads origin only when a request arrives, which happens after this line has
     * assigned it from the server's bound port.
     */
    private val origin: String = "https://127.0.0.1:${server.address.port}/updates"

    @Test
    fun interruptedDownloadResumesAndOnlyTheAnnouncedApkIsKept() = runBlocking {
        val directory = File(RuntimeEnvironment.getApplication().cacheDir, "updates").apply { mkdirs() }
        val downloader = UpdateDownloader(directory, origin)
        // Version 100_566 is older than the announced 100_600, so an update is expected, and
        // requireNotNull fails the test if none is offered.
        val update = requireNotNull(downloader.manifest(app, "friends", 100_566))
        File(directory, "$sha.part").writeBytes(apk.copyOf(50_000))
        val progress = mutableListOf<Long>()
        val file = downloader.download(update) { progress += it }
        assertArrayEquals(apk, file.readBytes())
        // Two requests were made: the manifest with no Range header, then the APK resumed from the
        // 50,000 bytes already on disk.
        assertEquals(listOf(null, "bytes=50000-"), ranges)
        // The first progress value counts the bytes already on disk, and the last one is the full
        // 150,000.
        assertEquals(50_000L to apk.size.toLong(), progress.first() to progress.last())
        // A part that does not match the announced hash is discarded.
        file.delete()
        // Zeros differ from the APK pattern from byte 1 onward, so the resumed file cannot match
        // the announced hash.
        File(directory, "$sha.part").writeBytes(ByteArray(50_000))
        assertThrows(InvalidUpdateException::class.java) { runBlocking { downloader.download(update) {} } }
        assertFalse(File(directory, "$sha.part").exists())
        server.stop(0)
    }

    companion object {
        // The update host here is another https host on this machine, with the server stand-in's certificate.
        @get:ClassRule @JvmStatic val local = LocalServer()
    }
}
