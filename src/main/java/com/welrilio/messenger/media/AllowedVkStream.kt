package com.welrilio.messenger.media

import java.net.URI

/** A stream address the players may fetch: plain https to a named host, no credentials in it. */
internal fun allowedVkStream(url: String): Boolean = runCatching {
    val uri = URI(url)
    url.length <= 4096 && uri.scheme == "https" && uri.userInfo == null && uri.port in setOf(-1, 443) &&
        !uri.host.isNullOrBlank()
}.getOrDefault(false)
