/*
 * Fetches a JSON update manifest and downloads the APK it names into a cache directory, where each
 * file is named by its SHA-256. manifest reads at most 32 KiB and passes the text to parseUpdate.
 * download prunes the cache and reuses a verified APK if one is already there. Otherwise it
 * resumes or restarts a .part file, then checks the file's size and hash and renames it to .apk.
 * Both methods send their requests through open, which first passes each URL through checkedApkUrl
 * or checkedUpdateUrl with baseUrl.
 */
package com.welrilio.messenger.updates

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class UpdateDownloader(
    private val directory: File,
    private val baseUrl: String,
    private val supportedAbis: List<String> = emptyList()
) {
    /**
     * Redirects are not followed, so a 3xx reply reaches callers as a non-200 code and is
     * rejected. The identity encoding keeps Content-Length equal to the raw byte count that
     * download checks.
     */
    private fun open(url: String, apk: Boolean = false): HttpURLConnection =
        (URL(if (apk) checkedApkUrl(url, baseUrl) else checkedUpdateUrl(url, baseUrl))
            .openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false; useCaches = false
            connectTimeout = 10_000; readTimeout = 20_000
            setRequestProperty("Accept-Encoding", "identity")
        }

    /**
     * Returns null only for 404, and any other non-200 status throws IOException. A body over 32
     * KiB fails inside readBytesLimited with IllegalArgumentException. The connection is closed in
     * every case.
     */
    fun manifest(packageId: String, channel: String, version: Long): UpdateManifest? =
        open("${baseUrl.trimEnd('/')}/$packageId/$channel.json").run {
            try {
                when (responseCode) {
                    404 -> null
                    200 -> parseUpdate(
                        inputStream.use { it.readBytesLimited(32 * 1024) }
                            .toString(Charsets.UTF_8),
                        baseUrl,
                        packageId,
                        channel,
                        version,
                        supportedAbis
                    )
                    else -> throw IOException("Update manifest unavailable")
                }
            } finally { disconnect() }
        }

    suspend fun download(
        info: UpdateManifest,
        progress: (Long) -> Unit
    ): File {
        // Throws IllegalStateException if the directory is missing and cannot be created.
        check(directory.isDirectory || directory.mkdirs())
        // Pruning with this hash keeps its own .part and .apk, so an interrupted download can
        // still resume.
        pruneUpdateCache(directory, info.sha256)
        val part = File(directory, "${info.sha256}.part")
        val finalFile = File(directory, "${info.sha256}.apk")
        // A complete APK that passes the check is returned with no network request, and a
        // mismatching one is deleted next.
        if (finalFile.exists() && matches(finalFile, info)) return finalFile
        finalFile.delete()
        // A part longer than the expected size cannot be a prefix, so it starts over. A part of
        // exactly the expected size skips the request and goes straight to the hash check.
        if (part.length() > info.size) part.delete()
        var downloaded = part.length()
        if (downloaded < info.size) {
            open(info.apkUrl, apk = true).run {
                try {
                    if (downloaded > 0L) setRequestProperty("Range", "bytes=$downloaded-")
                    // Resume only on a 206 whose Content-Range fits the offset and total. For
                    // example, with 400 of 1000 bytes on disk, the range is bytes=400- and 600
                    // bytes remain. A 200 means the whole file was sent, so the part is truncated
                    // and rewritten from zero.
                    val resumed = responseCode == HttpURLConnection.HTTP_PARTIAL &&
                        downloaded > 0L && validUpdateRange(
                            getHeaderField("Content-Range"),
                            downloaded,
                            info.size
                        )
                    if (responseCode != HttpURLConnection.HTTP_OK && !resumed) {
                        throw IOException("Invalid update download response")
                    }
                    if (!resumed) downloaded = 0L
                    val expectedRemaining = info.size - downloaded
                    val declaredSize = contentLengthLong
                    // An unknown length, reported as -1, is accepted. Any other declared length
                    // must equal the bytes still missing.
                    if (declaredSize >= 0L && declaredSize != expectedRemaining) {
                        throw IOException("Update size changed")
                    }
                    progress(downloaded)
                    inputStream.use { input -> outputStream(part, resumed).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Cancellation is checked on each chunk, and the bytes already written
                            // stay in the part for a later resume.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            // Throws before any byte beyond info.size is written.
                            if (downloaded > info.size) throw IOException("Update too large")
                            output.write(buffer, 0, read)
                            progress(downloaded)
                        }
                    }}
                    // A stream that ends early leaves the part on disk, so the next call resumes
                    // from it.
                    if (downloaded != info.size) throw IOException("Update interrupted")
                } finally { disconnect() }
            }
        }
        // A hash mismatch deletes the part, so the next attempt starts fresh. The exception
        // reports CORRUPT_DOWNLOAD.
        if (!matches(part, info)) {
            part.delete(); throw InvalidUpdateException()
        }
        if (!part.renameTo(finalFile)) error("Check failed.")
        return finalFile
    }

    /**
     * The cheap length check runs first, so a file of the wrong size is never hashed. The digest
     * is compared as lowercase hex.
     */
    fun matches(file: File, info: UpdateManifest): Boolean {
        if (file.length() != info.size) return false
        return digest(file) == info.sha256
    }

    private fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer); if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Masking with 255 turns each signed byte into 0..255, so -1 formats as "ff" and not
        // "ffffffff".
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    private fun outputStream(file: File, append: Boolean): FileOutputStream = FileOutputStream(file, append)

    private fun InputStream.readBytesLimited(limit: Int): ByteArray {
        val output = ByteArrayOutputStream(); val buffer = ByteArray(4096)
        while (true) {
            val read = read(buffer); if (read < 0) break
            // Fails before writing the chunk that would pass the limit. For example, 30000 bytes
            // already read plus a 4096-byte chunk exceeds 32768.
            require(output.size() + read <= limit)
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
}
