package com.welrilio.messenger.media

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlinx.coroutines.ensureActive

private suspend fun source(uri: Uri, app: Context, input: File, owner: String): VideoImport.Metadata {
    // Only content URIs are accepted. File and other schemes are rejected before anything is
    // copied.
    if (uri.scheme != ContentResolver.SCHEME_CONTENT) throw VideoImportException(uiText(R.string.media_feedback_5634c59494ea, "Выбери видео из галереи"))
    app.contentResolver.openMediaSource(uri).use { source ->
        FileOutputStream(input).use { output ->
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            try {
                while (true) {
                    // Checked for each 64 KiB chunk so cancellation stops the copy promptly.
                    coroutineContext.ensureActive()
                    VideoImport.reserve(app, owner)
                    val read = source.input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Checked before writing, so the file never holds more than 256 MiB.
                    if (total > 256L * 1024 * 1024) throw VideoImportException(uiText(R.string.media_feedback_af4ea26691d1, "Исходное видео больше 256 МБ"))
                    output.write(buffer, 0, read)
                }
            } finally {
                buffer.fill(0)
            }
        }
    }
    val source = VideoImport.inspect(input)
    // Accepts 100 through 180_000 inclusive.
    if (source.duration !in 100..<180_001) throw VideoImportException(uiText(R.string.media_feedback_c1c54eea071d, "Пока можно отправить видео длительностью до 3 минут"))
    // Area cap: 4096 × 2160 = 8_847_360 fits exactly, but 4096 × 4096 does not.
    if (source.width !in 1..4096 || source.height !in 1..4096 || source.width.toLong() * source.height > 8_847_360L) throw VideoImportException(uiText(R.string.media_feedback_c61d27073f08, "Выбери видео не больше 4K"))
    return source
}
