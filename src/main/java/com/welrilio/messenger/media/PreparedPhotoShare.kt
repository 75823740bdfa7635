/*
 * Holds a prepared photo file with its URI, MIME type and owner, and builds an ACTION_SEND share
 * intent.
 */
package com.welrilio.messenger.media

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import java.io.File

data class PreparedPhotoShare(
    val file: File,
    val uri: Uri,
    val mime: String,
    val owner: String
) {
    /**
     * The URI is also put in ClipData because the read-grant flag applies to ClipData URIs.
     */
    fun intent(): Intent =
        Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .apply { setClipData(ClipData.newRawUri("photo", uri)) }
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
