package com.welrilio.messenger.media

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import java.io.IOException

/** An HTTP answer other than success while saving a track; [status] decides whether to re-resolve. */
class ShumotekaHttpFailure(val status: Int) : IOException("HTTP $status")

/**
 * Fetches a track stream with the player's user agent and referrer, without following redirects.
 * It stops as soon as [stillWanted] turns false, so a paused or removed download ends quickly.
 */
@UnstableApi
class ShumotekaHttpDataSource(
    userAgent: String,
    referer: String,
    private val stillWanted: () -> Boolean,
) : DataSource {
    private val upstream = DefaultHttpDataSource.Factory()
        .setUserAgent(userAgent)
        .setDefaultRequestProperties(mapOf("Referer" to referer))
        .setConnectTimeoutMs(20_000)
        .setReadTimeoutMs(30_000)
        .createDataSource()

    private fun check() {
        if (!stillWanted()) throw IOException("Download no longer requested")
    }

    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
        check()
        return try {
            upstream.open(vkStream(dataSpec))
        } catch (failure: HttpDataSource.InvalidResponseCodeException) {
            throw ShumotekaHttpFailure(failure.responseCode)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        check()
        return upstream.read(buffer, offset, length)
    }

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() = upstream.close()
}
