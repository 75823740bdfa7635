/*
 * Pairs an input stream with an optional provider client; close shuts the stream first and still
 * releases the client if that throws.
 */
package com.welrilio.messenger.media

import android.content.ContentProviderClient
import java.io.Closeable
import java.io.InputStream

internal class MediaSourceInput(
    val input: InputStream,
    private val provider: ContentProviderClient? = null
) : Closeable { override fun close() = try { input.close() } finally { provider?.close() } }
